/*
 * Binds the store's billing service, checks version 3 in-app support, then lists owned purchases,
 * opens the store's purchase screen and consumes purchases, reporting each outcome through a
 * listener. Setup finishes only when onServiceConnected arrives; the other calls use the service
 * it stores, so they need that to have happened first. Query and consume call their listener
 * before returning. A purchase instead leaves purchaseListener set until the activity forwards its
 * result to handleActivityResult, and while it is set checkNotAsync refuses any new query,
 * purchase or consume. dispose unbinds, and disposeWhenFinished postpones that until an open
 * purchase ends.
 */
package com.obtetra.tacticalleader.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3). Listeners are called on the calling thread;
 * every purchase is verified against the app's public key before it is reported as owned or bought.
 */
public class IabHelper {

	/**
	 * 3 is the store's own billing-unavailable code, reused when binding fails; the negative codes
	 * are produced only by this helper.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_USER_CANCELLED = -1005;

	static final String TAG = "IabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	Context context;
	String publicKeyBase64;
	boolean debugLog = false;
	IInAppBillingService service;
	ServiceConnection serviceConnection;
	/**
	 * Request code of the open purchase; handleActivityResult ignores results that carry any other
	 * code.
	 */
	int requestCode;
	// set while a purchase flow waits for the store's purchase screen to answer
	OnIabPurchaseFinishedListener purchaseListener;
	/**
	 * Set by disposeWhenFinished while a purchase is open; handleActivityResult then unbinds
	 * before reporting.
	 */
	boolean disposeAfterPurchase = false;

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		// The application context outlives any Activity, and bindService and unbindService must be
		// called on the same context.
		this.context = context.getApplicationContext();
		publicKeyBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Every result passes through here, so debug logging sees all of them, failures included.
	 */
	IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (debugLog)
			Log.d(TAG, result.toString());
		return result;
	}

	/**
	 * Only an open purchase blocks; query and consume finish before returning, so they never leave
	 * this state set.
	 */
	void checkNotAsync() throws IabAsyncInProgressException {
		if (null != purchaseListener)
			throw new IabAsyncInProgressException("A purchase flow is in progress.");
	}

	/**
	 * The listener is called exactly once: at once if binding fails, otherwise later from
	 * onServiceConnected. A disconnect clears service but tells no listener.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// A response of 0 means version 3 in-app billing is supported and is passed on
					// as the setup result; any other store code is passed through unchanged.
					int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(result(response, "Checking for in-app billing 3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(result(IABHELPER_REMOTE_EXCEPTION, "Setup: " + e));
				}
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the store's package makes it explicit, which bindService
		// requires on newer Android versions.
		intent.setPackage("com.android.vending");
		// On failure the connection is dropped, so dispose never unbinds a connection that was
		// never bound.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkNotAsync();
		Inventory inventory = new Inventory();
		IabResult result;
		try {
			// A null continuation token asks for the list from its start.
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
			result = result(owned.getInt(RESPONSE_CODE), "Querying owned items.");
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The lists are checked only after a successful response. A failure recorded here also
			// stops the loop below before data.size() is reached, so a null list is never read.
			if (result.isSuccess() && (null == skus || null == data || null == signatures))
				result = result(IABHELPER_BAD_RESPONSE, "The owned items' lists are missing.");
			// Stops at the first purchase that fails verification; purchases already verified stay
			// in the inventory. For example, with three items where the second fails, the
			// inventory holds the first and the result is -1003 naming the second SKU.
			for (int i = 0; result.isSuccess() && i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i)))
					inventory.purchases.put(skus.get(i), new Purchase(data.get(i)));
				else
					result = result(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + skus.get(i));
			}
		} catch (RemoteException e) {
			result = result(IABHELPER_REMOTE_EXCEPTION, "Querying owned items: " + e);
		} catch (JSONException e) {
			// Purchase's constructor throws when productId or purchaseToken is missing from the
			// JSON.
			result = result(IABHELPER_BAD_RESPONSE, "Querying owned items: " + e);
		}
		// Runs on every path, failures included, with whatever the inventory gathered.
		listener.onQueryInventoryFinished(result, inventory);
	}

	/**
	 * A non-zero answer from getBuyIntent, such as 7 for an item already owned, is reported at
	 * once with a null purchase and leaves no purchase open. Otherwise the helper records the
	 * request code and listener and starts the store's screen, and the outcome arrives later
	 * through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		checkNotAsync();
		try {
			Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntent.getInt(RESPONSE_CODE);
			if (0 != response) {
				listener.onIabPurchaseFinished(result(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// Both are recorded before the screen starts so that its result is recognised. If
			// starting fails, the catch clears the listener so that later calls are not blocked.
			this.requestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(result(IABHELPER_REMOTE_EXCEPTION, "Buying " + sku + ": " + e), null);
		}
	}

	/**
	 * Returns false for results that do not belong to this helper's open purchase. The listener is
	 * cleared before it is called, so the listener may start a new flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || null == purchaseListener)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		Purchase purchase = null;
		// Cancel maps to -1005 whatever the data holds, missing data maps to -1002, and otherwise
		// the RESPONSE_CODE extra is used. A RESULT_OK intent without that extra counts as 0 and
		// goes on to verification.
		int response = Activity.RESULT_CANCELED == resultCode ? IABHELPER_USER_CANCELLED
				: null == data ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		if (0 == response) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// A missing signature or purchase data makes verify return false, which gives
				// -1003.
				if (verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
					purchase = new Purchase(purchaseData);
				else
					response = IABHELPER_VERIFICATION_FAILED;
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		// Unbinds before the listener hears the result.
		if (disposeAfterPurchase)
			dispose();
		listener.onIabPurchaseFinished(result(response, "Purchase finished."), purchase);
		return true;
	}

	/**
	 * The store's code is passed through as is: 0 when consumed, and for example 8 when the token
	 * is not owned.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkNotAsync();
		int response;
		try {
			response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		listener.onConsumeFinished(purchase, result(response, "Consuming " + purchase.getSku()));
	}

	/** Whether the signature is the app's public key's SHA1withRSA signature of the purchase data. */
	boolean verify(String purchaseData, String signatureBase64) {
		// The key is decoded again on each call. Any exception, such as bad Base64, a malformed
		// key or null data, counts as unverified instead of propagating.
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT))));
			signature.update(purchaseData.getBytes("UTF-8"));
			return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * While a purchase screen is open, unbinding waits until handleActivityResult ends the flow.
	 */
	public void disposeWhenFinished() {
		if (null != purchaseListener)
			disposeAfterPurchase = true;
		else
			dispose();
	}

	/**
	 * Nulling the connection means a second call does not unbind again.
	 */
	void dispose() {
		if (null != serviceConnection)
			context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
	}
}
