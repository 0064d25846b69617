// Stand-in for the Unity engine's player, which is not rebuilt here: UnitySendMessage writes what the game
// object would receive to the Android log, under the tag Unity, as "gameObject.methodName: message".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
