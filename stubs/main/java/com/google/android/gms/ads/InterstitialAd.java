/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: a network with blank ads and no network
 * access. A load succeeds at once, or fails while a test holds the network down; a shown ad opens,
 * then closes on the next turn of the main looper, as if the user closed it straight away. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAd {
	private final Handler handler;
	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private boolean loaded;
	private static boolean networkDown;

	public InterstitialAd(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/** Test data: while the network is down, every load fails with a network error. */
	public static void setNetworkDown(boolean down) {
		networkDown = down;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is told before loadAd returns, unlike the Google Mobile Ads SDK, which loads in
	 * the background and calls back later.
	 */
	public void loadAd(AdRequest request) {
		if (adUnitId == null) {
			throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
		}
		if (networkDown) {
			listener.onAdFailedToLoad(2); // the SDK's ERROR_CODE_NETWORK_ERROR
			return;
		}
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Shows a loaded ad once; without one it does nothing. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		listener.onAdOpened();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
