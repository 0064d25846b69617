/*
 * Drives MainActivity as the game's scripts would, with the BillingService stub bound in place of
 * the store and the UnityPlayer stub logging each UnitySendMessage call. Each test gets a fresh
 * activity from start. Billing tests call init first, which idles the main looper so the service
 * connection arrives. Purchases are signed with generated keys, so the helper's verification
 * passes for keys and fails for otherKeys.
 */
package com.obtetra.tacticalleader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static KeyPair keys;
	static KeyPair otherKeys;

	Application app;
	BillingService billing;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Generated once for the whole class because RSA key generation is slow.
	 */
	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
	}

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		billing = new BillingService(app);
		// Gives the stub's binder to any bindService call, so asInterface finds it in the same
		// process.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), billing);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms the manifest's launcher is MainActivity, so the tests exercise the activity a
		// device would start.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
	}

	void init() {
		assertEquals(1, activity.Init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
		// Robolectric posts onServiceConnected to the main looper; idling runs it so setup has
		// finished before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store's purchase JSON and its signature by the given keys. */
	static String[] signed(KeyPair by, String sku, String payload) throws Exception {
		// For sku "3" this gives orderId GPA.order3 and token token3, which the expected
		// CallbackPurchase messages repeat.
		String json = "{\"orderId\":\"GPA.order" + sku + "\",\"productId\":\"" + sku
				+ "\",\"purchaseToken\":\"token" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(by.getPrivate());
		signature.update(json.getBytes("UTF-8"));
		// NO_WRAP keeps the signature on one line, as the store sends it.
		return new String[] { json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP) };
	}

	/** The store now owns a purchase signed by the given keys; returns it. */
	String[] own(KeyPair by, String sku, String payload) throws Exception {
		String[] purchase = signed(by, sku, payload);
		billing.addPurchase(purchase[0], purchase[1]);
		return purchase;
	}

	/** Answers the store's purchase screen with resultCode and, when paid, the purchase. */
	void answerPurchaseScreen(int resultCode, String[] purchase) {
		Intent data = null;
		if (null != purchase)
			data = new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		// Takes the intent the activity started for a result and feeds resultCode and data back
		// into its onActivityResult.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, resultCode, data);
	}

	/** What the game object AndroidManager received through UnitySendMessage since the last call. */
	static String received() {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			assertTrue(item.msg.startsWith("AndroidManager."));
			// "AndroidManager." is 15 characters long, so this leaves "method: message".
			messages.append(item.msg.substring(15)).append("; ");
		}
		// Cleared so that the next call sees only new messages.
		ShadowLog.clear();
		return messages.toString();
	}

	@Test
	public void startMakesTheLauncherActivityUnitysCurrentActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void androidIdSendsTheDevicesId() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		activity.AndroidId();
		assertEquals("CallbackAndroidId: device-7; ", received());
	}

	@Test
	public void destroyUnbindsTheBillingService() {
		init();
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void initAnswersByKeyAndService() {
		// Init is checked with a null key, an empty key, a repeat call after a successful init,
		// and a fresh activity whose bind fails.
		assertEquals(2, activity.Init(null));
		assertEquals(3, activity.Init(""));
		init();
		assertEquals(4, activity.Init("key"));
		// Makes bindService for this action return false, which reaches startSetup's
		// billing-unavailable branch.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertEquals(5, Robolectric.buildActivity(MainActivity.class).setup().get().Init("key"));
	}

	@Test
	public void queryReportsTheFirstOwnedId() throws Exception {
		init();
		own(keys, "2", "owned");
		activity.AddQueryProductId(1);
		assertEquals(21, activity.AddQueryProductId(2));
		assertEquals(11, activity.Query(1));
		assertEquals("CallbackPurchase: GPA.order2 2 token2; CallbackResult: 31; ", received());
		activity.AddQueryProductId(2);
		activity.Query(2);
		assertEquals("CallbackPurchase: GPA.1377-0698-5432-31940 2 token2; CallbackResult: 31; ", received());
	}

	@Test
	public void queryFailures() throws Exception {
		init();
		activity.AddQueryProductId(1);
		activity.Query(1);
		activity.Query(1);
		assertEquals("CallbackResult: 37; CallbackResult: 35; ", received());
		own(otherKeys, "1", "owned");
		activity.AddQueryProductId(1);
		activity.Query(1);
		assertEquals("CallbackResult: 34; ", received());
		// The purchase screen is never answered, so this Query runs while that purchase is still
		// open.
		activity.Purchase(1, 3, "payload");
		assertEquals(13, activity.Query(1));
	}

	@Test
	public void purchasePaidCanceledOwnedAndForged() throws Exception {
		init();
		assertEquals(41, activity.Purchase(1, 3, "payload"));
		// In order: a paid purchase signed with keys, a canceled screen, an SKU the store already
		// owns, so no screen opens, and a purchase signed with otherKeys. Each yields one message,
		// in the order asserted below.
		answerPurchaseScreen(Activity.RESULT_OK, signed(keys, "3", "payload"));
		activity.Purchase(1, 4, "payload");
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		own(keys, "5", "owned");
		activity.Purchase(1, 5, "payload");
		activity.Purchase(1, 6, "payload");
		answerPurchaseScreen(Activity.RESULT_OK, signed(otherKeys, "6", "payload"));
		assertEquals("CallbackPurchase: GPA.order3 3 token3; CallbackResult: 51; CallbackResult: 54; "
				+ "CallbackResult: 55; CallbackResult: 56; ", received());
	}

	@Test
	public void consumeTheBoughtItem() throws Exception {
		init();
		assertEquals(64, activity.Consume("payload"));
		activity.Purchase(1, 3, "payload");
		// own both gives the store the purchase and returns it for the screen, so the store holds
		// the token that Consume later removes; received then drops the purchase messages.
		answerPurchaseScreen(Activity.RESULT_OK, own(keys, "3", "payload"));
		received();
		assertEquals(65, activity.Consume("other"));
		assertEquals(61, activity.Consume("payload"));
		assertEquals("CallbackResult: 71; ", received());
		// Shows that consumePurchase removed the purchase from the stub's list.
		assertFalse(billing.owns("3"));
	}
}
