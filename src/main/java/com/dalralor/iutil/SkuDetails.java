package com.dalralor.iutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service lists it: its SKU and its price in the user's currency.
 */
public class SkuDetails {
	private final String sku;
	private final String price;

	/**
	 * productId and price are both required; if either is missing this throws JSONException.
	 */
	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.getString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
