/* Stand-in for the Chartboost SDK's ChartboostDelegate: what Chartboost asks and tells the app. By
 * default every request and display is allowed and every event is ignored. */
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	public boolean shouldDisplayInterstitial(String location) {
		return true;
	}

	public void didCacheInterstitial(String location) {
	}

	public void didFailToLoadInterstitial(String location) {
	}

	public void didShowInterstitial(String location) {
	}

	public void didDismissInterstitial(String location) {
	}

	public void didCloseInterstitial(String location) {
	}

	public void didClickInterstitial(String location) {
	}

	public boolean shouldRequestMoreApps() {
		return true;
	}

	public boolean shouldDisplayMoreApps() {
		return true;
	}

	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}

	public void didCacheMoreApps() {
	}

	public void didFailToLoadMoreApps() {
	}

	public void didShowMoreApps() {
	}

	public void didDismissMoreApps() {
	}

	public void didCloseMoreApps() {
	}

	public void didClickMoreApps() {
	}

	public void didFailToLoadUrl(String url) {
	}
}
