/* Stand-in for the Audience Network SDK's InterstitialAd: a network with blank ads and no network
 * access. A load for a placement succeeds at once (one without a placement ID fails, and every one
 * fails while a test holds the network down); a shown ad is displayed, then dismissed on the next
 * turn of the main looper, as if the user closed it straight away. A destroyed ad tells its
 * listener nothing more. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
	private final Handler handler;
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;
	private static boolean networkDown;

	public InterstitialAd(Context context, String placementId) {
		handler = new Handler(context.getMainLooper());
		this.placementId = placementId;
	}

	/** Test data: while the network is down, every load fails with a network error. */
	public static void setNetworkDown(boolean down) {
		networkDown = down;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is told before loadAd returns, unlike the Audience Network SDK, which loads
	 * over the network and answers later.
	 */
	public void loadAd() {
		if (TextUtils.isEmpty(placementId)) {
			listener.onError(this, new AdError("No placement ID"));
			return;
		}
		if (networkDown) {
			listener.onError(this, new AdError("Network Error"));
			return;
		}
		loaded = true;
		listener.onAdLoaded(this);
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	/** Shows a loaded ad once; without one it does nothing. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		listener.onInterstitialDisplayed(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInterstitialDismissed(InterstitialAd.this);
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		loaded = false;
	}
}
