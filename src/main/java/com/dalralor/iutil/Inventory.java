package com.dalralor.iutil;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: SKU details and owned purchases, each by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * Null when the query found no details for this SKU.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void add(SkuDetails skuDetails) {
		// A later entry for the same SKU replaces the earlier one.
		details.put(skuDetails.getSku(), skuDetails);
	}

	void add(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
