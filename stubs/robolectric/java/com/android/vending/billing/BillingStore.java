package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play store app's in-app billing service: a store that answers unpaid.
 * Billing is supported, SKU details come only for products listed with listProduct, nobody owns
 * anything, and its purchase screen never takes a payment: it ends cancelled. Only a test's own
 * putPurchase puts an owned purchase in it, and that carries no signature (the store has no key).
 */
public class BillingStore extends IInAppBillingService.Stub {
	static final String PACKAGE = "com.android.vending";
	static final String SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** Owned purchases: token to purchase JSON. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int orders = 0;
	/** The purchase screen last handed out, until it ends. */
	private PendingIntent screen = null;

	/** Makes the store reachable as on a phone with Play Store: found by its intent, and bindable. */
	public static BillingStore install() {
		BillingStore store = new BillingStore();
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = PACKAGE + ".billing.InAppBillingService";
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(PACKAGE, info.serviceInfo.name), store);
		return store;
	}

	/** Lists a product for sale at a price (a text in the user's currency, e.g. "$0.99"). */
	public synchronized void listProduct(String sku, String price) {
		prices.put(sku, price);
	}

	/** A test's own call: puts an owned purchase of sku in the store, without a signature. */
	public synchronized void putPurchase(String sku) {
		String token = "token-" + ++orders;
		try {
			owned.put(token, new JSONObject().put("orderId", "order-" + orders)
					.put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", token).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the purchase screen that activity started, the only way it ends: cancelled, unpaid. Its
	 * answer reaches the activity's onActivityResult. False when no purchase screen was started.
	 */
	public synchronized boolean cancelPurchaseScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || screen == null || !request.intentSender.equals(screen.getIntentSender())) {
			return false;
		}
		screen = null;
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", 1));
		return true;
	}

	private static Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			return answer(5);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (prices.containsKey(sku)) {
				try {
					// Only productId, type and price are given, unlike Google Play, whose details
					// also carry title, description, price_amount_micros and price_currency_code.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku))
							.toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!prices.containsKey(sku)) {
			return answer(4);
		}
		Intent intent = new Intent(SCREEN_ACTION).setPackage(PACKAGE).putExtra("sku", sku)
				.putExtra("price", prices.get(sku));
		screen = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Bundle bundle = answer(0);
		bundle.putParcelable("BUY_INTENT", screen);
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < owned.size(); i++) {
			signatures.add("");
		}
		Bundle bundle = answer(0);
		// Type and continuationToken are ignored, so every owned purchase comes in one page,
		// unlike Google Play, which lists only that type and pages long lists.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
