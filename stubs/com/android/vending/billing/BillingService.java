// Stand-in for the store's billing service, which can't be had here and is not rebuilt. It answers unpaid:
// it owns nothing until a test's own call to addPurchase gives it a purchase (the store's JSON and signature).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingService extends IInAppBillingService.Stub {

	final Context context;
	final List<String[]> owned = new ArrayList<String[]>();

	public BillingService(Context context) {
		this.context = context;
	}

	public void addPurchase(String json, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(json);
		owned.add(new String[] { json, signature, purchase.getString("productId"), purchase.getString("purchaseToken") });
	}

	public boolean owns(String sku) {
		return null != find(2, sku);
	}

	String[] find(int field, String value) {
		for (String[] purchase : owned) {
			if (purchase[field].equals(value))
				return purchase;
		}
		return null;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 3 == apiVersion && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owns(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Ignores apiVersion, type and continuationToken and returns every owned purchase in one
	 * bundle with no INAPP_CONTINUATION_TOKEN, unlike the store, which answers by item type and
	 * can split a long list across pages.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned) {
			skus.add(purchase[2]);
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(find(3, purchaseToken)) ? 0 : 8;
	}
}
