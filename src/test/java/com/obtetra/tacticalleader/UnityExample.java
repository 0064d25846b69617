/*
 * Runs one session end to end: binds the stub store, sets a device id, initialises billing, adds
 * two product ids and queries, opens a purchase that closes unpaid, tries a consume, asks for the
 * device id and destroys the activity. Nothing is asserted; the printed return codes and logged
 * messages are the whole output.
 */
package com.obtetra.tacticalleader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what the device and the game's scripts would, under Robolectric as Android's host:
 * mvn -B test -Dtest=UnityExample prints each return code and, as I/Unity lines, what the game object receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void play() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), new BillingService(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		MainActivity activity = controller.get();
		// Sends the Log output, the Unity-tagged messages included, to standard output.
		ShadowLog.stream = System.out;
		System.out.println("Init: " + activity.Init("GAME-STORE-KEY"));
		// Delivers the service connection before the query needs it.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("AddQueryProductId: " + activity.AddQueryProductId(1) + " " + activity.AddQueryProductId(2));
		System.out.println("Query: " + activity.Query(1));
		System.out.println("Purchase: " + activity.Purchase(1, 1, "example-payload"));
		// the store's purchase screen closes unpaid
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		System.out.println("Consume: " + activity.Consume("example-payload"));
		activity.AndroidId();
		// Destroying the activity lets it unbind the billing service.
		controller.destroy();
	}
}
