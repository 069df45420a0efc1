package com.dalralor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dalralor.iutil.IabHelper;
import com.dalralor.iutil.IabResult;
import com.dalralor.iutil.Inventory;
import com.dalralor.iutil.Purchase;
import com.dalralor.iutil.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plugin for Google IAB
 */
public class GIB {

	// Debug tag, for logging
	private static final String TAG = "GoogleIABXBridge";

	// The helper object
	static IabHelper mHelper = null;
	
	// SKUs for our products
	static List<String> productSKUs = null;

	/**
	 * Instance of the Activity associated with the plugin.
	 */
	private static WeakReference<Activity> s_activity;

	/**
	 * SHOULD be called immediately after activity's <code>onCreate</code>.
	 * 
	 * @param activity
	 *            is the associated instance of activity, must be an
	 *            AndroidActivityWithGLThread
	 * @param debuggable
	 *            enables debug logging of the helper
	 * @param base64EncodedPublicKey
	 *            Google Play Public key
	 */
	public static void onCreate(Activity activity, boolean debuggable,
			String base64EncodedPublicKey) {
		// runOnGLThread casts the stored activity to this type, so any other activity is rejected
		// before any state is stored.
		if (!(activity instanceof AndroidActivityWithGLThread)) {
			throw new IllegalArgumentException(
					"Must inherit from AndroidActivityWithGLThead");
		}
		// Held weakly so this static class does not keep a destroyed activity alive. Once it is
		// collected, runOnGLThread and runOnUiThread drop their work without notice.
		s_activity = new WeakReference<Activity>(activity);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(activity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(debuggable);

		// Setup is asynchronous, so billing is not ready when onCreate returns.
		setupBilling();
	}
	
	/**
	 * Every listener checks for a null mHelper, so clearing it here makes in-flight callbacks
	 * return early.
	 */
	public static void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Returns true only when the helper consumed the result, so the caller handles it otherwise.
	 * After onDestroy this always returns false.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean ret = false;

		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			ret = true;
		}

		return ret;
	}

	/**
	 * Begin setup of in-app billing
	 */
	private static void setupBilling() {
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// there was a problem
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// quit if the helper was disposed of in the meantime
				if (mHelper == null)
					return;
				
				// The product IDs come from the game code, so the inventory query has to wait
				// until the game says it can take transactions.
				checkGameCodeIAPSetupStatus();
			}
		});
	}
	
	/**
	 * Both fields are written on the GL thread under the lock. The product IDs are stored before
	 * the flag, so they are set by the time the poller sees it turn true.
	 */
	static boolean setupIABInternalIsGameIABReady = false;
	static String[] setupIABInternalProductIDs = null;
	/**
	 * Polls the game every 500 ms from a worker thread, off the UI thread. Once the game is ready,
	 * it queries inventory on the UI thread.
	 */
	private static void checkGameCodeIAPSetupStatus() {
		// the condition variable
		final ReentrantLock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
		
		// check if the game is ready to handle transactions
		// this might take a while and as such should not
		// be run on the UI thread
		// run on separate thread
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The check is posted while this lock is held, and the GL runnable needs the same
				// lock to signal. So the signal cannot arrive before await releases the lock, and
				// the wake-up is never missed.
				lock.lock();
				try
				{	
					// keep re-checking in 500ms intervals
					while (!setupIABInternalIsGameIABReady) // set on GL thread
					{
						// sleep for some ms
						long timeToSleepInMilliseconds = 500;
						try
						{
							Thread.sleep(timeToSleepInMilliseconds);
						}
						catch (InterruptedException exc)
						{
							exc.printStackTrace();
						}
						
						Log.d(TAG, "schedule check on game code transaction readiness");
								
						// ask the game whether it can handle store transactions
						// execute on the OpenGL ES thread
						runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								boolean isGameIABReady = EngineCore.canHandleTransactionNow();
								
								lock.lock();
								try
								{
									if (isGameIABReady)
									{
										setupIABInternalProductIDs = EngineCore.getProductIDs();
									}
									setupIABInternalIsGameIABReady = isGameIABReady;
									
									// wake up the waiting thread
									condition.signalAll();
								}
								finally
								{
									lock.unlock();
								}
							}
						});
						
						// wait for the condition to come through
						try
						{							
							// Whether this wakes by signal or interrupt, the loop re-checks the
							// flag.
							condition.await();
						}
						catch (InterruptedException exc)
						{
							exc.printStackTrace();
						}
					}
				}
				finally
				{
					lock.unlock();
				}
				
				Log.d(TAG, "schedule check passed. game code is ready");
				
				// continue on the UI thread
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						
						// create our product SKUs
						productSKUs = Arrays.asList(setupIABInternalProductIDs);
						// productSKUs is a fixed-size view over the game's IDs. The inventory
						// listener walks it for both prices and owned items.
						try {
							mHelper.queryInventoryAsync(true, productSKUs, mGotInventoryListener);
						} catch (GIBException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		
		// start it
		thread.start();
	}

	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			if (mHelper != null) mHelper.flagEndAsync();
			
			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			
			// update prices according to query result
			for (String sku : productSKUs) {
				// A null detail means the store has no entry for an ID the game supplied. That SKU
				// keeps whatever price the game already has.
				SkuDetails detail = inventory.getSkuDetails(sku);
				if (detail == null) {
					Log.e(TAG, "Game code SKU do not match the one in android server!");
					continue;
				}
				
				Log.d(TAG, "Update the price to local one from server. SKU: " + detail.getSku());
				// Hands the store's localized price string to the game for this SKU.
				EngineCore.setSU(detail.getSku(), detail.getPrice());
			}

			// Owned items are collected first so handlePur reads the one-time ID list once for all
			// of them.
			List<Purchase> purchase_list = new ArrayList<Purchase>();
			for (String sku : productSKUs) {
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null) {
					if (!verifyDeveloperPayload(purchase)) {
						Log.e(TAG,
								"Error purchasing. Authenticity verification failed.");
						continue;
					}
					purchase_list.add(purchase);
				}
			}
			if (!purchase_list.isEmpty()) {
				handlePur(purchase_list);
			}

			Log.d(TAG,
					"Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (mHelper != null) mHelper.flagEndAsync();
			
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// A single new purchase goes through the same one-time or consumable split as
			// purchases restored from inventory.
			List<Purchase> purchase_list = new ArrayList<Purchase>();
			purchase_list.add(purchase);
			handlePur(purchase_list);
		}
	};

	
	static private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * One-time SKUs go to the game at once and are never consumed. All others are consumed first
	 * and reach the game only after the store confirms, in mMultiConsumeFinishedListener.
	 */
	static private void handlePur(List<Purchase> plist) {
		if (plist.isEmpty())
			return;
		
		String[] oneTimePurchaseProductIDs = EngineCore.getOneTimePurchaseProductIDs();
		
		Set<String> oneTimePurchaseProductIDsSet = new HashSet<String>();
		for (String product_id: oneTimePurchaseProductIDs)
		{
			oneTimePurchaseProductIDsSet.add(product_id);
		}
		
		List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
		for (Purchase p : plist) {
			if (p == null)
				continue;
			
			if (oneTimePurchaseProductIDsSet.contains(p.getSku()))
			{
				// there was a one time purchase, send it to the game immediately
				Log.d(TAG, "one time purchase sent to game");
				// The first argument is true here and false for consumed purchases, so the game
				// can tell the two delivery paths apart.
				EngineCore.pm(true, p.getSku(), p.getOrderId(), p.getPurchaseTime(), p.getOriginalJson(), p.getSignature());
			}
			else
			{
				// add to the list of purchases to consume
				purchasesToConsume.add(p);
			}
		}
		
		// consume the remaining purchases now
		if (!purchasesToConsume.isEmpty())
		{
			Log.d(TAG, "ask server to consume purchases now");
			try {
				// If this call throws, none of these purchases is consumed or delivered to the
				// game in this pass.
				mHelper.consumeAsync(purchasesToConsume, mMultiConsumeFinishedListener);
			} catch (GIBException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private static IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (mHelper != null) mHelper.flagEndAsync();
			
			// only pairs present in both lists are handled
			for (int i=0; i < purchases.size() && i < results.size(); ++i) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				
				Log.d(TAG, "Consumption finished. Purchase: " + purchase
						+ ", result: " + result);

				// Only purchases that were consumed successfully reach the game. A failed consume
				// is logged and that purchase is not delivered.
				if (result.isSuccess()) {
					// successfully consumed, so hand the purchase to the game
					Log.d(TAG, "Consumption successful. Provisioning.");
					
					EngineCore.pm(false, purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), 
						purchase.getOriginalJson(), purchase.getSignature());
				} else {
					Log.e(TAG, "Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
			}
		}
	};

	/**
	 * Runs on the UI thread. It does nothing if the helper was already disposed or the activity is
	 * gone.
	 */
	public static void makePurchase(final String productID) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final String payload = "";

				final Activity activity = GIB.getActivity();

				try {
					if (mHelper != null)
						mHelper.launchPurchaseFlow(activity, productID, 10001,
								mPurchaseFinishedListener, payload);
				} catch (IllegalStateException e) {
					// Each of these failures leaves no purchase flow started, so the user is only
					// asked to retry.
					e.printStackTrace();
					Toast.makeText(activity, "Please retry in a few seconds.",
							Toast.LENGTH_SHORT).show();
				} catch (NullPointerException e) {
					e.printStackTrace();
					Toast.makeText(activity, "Please retry in a few seconds.",
							Toast.LENGTH_SHORT).show();
				} catch (GIBException e) {
					e.printStackTrace();
					Toast.makeText(activity, "Please retry in a few seconds.",
							Toast.LENGTH_SHORT).show();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Get activity
	 * 
	 * @return system activity
	 */
	private static Activity getActivity() {
		// Returns null once the activity has been collected.
		return s_activity.get();
	}

	/**
	 * Run the given runnable on the activity's GL thread.
	 * 
	 * @param runnable
	 */
	static void runOnGLThread(Runnable runnable) {
		// The cast holds because onCreate stores only AndroidActivityWithGLThread instances.
		Activity activity = s_activity.get();
		if (activity != null) {
			AndroidActivityWithGLThread myActivity = (AndroidActivityWithGLThread) activity;
			myActivity.runOnGLThread(runnable);
		}
	}
	
	static void runOnUiThread(Runnable runnable) {
		Activity activity = s_activity.get();
		if (activity != null) {			
			activity.runOnUiThread(runnable);
		}
	}
}
