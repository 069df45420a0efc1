/* Stand-in for the Chartboost SDK's Chartboost: one shared network with blank interstitials and a
 * blank More Apps page, and no network access. Sessions are counted in the app's preferences, so
 * the first session is the first since install. Each load asks the delegate first and succeeds at
 * once unless it refuses; a show loads what is not cached, then asks the delegate. A shown ad stays
 * on screen until the back button or the next turn of the main looper closes it. */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static final String DEFAULT_LOCATION = "Default";
	private static Chartboost shared;

	private Activity activity;
	private ChartboostDelegate delegate;
	private Handler handler;
	private int session;
	private final Set<String> cachedInterstitials = new HashSet<String>();
	private boolean moreAppsCached;
	/** Closes the ad on screen; null while none is shown. */
	private Runnable showing;

	public static synchronized Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	/** Binds to the activity and delegate, with nothing cached or shown yet. */
	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
		handler = new Handler(activity.getMainLooper());
		session = 0;
		cachedInterstitials.clear();
		moreAppsCached = false;
		showing = null;
	}

	/** Nothing to do: blank ads need no resources while the activity is on screen. */
	public void onStart(Activity activity) {
	}

	/** Nothing to do: blank ads hold no resources to release. */
	public void onStop(Activity activity) {
	}

	/** The ad on screen goes with the activity, without telling the delegate. */
	public void onDestroy(Activity activity) {
		if (activity == this.activity) {
			handler.removeCallbacksAndMessages(null);
			showing = null;
		}
	}

	public void startSession() {
		SharedPreferences preferences = activity.getSharedPreferences("chartboost", Context.MODE_PRIVATE);
		session = preferences.getInt("sessions", 0) + 1;
		preferences.edit().putInt("sessions", session).apply();
	}

	/** True when an ad was on screen: the back press closes it. */
	public boolean onBackPressed() {
		return closeShowing();
	}

	private boolean closeShowing() {
		Runnable close = showing;
		showing = null;
		if (close == null) {
			return false;
		}
		close.run();
		return true;
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location) {
		if ((session <= 1 && !delegate.shouldRequestInterstitialsInFirstSession())
				|| !delegate.shouldRequestInterstitial(location)) {
			delegate.didFailToLoadInterstitial(location);
			return;
		}
		cachedInterstitials.add(location);
		delegate.didCacheInterstitial(location);
	}

	public void showInterstitial() {
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(final String location) {
		if (!cachedInterstitials.contains(location)) {
			cacheInterstitial(location);
		}
		if (showing != null || !cachedInterstitials.contains(location)
				|| !delegate.shouldDisplayInterstitial(location)) {
			return;
		}
		cachedInterstitials.remove(location);
		delegate.didShowInterstitial(location);
		show(new Runnable() {
			@Override
			public void run() {
				delegate.didDismissInterstitial(location);
				delegate.didCloseInterstitial(location);
			}
		});
	}

	public void cacheMoreApps() {
		if (!delegate.shouldRequestMoreApps()) {
			delegate.didFailToLoadMoreApps();
			return;
		}
		moreAppsCached = true;
		delegate.didCacheMoreApps();
	}

	public void showMoreApps() {
		if (!moreAppsCached) {
			cacheMoreApps();
		}
		if (showing != null || !moreAppsCached || !delegate.shouldDisplayMoreApps()) {
			return;
		}
		moreAppsCached = false;
		delegate.didShowMoreApps();
		show(new Runnable() {
			@Override
			public void run() {
				delegate.didDismissMoreApps();
				delegate.didCloseMoreApps();
			}
		});
	}

	/** Puts an ad on screen; the user closes it on the next turn of the main looper. */
	private void show(final Runnable close) {
		showing = close;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (showing == close) {
					closeShowing();
				}
			}
		});
	}
}
