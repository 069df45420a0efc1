/*
 * Robolectric tests of the ad bridges, each started through MainActivity's real onCreate. They
 * check loading, showing and reloading of AdMob and Audience Network interstitials, Chartboost
 * caching across sessions, the disable window, and the refusal of activities that lack a GL
 * thread. Outcomes are read from ShadowLog by tag and from NativeGame's record of engine calls.
 * NativeGame.await waits for a call made on the GL thread. Because the bridges keep static state,
 * setUp clears it before each test.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.ChartboostDelegate;
import com.dalralor.nativegame.NativeGame;
import com.dalralor.tapboutique.MainActivity;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private static final String LOADING = "=======> Loading Facebook Audience Ad";
	private static final String LOADED = "Ad loaded. Click show to present!";

	@Before
	public void setUp() {
		// The bridges are static and outlive each activity, so their shared state and any disable
		// window are reset before every test.
		NativeGame.reset();
		ChartboostXBridge.interstitialCached.set(false);
		AdmobInterstitial.disableInterstitialForSeconds(-1);
		ChartboostXBridge.disableInterstitialForSeconds(-1);
	}

	private static ActivityController<MainActivity> start() {
		// setup() drives the activity through create, start, resume and becoming visible, so every
		// plug-in's onCreate and onStart runs.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Leaves the app and comes back: Chartboost's second session, the first that may cache. */
	private static void secondSession(ActivityController<MainActivity> controller) {
		// Pause, stop, restart and resume give Chartboost a second onStart without a new onCreate.
		controller.pause().stop().restart().resume();
	}

	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String onGLThread(String call) {
		// Waits up to 5000 ms for the call as recorded on the GL thread, and returns null when it
		// never comes.
		return NativeGame.await(call + " on GLThread", 5000);
	}

	@Test
	public void admobShowsItsAdAndLoadsTheNextAfterItCloses() {
		start();
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
		AdmobInterstitial.displayInterstitial();
		assertFalse(AdmobInterstitial.isInterstitialLoaded());
		// Running the posted main-looper work closes the shown ad and starts the next load.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
		assertEquals(Arrays.asList("Admob interstitial loaded", "Admob interstitial opened", "Admob interstitial closed",
				"Admob interstitial loaded"), log("AdmobInterstitial"));
	}

	@Test
	public void admobAndAudienceNetworkLoadAgainAfterAFailedFirstLoad() {
		// Both ad networks fail their first load, which happens inside start().
		InterstitialAd.setNetworkDown(true);
		com.facebook.ads.InterstitialAd.setNetworkDown(true);
		start();
		InterstitialAd.setNetworkDown(false);
		com.facebook.ads.InterstitialAd.setNetworkDown(false);
		assertFalse(AdmobInterstitial.isInterstitialLoaded());
		assertFalse(log("AndroidFacebokAudienceNetworkBridge").contains(LOADED));
		// A minute of main-looper time is enough for both bridges' retry to run and succeed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
		assertTrue(log("AndroidFacebokAudienceNetworkBridge").contains(LOADED));
	}

	@Test
	public void chartboostCachesAndShowsInterstitialsAndMoreApps() {
		ActivityController<MainActivity> controller = start();
		// The first session's load fails, and the engine hears about it on the GL thread.
		assertNotNull(onGLThread("didFailToLoadInterstitial(Default)"));
		assertFalse(NativeGame.calls().toString().contains("shouldRequestInterstitial"));
		assertFalse(ChartboostXBridge.hasCachedInterstitial());
		// Only the second session caches an interstitial.
		secondSession(controller);
		assertTrue(ChartboostXBridge.hasCachedInterstitial());
		ChartboostXBridge.showInterstitial();
		assertFalse(ChartboostXBridge.hasCachedInterstitial());
		assertNotNull(onGLThread("didDismissInterstitial(Default)"));
		assertNotNull(onGLThread("didCloseInterstitial(Default)"));
		ChartboostXBridge.cacheInterstitial("Pause");
		assertTrue(ChartboostXBridge.hasCachedInterstitial("Pause"));
		ChartboostXBridge.showInterstitial("Pause");
		assertNotNull(onGLThread("didCloseInterstitial(Pause)"));
		ChartboostXBridge.cacheMoreApps();
		ChartboostXBridge.showMoreApps();
		// Back is Chartboost's only while its page is on screen, and closes it.
		assertTrue(ChartboostXBridge.onBackPressed());
		assertFalse(ChartboostXBridge.onBackPressed());
		assertNotNull(onGLThread("didDismissMoreApps()"));
		assertNotNull(onGLThread("didCloseMoreApps()"));
	}

	@Test
	public void audienceNetworkLoadsAtStartAndAgainAfterADismissal() throws Exception {
		start();
		// The engine calls this private method over JNI.
		Method display = AndroidFacebookAudienceNetwork.class.getDeclaredMethod("displayInterstitial");
		display.setAccessible(true);
		display.invoke(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(LOADING, LOADED, "Interstitial Displayed", "Interstitial Dismissed", LOADING, LOADED),
				log("AndroidFacebokAudienceNetworkBridge"));
	}

	@Test
	public void disableWindowHidesAdsUntilItEnds() {
		secondSession(start());
		// Opens a 60-second window for both bridges.
		AdmobInterstitial.disableInterstitialForSeconds(60);
		ChartboostXBridge.disableInterstitialForSeconds(60);
		// After exactly 60 s the window still holds; the 1 ms idle below carries it past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(AdmobInterstitial.isInterstitialLoaded());
		assertFalse(ChartboostXBridge.hasCachedInterstitial());
		assertFalse(ChartboostXBridge.hasCachedInterstitial("Default"));
		AdmobInterstitial.displayInterstitial();
		ChartboostXBridge.showInterstitial();
		ChartboostXBridge.showInterstitial("Default");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// Nothing was shown in the window, and once it is over both ads are there.
		assertFalse(log("AdmobInterstitial").contains("Admob interstitial opened"));
		assertTrue(AdmobInterstitial.isInterstitialLoaded());
		assertTrue(ChartboostXBridge.hasCachedInterstitial());
	}

	@Test
	public void otherActivitiesAreRefusedAndDelegateEventsReachTheGLThread() throws Exception {
		start();
		Activity plain = Robolectric.buildActivity(Activity.class).create().get();
		// An activity that is not an AndroidActivityWithGLThread is refused by both bridges.
		assertThrows(IllegalArgumentException.class, () -> ChartboostXBridge.onCreate(plain, "id", "signature"));
		assertThrows(IllegalArgumentException.class, () -> AndroidFacebookAudienceNetwork.onCreate(plain, "placement"));
		// Exactly one load was logged: the refused onCreate above started none.
		assertEquals(1, log("AndroidFacebokAudienceNetworkBridge").stream().filter(LOADING::equals).count());

		// Reads the static delegate by reflection so that SDK events can be sent straight to it.
		Field field = ChartboostXBridge.class.getDeclaredField("s_chartBoostDelegate");
		field.setAccessible(true);
		ChartboostDelegate delegate = (ChartboostDelegate) field.get(null);
		// A failed load leaves the cached flag set; only a show clears it.
		delegate.didCacheInterstitial("A");
		delegate.didFailToLoadInterstitial("B");
		assertTrue(ChartboostXBridge.hasCachedInterstitial());
		delegate.didShowInterstitial("A");
		assertFalse(ChartboostXBridge.hasCachedInterstitial());
		// Events that blank ads never cause; they still reach MainActivity's GL thread.
		delegate.didClickInterstitial("A");
		delegate.didClickMoreApps();
		delegate.didFailToLoadMoreApps();
		// Each event appears as a call recorded on the GL thread.
		for (String call : new String[] {"didFailToLoadInterstitial(B)", "didClickInterstitial(A)", "didClickMoreApps()",
				"didFailToLoadMoreApps()"}) {
			assertNotNull(call, onGLThread(call));
		}
	}
}
