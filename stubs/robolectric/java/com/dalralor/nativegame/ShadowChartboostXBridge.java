package com.dalralor.nativegame;

import com.dalralor.ChartboostXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library's side of ChartboostXBridge: events are logged and every
 * should… question is answered yes.
 */
@Implements(ChartboostXBridge.class)
public class ShadowChartboostXBridge {
	@Implementation
	protected static boolean shouldRequestInterstitial(String location) {
		NativeGame.record("shouldRequestInterstitial", location);
		return true;
	}

	@Implementation
	protected static boolean shouldDisplayInterstitial(String location) {
		NativeGame.record("shouldDisplayInterstitial", location);
		return true;
	}

	@Implementation
	protected static void didCacheInterstitial(String location) {
		NativeGame.record("didCacheInterstitial", location);
	}

	@Implementation
	protected static void didFailToLoadInterstitial(String location) {
		NativeGame.record("didFailToLoadInterstitial", location);
	}

	@Implementation
	protected static void didDismissInterstitial(String location) {
		NativeGame.record("didDismissInterstitial", location);
	}

	@Implementation
	protected static void didCloseInterstitial(String location) {
		NativeGame.record("didCloseInterstitial", location);
	}

	@Implementation
	protected static void didClickInterstitial(String location) {
		NativeGame.record("didClickInterstitial", location);
	}

	@Implementation
	protected static boolean shouldDisplayMoreApps() {
		NativeGame.record("shouldDisplayMoreApps");
		return true;
	}

	@Implementation
	protected static boolean shouldRequestMoreApps() {
		NativeGame.record("shouldRequestMoreApps");
		return true;
	}

	@Implementation
	protected static void didDismissMoreApps() {
		NativeGame.record("didDismissMoreApps");
	}

	@Implementation
	protected static void didCloseMoreApps() {
		NativeGame.record("didCloseMoreApps");
	}

	@Implementation
	protected static void didClickMoreApps() {
		NativeGame.record("didClickMoreApps");
	}

	@Implementation
	protected static void didFailToLoadMoreApps() {
		NativeGame.record("didFailToLoadMoreApps");
	}

	@Implementation
	protected static boolean shouldDisplayLoadingViewForMoreApps() {
		NativeGame.record("shouldDisplayLoadingViewForMoreApps");
		return true;
	}
}
