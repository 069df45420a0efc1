/*
 * Tests the billing bridge GIB and IabHelper against an in-process BillingStore, with MainActivity
 * started under Robolectric and the engine's calls recorded by NativeGame. Each test starts with
 * an empty call record and GIB's ready flag cleared, so every test runs its own setup. The tests
 * check three things: only products the store lists get a price, purchases that fail the signature
 * check never reach the engine, and IabHelper refuses work before a successful setup and while an
 * async operation is running.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.dalralor.iutil.IabHelper;
import com.dalralor.iutil.IabResult;
import com.dalralor.nativegame.NativeGame;
import com.dalralor.tapboutique.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GIBTest {
	private BillingStore store;

	@Before
	public void setUp() {
		NativeGame.reset();
		// This static flag would otherwise carry readiness over from an earlier test's setup.
		GIB.setupIABInternalIsGameIABReady = false;
	}

	private void install() {
		store = BillingStore.install();
		store.listProduct("gems", "$0.99");
	}

	/**
	 * Sets the product IDs before the activity is built, since building it starts billing; the
	 * activity counts as started once the engine has been told the price of gems.
	 */
	private Activity start(String... productIDs) {
		NativeGame.productIDs = productIDs;
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(NativeGame.await("setSU(gems, $0.99) on ", 5000));
		return activity;
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static int calls(String prefix) {
		int n = 0;
		for (String call : NativeGame.calls()) {
			n += call.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void inventoryPricesListedProductsAndRefusesUnsignedPurchase() throws Exception {
		install();
		store.putPurchase("gems");
		start("gems", "unlisted");
		// "unlisted" has no price in the store, so only gems gets a setSU call and GIB logs the
		// mismatch.
		assertEquals(1, calls("setSU("));
		assertTrue(logged("GoogleIABXBridge", "SKU do not match"));
		// The store's purchase has no valid signature: it never reaches GIB, so nothing is consumed.
		assertTrue(logged("IabHelper", "bad signature"));
		// Neither the one-time product query nor pm reached the engine, and the store still lists
		// the purchase, so nothing consumed it.
		assertEquals(0, calls("getOneTimePurchaseProductIDs") + calls("pm("));
		assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void purchaseFlowGivesTheEngineNothingUnpaidOrUnsigned() {
		install();
		Activity activity = start("gems");
		GIB.makePurchase("gems");
		// True only if a purchase screen was open, which shows that makePurchase launched it.
		assertTrue(store.cancelPurchaseScreen(activity));
		assertTrue(logged("GoogleIABXBridge", "Error purchasing: IabResult: Purchase canceled"));
		// A paid answer that the store did not sign is refused too.
		GIB.makePurchase("gems");
		// The result is delivered as from the purchase screen, with request code 10001 and
		// RESPONSE_CODE 0 for a paid purchase, so only the signature check can stop it.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertTrue(logged("GoogleIABXBridge", "Bad purchase signature"));
		// Running the looper first lets any posted delivery happen before pm is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls("pm("));
	}

	@Test
	public void helperRefusesWithoutServiceBeforeSetupAndWhileBusy() throws Exception {
		final IabResult[] setup = new IabResult[1];
		IabHelper.OnIabSetupFinishedListener setupListener = r -> setup[0] = r;
		IabHelper.QueryInventoryFinishedListener inventoryListener = (r, i) -> { };
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
		// With no store installed, setup fails at once, without the looper running, and a query
		// then throws IllegalStateException.
		helper.startSetup(setupListener);
		assertTrue(setup[0].isFailure());
		try {
			helper.queryInventoryAsync(true, new ArrayList<String>(), inventoryListener);
			fail();
		} catch (IllegalStateException expected) {
		}

		BillingStore.install();
		helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
		helper.startSetup(setupListener);
		// With the store installed, setup succeeds only once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setup[0].isSuccess());
		helper.queryInventoryAsync(true, new ArrayList<String>(), inventoryListener);
		try {
			// A second query while the first async one is running throws GIBException;
			// flagEndAsync ends the first so that a third query is accepted.
			helper.queryInventoryAsync(true, new ArrayList<String>(), inventoryListener);
			fail();
		} catch (GIBException expected) {
		}
		helper.flagEndAsync();
		helper.queryInventoryAsync(true, new ArrayList<String>(), inventoryListener);
	}
}
