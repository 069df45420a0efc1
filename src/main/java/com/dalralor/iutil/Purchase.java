package com.dalralor.iutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON, the store's signature over that JSON,
 * and the fields read from it.
 */
public class Purchase {
	private final String json;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final String token;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.signature = signature;
		// productId is required and throws JSONException when missing; the other fields fall back
		// to defaults.
		sku = o.getString("productId");
		orderId = o.optString("orderId");
		// 0 when absent.
		purchaseTime = o.optLong("purchaseTime");
		// Reads purchaseToken, else token, else the empty string, which consume refuses.
		token = o.optString("purchaseToken", o.optString("token"));
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return json;
	}

	public String getSignature() {
		return signature;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase " + json;
	}
}
