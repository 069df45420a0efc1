/*
 * Billing starts with startSetup, which binds the store's service; the connection callback stores
 * the binder in service and sets setupDone only when the service supports in-app products.
 * checkSetup refuses every later operation until then. Inventory queries and consumption take the
 * single async slot through flagStartAsync, do their remote calls on a new thread, and release the
 * slot on the UI thread just before their listener runs. A purchase holds the same slot from
 * launchPurchaseFlow until the activity hands its result to handleActivityResult, or until the
 * flow fails to start. dispose unbinds and makes any late connection callback do nothing.
 */
package com.dalralor.iutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dalralor.GIBException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3, in-app products) for GIB: binds the
 * service, asks for SKU details, owned purchases and buy intents, and consumes purchases. Every
 * purchase it reports has passed the signature check against the app's public key. One
 * asynchronous operation runs at a time; its work runs on a background thread and its listener is
 * called on the UI thread.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * Results line up with purchases by index: the nth result belongs to the nth purchase.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// Response codes of the billing service, and the helper's own failures (negative).
	static final int OK = 0;
	/**
	 * 1 and 3 are codes the billing service sends; the negative codes below are never sent by the
	 * service and mark failures found by this helper.
	 */
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int REMOTE_FAILED = -1;
	static final int BAD_RESPONSE = -2;
	static final int VERIFICATION_FAILED = -3;

	private static final String TAG = "IabHelper";
	/**
	 * Billing API version sent with every remote call, alongside the package name and the product
	 * type.
	 */
	private static final int API = 3;
	private static final String TYPE = "inapp";

	private final Context context;
	private final String publicKey;
	/**
	 * Posting to the main looper puts every async listener call on the UI thread, whichever thread
	 * did the work.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	private boolean debug = false;
	private boolean setupDone = false;
	private boolean disposed = false;
	/**
	 * Name of the operation in progress, or null when idle; only read and written in the
	 * synchronized flag methods.
	 */
	private String asyncOperation = null;
	private ServiceConnection connection = null;
	/**
	 * Volatile because the connection callbacks write it, while the work threads that runAsync
	 * starts read it.
	 */
	private volatile IInAppBillingService service = null;
	/**
	 * Request code and listener of the buy intent that is out; the listener is non-null only
	 * between a started buy intent and its result.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the binding and the package name used in every call do
		// not depend on the caller's context.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	private void logDebug(String message) {
		if (debug) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Binds Google Play's billing service and checks that it supports in-app products. The
	 * listener hears the result once the service answers, or at once when there is no service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A helper sets up once: any earlier call, bound or finished, makes this throw.
		if (setupDone || connection != null) {
			throw new IllegalStateException("Billing setup was already started.");
		}
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When nothing on the device answers the bind intent, the listener hears
		// BILLING_UNAVAILABLE at once and no binding is tried.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service on this device."));
			return;
		}
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, so no listener runs for a
				// disposed helper.
				if (disposed) {
					return;
				}
				logDebug("Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service.isBillingSupported(API, context.getPackageName(), TYPE);
					// setupDone is true only for response 0; any other code is passed to the
					// listener, and checkSetup keeps refusing operations.
					setupDone = response == OK;
					result = new IabResult(response, setupDone ? "Setup successful." : "In-app billing not supported.");
				} catch (Exception e) {
					// A remote exception leaves setupDone false and is reported as REMOTE_FAILED.
					result = new IabResult(REMOTE_FAILED, "Billing service did not answer: " + e);
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				service = null;
			}
		};
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when a connection was made, since unbindService rejects a connection that
		// was never bound.
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		setupDone = false;
		// disposed stops a connection callback still on its way from storing a service or calling
		// the listener.
		disposed = true;
		service = null;
		purchaseListener = null;
	}

	private void checkSetup(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("Billing is not set up: can't " + operation);
		}
	}

	/**
	 * Claims the single async slot. Example: while an inventory query runs, consumeAsync throws
	 * "Can't start a consumption while an inventory query is in progress."
	 */
	private synchronized void flagStartAsync(String operation) throws GIBException {
		if (asyncOperation != null) {
			throw new GIBException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Releases the slot. runAsync's UI step and both endings of a purchase flow call it.
	 */
	public synchronized void flagEndAsync() {
		asyncOperation = null;
	}

	/** Runs work on a background thread, then ends the async operation and runs done on the UI thread. */
	private void runAsync(final Runnable work, final Runnable done) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				work.run();
				// The slot is released on the UI thread before done runs, so a listener may start
				// the next operation from its callback.
				ui.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						done.run();
					}
				});
			}
		}, "IabHelper").start();
	}

	/**
	 * Reads RESPONSE_CODE from a service answer; a missing bundle is BAD_RESPONSE.
	 */
	private static int responseCode(Bundle bundle) {
		if (bundle == null) {
			return BAD_RESPONSE;
		}
		Object code = bundle.get("RESPONSE_CODE");
		// A missing code counts as OK. A Number gives its int value, so a Long 7 gives 7. Any
		// other type gives BAD_RESPONSE.
		return code == null ? OK : code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
	}

	/** True only when signature is the key's SHA1withRSA signature over json. */
	private boolean verify(String json, String signature) {
		// Missing data or an empty signature fails without touching the key.
		if (json == null || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			// Decodes the Base64 X.509 public key again on each check.
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			check.update(json.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Throws IllegalStateException before setup, and GIBException while another operation runs. On
	 * success the listener gets the filled inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) throws GIBException {
		checkSetup("query the inventory");
		flagStartAsync("an inventory query");
		final Inventory inventory = new Inventory();
		// A one-element array lets the work runnable hand its result to the done runnable. The
		// Handler post orders the write before the read.
		final IabResult[] result = new IabResult[1];
		runAsync(new Runnable() {
			@Override
			public void run() {
				try {
					// Owned purchases come first. SKU details are asked for only when that query
					// succeeded, the caller wants them, and a SKU list was given.
					result[0] = queryPurchases(inventory);
					if (result[0] == null && querySkuDetails && moreSkus != null) {
						result[0] = querySkuDetails(inventory, moreSkus);
					}
				} catch (Exception e) {
					result[0] = new IabResult(REMOTE_FAILED, "Error refreshing inventory: " + e);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (result[0] == null) {
					listener.onQueryInventoryFinished(new IabResult(OK, "Inventory received."), inventory);
				} else {
					// On any failure the listener gets a null inventory, and whatever was already
					// added is dropped.
					listener.onQueryInventoryFinished(result[0], null);
				}
			}
		});
	}

	/** Adds the owned purchases that pass the signature check; returns null, or the failure. */
	private IabResult queryPurchases(Inventory inventory) throws Exception {
		String continuation = null;
		// Pages through the owned items: each answer may carry a continuation token that asks for
		// the next page.
		do {
			Bundle owned = service.getPurchases(API, context.getPackageName(), TYPE, continuation);
			int response = responseCode(owned);
			if (response != OK) {
				return new IabResult(response, "Error querying owned items.");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The signature list must be at least as long as the data list, so signatures.get(i)
			// stays in range for every data index.
			if (data == null || signatures == null || signatures.size() < data.size()) {
				return new IabResult(BAD_RESPONSE, "Owned items answer lacks its lists.");
			}
			for (int i = 0; i < data.size(); i++) {
				// An item with a bad signature is skipped and logged; it does not fail the query.
				if (verify(data.get(i), signatures.get(i))) {
					inventory.add(new Purchase(data.get(i), signatures.get(i)));
				} else {
					Log.w(TAG, "Refused an owned purchase with a bad signature: " + data.get(i));
				}
			}
			// A missing token ends the loop after this page.
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null);
		return null;
	}

	/** Adds the details of the given SKUs, asking at most 20 at a time; returns null, or the failure. */
	private IabResult querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
		// Sends at most 20 SKUs per request. Example: 45 SKUs go as indexes 0-19, 20-39 and 40-44.
		for (int from = 0; from < skus.size(); from += 20) {
			Bundle query = new Bundle();
			List<String> batch = skus.subList(from, Math.min(from + 20, skus.size()));
			// Copies the subList view into a new ArrayList, because putStringArrayList takes an
			// ArrayList.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(batch));
			Bundle answer = service.getSkuDetails(API, context.getPackageName(), TYPE, query);
			int response = responseCode(answer);
			ArrayList<String> details = response == OK ? answer.getStringArrayList("DETAILS_LIST") : null;
			if (details == null) {
				// An OK answer without a details list becomes BAD_RESPONSE; an error code is
				// passed through as it is.
				return new IabResult(response == OK ? BAD_RESPONSE : response, "Error querying SKU details.");
			}
			for (String json : details) {
				// Bad JSON throws JSONException. queryInventoryAsync catches it and reports
				// REMOTE_FAILED.
				inventory.add(new SkuDetails(json));
			}
		}
		return null;
	}

	/**
	 * Consumes the purchases one after another on a single work thread. A failed purchase does not
	 * stop the rest, and each gets its own result.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws GIBException {
		checkSetup("consume");
		flagStartAsync("a consumption");
		final List<IabResult> results = new ArrayList<IabResult>();
		runAsync(new Runnable() {
			@Override
			public void run() {
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		// A purchase without a token fails here without any remote call.
		if (token == null || token.isEmpty()) {
			return new IabResult(BAD_RESPONSE, "Purchase of " + purchase.getSku() + " has no token.");
		}
		try {
			int response = service.consumePurchase(API, context.getPackageName(), token);
			return new IabResult(response, (response == OK ? "Consumed " : "Error consuming ") + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(REMOTE_FAILED, "Error consuming " + purchase.getSku() + ": " + e);
		}
	}

	/**
	 * Asks the service for a buy intent and starts it for result; the purchase finishes in
	 * handleActivityResult. A failure to start is told to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) throws GIBException {
		checkSetup("buy");
		// The slot taken here stays held after a successful start, until handleActivityResult
		// releases it.
		flagStartAsync("a purchase");
		IabResult failure;
		try {
			Bundle answer = service.getBuyIntent(API, context.getPackageName(), sku, TYPE, payload);
			int response = responseCode(answer);
			PendingIntent buyIntent = response == OK ? (PendingIntent) answer.getParcelable("BUY_INTENT") : null;
			if (buyIntent != null) {
				// Request code and listener are stored before the intent starts, because its
				// result comes back through the activity later.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				// The result reaches the activity's onActivityResult, which must pass it to
				// handleActivityResult to finish the flow.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response == OK ? BAD_RESPONSE : response, "Unable to buy " + sku + ".");
		} catch (Exception e) {
			failure = new IabResult(REMOTE_FAILED, "Unable to start the purchase of " + sku + ": " + e);
		}
		// Any failure to start releases the slot and tells the listener at once, with no purchase.
		purchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Finishes the running purchase flow; true only for its request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Returns false for a request code that is not the pending flow's, or when no flow is
		// pending, so the caller can offer the result to other handlers.
		if (listener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		// Clears the pending flow and releases the slot before calling the listener, so the
		// listener may start a new operation.
		purchaseListener = null;
		flagEndAsync();
		// A missing result intent counts as BAD_RESPONSE. Extras without a code count as OK.
		int response = data == null ? BAD_RESPONSE : responseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// A purchase succeeds only when the activity result is RESULT_OK and the response code is
		// 0, the signature checks out and the JSON parses.
		if (resultCode == Activity.RESULT_OK && response == OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (!verify(json, signature)) {
				Log.w(TAG, "Refused a purchase with a bad signature: " + json);
				result = new IabResult(VERIFICATION_FAILED, "Bad purchase signature.");
			} else {
				try {
					purchase = new Purchase(json, signature);
					result = new IabResult(OK, "Success.");
				} catch (Exception e) {
					result = new IabResult(BAD_RESPONSE, "Bad purchase data: " + e);
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == USER_CANCELED) {
			result = new IabResult(USER_CANCELED, "Purchase canceled by the user.");
		} else {
			// Any other outcome keeps the service's code. RESULT_OK-less results with code 0
			// become BAD_RESPONSE; for example resultCode 5 with response 7 gives 7.
			result = new IabResult(response == OK ? BAD_RESPONSE : response, "Problem purchasing item.");
		}
		logDebug("Purchase flow finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
}
