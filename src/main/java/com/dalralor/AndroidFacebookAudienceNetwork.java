/*
 * Keeps one Facebook Audience Network interstitial loading for the activity given to onCreate.
 * Each loadAd destroys the current ad object, clears adCached and builds and loads a fresh one
 * with the single shared listener. The listener sets adCached when a load finishes, starts a new
 * load after each dismissal, and retries a failed load after 60,000 ms. onCreate must run before
 * any load because loadAd reads the stored activity and placement.
 */
package com.dalralor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static bridge for one Facebook Audience Network interstitial. It rebuilds the ad object on every
 * load and reloads after each dismissal or failed load.
 */
public class AndroidFacebookAudienceNetwork {
    private static final String TAG  = "AndroidFacebokAudienceNetworkBridge";

    /**
     * Null until onCreate, and both loadAd and runOnUIThread read it.
     */
    private static WeakReference<Activity> s_activity;
    private static String s_placementID;
    /**
     * False from the start of each loadAd until onAdLoaded fires for the new object.
     */
    private static AtomicBoolean adCached = new AtomicBoolean();

    private static InterstitialAd interstitialAd;
    private static InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Interstitial ad displayed callback
            Log.e(TAG, "Interstitial Displayed");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Interstitial dismissed callback
            Log.e(TAG, "Interstitial Dismissed");

            // Cache the next interstitial
            loadAd();
        }

        // adCached stays false, and a minute later the ad loads again unless it was destroyed or
        // replaced meanwhile.
        @Override
        public void onError(final Ad ad, AdError adError) {
            // Ad error callback
            Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());

            // Posted to the main looper, so the retry check and loadAd run on the main thread
            // whatever thread reported the error.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd == ad) {
                        loadAd();
                    }
                }
            }, 60 * 1000);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Interstitial ad is loaded and ready to be displayed
            Log.e(TAG, "Ad loaded. Click show to present!");
            adCached.set(true);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Log.e(TAG, "Ad Clicked");
        }
    };

    /**
     * Throws IllegalArgumentException for any activity that is not an AndroidActivityWithGLThread.
     * Activity and placement are stored before loadAd because it reads both.
     */
    public static void onCreate(Activity activity, String placementID) {
        if( ! (activity instanceof AndroidActivityWithGLThread) )
        {
            throw new IllegalArgumentException("Must inherit from AndroidActivityWithGLThead");
        }

        s_activity = new WeakReference<Activity>( activity );
        s_placementID = placementID;

        loadAd();
    }
    
    /**
     * Nulling the field makes a pending error retry find a different object and skip its reload,
     * and makes displayInterstitial show nothing.
     */
    public static void onDestroy() {
    	if (interstitialAd != null) {
    		interstitialAd.destroy();
            interstitialAd = null;
    	}
    }

    private static boolean isInterstitialLoaded() {
    	return adCached.get();
    }

    private static void displayInterstitial() {
        runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    // Uses the SDK's isAdLoaded on the UI thread instead of adCached.
                    if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    }
                }
            });
    }

    private static void loadAd() {
        // The old object is destroyed before its replacement is created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        Log.e(TAG, "=======> Loading Facebook Audience Ad");

        // Reset the cached flag.
        adCached.set(false);

        Activity activity = getActivity();
        interstitialAd = new InterstitialAd(activity, s_placementID);
        interstitialAd.setAdListener(adListener);

        interstitialAd.loadAd();
    }

    private static Activity getActivity() {
    	return s_activity.get();
    }

    private static void runOnUIThread( Runnable runnable )
    {
        Activity activity = s_activity.get();
        // If the activity has been collected, the runnable is dropped.
        if( activity == null ) return;

        activity.runOnUiThread(runnable);
    }
}
