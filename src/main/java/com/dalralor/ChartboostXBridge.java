/*
 * Connects the Chartboost SDK to native game code through JNI. The activity's lifecycle calls are
 * passed to the SDK. Delegate callbacks that must return a boolean ask native code directly; the
 * other events are queued to the native side through MainActivity.runOnGLThread. Game calls post
 * their SDK work to the UI thread, and interstitial show and cache queries are gated by a time
 * window set from the game. onCreate must run first, since it sets the activity reference and the
 * SDK instance that the other methods read.
 */
package com.dalralor;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.dalralor.tapboutique.MainActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ChartboostXBridge
{
	private static final String TAG = "ChartboostX";

	/**
	 * Null until onCreate; later calls that read it depend on onCreate having run.
	 */
	private static WeakReference<Activity> s_activity;

	/**
	 * Shared SDK instance set in onCreate; the cache and show methods check it for null and log
	 * and return without it.
	 */
	private static Chartboost s_chartBoost;

	/**
	 * One flag for every location: set when any interstitial is cached, cleared when one is shown.
	 */
	static AtomicBoolean interstitialCached = new AtomicBoolean();

	/**
	 * Epoch milliseconds before which interstitials are treated as disabled; the initial 0 leaves
	 * them enabled.
	 */
	private static AtomicLong disableInterstitialUntil = new AtomicLong();

	private static ChartboostDelegate s_chartBoostDelegate = new ChartboostDelegate()
	{
		@Override
		public boolean shouldRequestInterstitialsInFirstSession()
		{
			// Do not request an interstitial in the first session.
			return false;
		}

		// Only the Java flag is updated here; native code is not told.
		@Override
		public void didCacheInterstitial(String location)
		{
			// An interstitial has been cached.
			interstitialCached.set( true );
		}

		// Posted to the GL thread so the native handler runs there; location is final so the
		// Runnable can capture it. The other queued events below follow the same pattern.
		@Override
		public void didFailToLoadInterstitial(final String location)
		{
			// An interstitial has failed to load.
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didFailToLoadInterstitial( location );
				}
			} );
		}

		@Override
		public void didDismissInterstitial(final String location)
		{
			// A user has dismissed an interstitial.
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didDismissInterstitial( location );
				}
			} );
		}

		@Override
		public void didCloseInterstitial(final String location)
		{
			// An interstitial has been closed.
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didCloseInterstitial( location );
				}
			} );
		}

		@Override
		public void didClickInterstitial(final String location)
		{
			// A user has clicked an interstitial.
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didClickInterstitial( location );
				}
			} );
		}

		// Cleared on show, so hasCachedInterstitial reports false until the SDK caches another
		// interstitial.
		@Override
		public void didShowInterstitial(String location)
		{
			// An interstitial has been displayed on the screen.
			interstitialCached.set( false );
		}

		// Answered on the spot instead of being queued, because the SDK needs the boolean as the
		// return value.
		@Override
		public boolean shouldRequestInterstitial(final String location)
		{
			// The native game decides whether an interstitial should be requested.
			return ChartboostXBridge.shouldRequestInterstitial( location );
		}

		@Override
		public boolean shouldDisplayInterstitial(final String location)
		{
			// The native game decides whether an interstitial should be displayed.
			return ChartboostXBridge.shouldDisplayInterstitial( location );
		}

		@Override
		public boolean shouldDisplayMoreApps()
		{
			return ChartboostXBridge.shouldDisplayMoreApps();
		}

		@Override
		public boolean shouldRequestMoreApps()
		{
			return ChartboostXBridge.shouldRequestMoreApps();
		}

		@Override
		public void didDismissMoreApps()
		{
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didDismissMoreApps();
				}
			} );
		}

		@Override
		public void didCloseMoreApps()
		{
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didCloseMoreApps();
				}
			} );
		}

		@Override
		public void didClickMoreApps()
		{
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didClickMoreApps();
				}
			} );
		}

		@Override
		public boolean shouldDisplayLoadingViewForMoreApps()
		{
			return ChartboostXBridge.shouldDisplayLoadingViewForMoreApps();
		}

		// Nothing is tracked for more-apps caching, so there is no more-apps counterpart to
		// interstitialCached.
		@Override
		public void didCacheMoreApps()
		{
		}

		@Override
		public void didFailToLoadMoreApps()
		{
			ChartboostXBridge.runOnGLThread( new Runnable()
			{
				public void run()
				{
					ChartboostXBridge.didFailToLoadMoreApps();
				}
			} );
		}

		@Override
		public void didShowMoreApps()
		{
		}

		@Override
		public void didFailToLoadUrl(String url)
		{
		}
	};

	/**
	 * Requires MainActivity because runOnGLThread casts the stored activity to it; anything else
	 * throws IllegalArgumentException.
	 */
	public static void onCreate(Activity activity, String appId, String appSignature)
	{
		if ( ! (activity instanceof MainActivity) )
		{
			throw new IllegalArgumentException( "Activity must be MainActivity" );
		}

		s_activity = new WeakReference<Activity>( activity );
		s_chartBoost = Chartboost.sharedChartboost();
		s_chartBoost.onCreate( activity, appId, appSignature, s_chartBoostDelegate );
	}

	/**
	 * Order matters: the SDK gets onStart, then a session starts, then the default interstitial is
	 * cached. All three are skipped if the activity has been collected.
	 */
	public static void onStart()
	{
		Activity activity = s_activity.get();
		if ( activity != null )
		{
			s_chartBoost.onStart( activity );
			s_chartBoost.startSession();
			s_chartBoost.cacheInterstitial();
		}
	}

	public static void onStop()
	{
		Activity activity = s_activity.get();
		if ( activity != null )
		{
			s_chartBoost.onStop( activity );
		}
	}

	public static void onDestroy()
	{
		Activity activity = s_activity.get();
		if ( activity != null )
		{
			s_chartBoost.onDestroy( activity );
		}
	}

	/**
	 * Returns the SDK's answer about the back press, or false when the activity is gone.
	 */
	public static boolean onBackPressed()
	{
		Activity activity = s_activity.get();
		if ( activity != null )
		{
			return s_chartBoost.onBackPressed();
		}

		return false;
	}

	/**
	 * With seconds = 60 at now = 5,000 ms, disableUntilTime is 65,000 ms; 1000L keeps the product
	 * a long so large values do not overflow int.
	 */
	public static void disableInterstitialForSeconds(int seconds)
	{
		long currentTime = System.currentTimeMillis();
		long disableUntilTime = currentTime + seconds * 1000L;

		disableInterstitialUntil.set(disableUntilTime);
	}

	private static boolean isChartboostInterstitialEnabledByGame() {
		long disableUntilTime = disableInterstitialUntil.get();
		// Strict comparison: with seconds = 0 the window still covers the same millisecond, and
		// interstitials are enabled from the next one.
		return disableUntilTime < System.currentTimeMillis();
    }

	/**
	 * The cast holds because onCreate accepts only MainActivity; if the activity has been
	 * collected, the event is dropped.
	 */
	static void runOnGLThread(Runnable runnable)
	{
		Activity activity = s_activity.get();
		if ( activity != null )
		{
			MainActivity glActivity = (MainActivity)activity;
			glActivity.runOnGLThread( runnable );
		}
	}

	/**
	 * Implemented in the game's native library through JNI; the boolean ones decide whether the
	 * SDK requests or displays content.
	 */
	static native boolean shouldRequestInterstitial(String location);
	static native boolean shouldDisplayInterstitial(String location);
	private static native void didCacheInterstitial(String location);
	static native void didFailToLoadInterstitial(String location);
	static native void didDismissInterstitial(String location);
	static native void didCloseInterstitial(String location);
	static native void didClickInterstitial(String location);

	static native boolean shouldDisplayMoreApps();
	static native boolean shouldRequestMoreApps();
	static native void didDismissMoreApps();
	static native void didCloseMoreApps();
	static native void didClickMoreApps();
	static native void didFailToLoadMoreApps();
	static native boolean shouldDisplayLoadingViewForMoreApps();


	public static void cacheInterstitial()
	{
		Log.v(TAG, "cacheInterstitial() is called...");
		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		// The SDK call itself is posted to the UI thread; this method returns before caching
		// starts.
		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.cacheInterstitial();
				}
			});
	}

	public static void cacheInterstitial(final String location)
	{
		Log.v(TAG, "cacheInterstitial(\""+location+"\") is called...");
		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.cacheInterstitial(location);
				}
			});
	}

	/**
	 * The disable window is checked before the SDK instance, so a disabled call only logs.
	 * interstitialCached is not consulted; whether to display is decided through
	 * shouldDisplayInterstitial.
	 */
	public static void showInterstitial()
	{
		Log.v(TAG, "showInterstitial() is called...");
		if ( ! isChartboostInterstitialEnabledByGame() )
		{
			Log.w(TAG, "showInterstitial() is called, but chartboost is diabled by game");
			return;
		}

		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.showInterstitial();
				}
			});
	}

	public static void showInterstitial(final String location)
	{
		Log.v(TAG, "showInterstitial(\""+location+"\") is called...");
		if ( ! isChartboostInterstitialEnabledByGame() )
		{
			Log.w(TAG, "showInterstitial() is called, but chartboost is diabled by game");
			return;
		}

		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.showInterstitial(location);
				}
			});
	}

	public static boolean hasCachedInterstitial()
	{
		Log.v(TAG, "hasCachedInterstitial() is called...");
		if ( ! isChartboostInterstitialEnabledByGame() )
		{
			Log.w(TAG, "hasCachedInterstitial() is called, but chartboost is diabled by game");
			return false;
		}

		// Reports the flag maintained by the delegate's cache and show callbacks.
		return interstitialCached.get();
	}

	/**
	 * The location is not consulted; the result is the same single flag as the overload without a
	 * location.
	 */
	public static boolean hasCachedInterstitial(String location)
	{
		if ( ! isChartboostInterstitialEnabledByGame() )
		{
			Log.w(TAG, "hasCachedInterstitial() is called, but chartboost is diabled by game");
			return false;
		}

		return interstitialCached.get();
	}

	/**
	 * More-apps calls are not gated by the disable window; only the SDK instance is checked.
	 */
	public static void cacheMoreApps()
	{
		Log.v(TAG, "cacheMoreApps() is called...");
		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.cacheMoreApps();
				}
			});
	}

	public static void showMoreApps()
	{
		Log.v(TAG, "showMoreApps() is called...");
		if ( s_chartBoost == null )
		{
			Log.w(TAG, "Abort! cannot get shared Chartboost!");
			return;
		}

		s_activity.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					s_chartBoost.showMoreApps();
				}
			});
	}

}
