/*
 * Parses the store's purchase JSON into four fields. productId and purchaseToken are required, so
 * a missing one throws JSONException, while a missing orderId or developerPayload becomes an empty
 * string through optString.
 */
package com.obtetra.tacticalleader.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, made from the store's purchase JSON. */
public class Purchase {

	String orderId;
	String sku;
	String token;
	String developerPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		orderId = json.optString("orderId");
		sku = json.getString("productId");
		token = json.getString("purchaseToken");
		developerPayload = json.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
