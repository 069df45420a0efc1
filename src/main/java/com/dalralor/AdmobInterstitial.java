/*
 * Keeps one AdMob interstitial ready for the game and shows it on request. onCreate must run
 * first: it stores the activity weakly, builds the ad, attaches the listener and starts the first
 * load. The listener keeps the loaded flag in step with the ad's state and drives each reload. A
 * deadline set by disableInterstitialForSeconds makes isInterstitialLoaded report false and
 * displayInterstitial skip showing until it passes.
 */
package com.dalralor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static bridge around one AdMob interstitial. It reloads a new ad after each close or failed load,
 * and the game can suppress ads for a stretch of time.
 */
public class AdmobInterstitial {

	private static final String TAG = "AdmobInterstitial";

	/**
	 * Null until onCreate runs, and every method that uses it checks for null first, so earlier
	 * calls do nothing or return false.
	 */
	private static InterstitialAd interstitial = null;

	/**
	 * Starts empty, so runOnUiThread drops its runnable until onCreate stores the activity.
	 */
	private static WeakReference<Activity> mainActivityWeakRef = new WeakReference<Activity>(null);

	private static AtomicBoolean loaded = new AtomicBoolean(false);

	/**
	 * Epoch milliseconds before which ads are suppressed; the initial 0 is already past, so ads
	 * start enabled.
	 */
	private static AtomicLong disableInterstitialUntil = new AtomicLong();
	
	public static void onCreate(Activity activity, String adUnitID, Bundle savedInstanceState) {
		mainActivityWeakRef = new WeakReference<Activity>(activity);

        // Create the interstitial.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitID);

        // Create ad listener.
        interstitial.setAdListener(new AdListener() {

        	public void onAdFailedToLoad(int errorCode)
        	{
        		Log.d(TAG, "Admob interstitial failed to load");
        		loaded.set(false);

        		// Try again a minute later, so one failed request does not leave the session
        		// without ads.
        		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        			@Override
        			public void run() {
        				AdmobInterstitial.loadAd();
        			}
        		}, 60 * 1000);
        	}

        	public void onAdLeftApplication()
        	{
        		Log.d(TAG, "Admob interstitial left application");
        		loaded.set(false);
        	}

        	public void onAdLoaded()
        	{
        		Log.d(TAG, "Admob interstitial loaded");
        		loaded.set(true);
        	}

        	public void onAdOpened()
        	{
        		Log.d(TAG, "Admob interstitial opened");
        		// Cleared on open so the ad now on screen is no longer reported as ready; the next
        		// load starts in onAdClosed.
        		loaded.set(false);
        	}

        	public void onAdClosed()
        	{
        		Log.d(TAG, "Admob interstitial closed");
        		loaded.set(false);

        		// Prepare the next interstitial.
        		AdmobInterstitial.loadAd();
        	}

        });

        AdmobInterstitial.loadAd();
	}

	public static void disableInterstitialForSeconds(int seconds)
	{
		long currentTime = System.currentTimeMillis();
		// The 1000L makes the product a long, so 3,000,000 seconds gives 3,000,000,000 ms without
		// int overflow. With seconds = 30 at now = 1,000,000 ms, ads stay off until 1,030,000 ms.
		long disableUntilTime = currentTime + seconds * 1000L;

		disableInterstitialUntil.set(disableUntilTime);
	}

	private static boolean isAdMobInterstitialEnabledByGame() {
		long disableUntilTime = disableInterstitialUntil.get();
		return disableUntilTime < System.currentTimeMillis();
    }

	public static boolean isInterstitialLoaded()
	{
		return isAdMobInterstitialEnabledByGame() ? interstitial != null && loaded.get() : false;
	}

	public static void displayInterstitial() {
		if (isAdMobInterstitialEnabledByGame() && interstitial != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Checks the SDK's own state on the UI thread rather than the loaded flag, so
					// the show is skipped if the ad stopped being ready after the call was posted.
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				}
			});
		}
    }

	private static void loadAd() {
		if (interstitial == null)
			return;

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

	private static Activity getActivity() {
		return AdmobInterstitial.mainActivityWeakRef.get();
	}

	private static void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
	
}
