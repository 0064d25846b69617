/*
 * Holds the verified purchases that a query collects, keyed by SKU; getPurchase gives null for an
 * SKU that is not owned.
 */
package com.obtetra.tacticalleader.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases, by SKU. */
public class Inventory {

	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
