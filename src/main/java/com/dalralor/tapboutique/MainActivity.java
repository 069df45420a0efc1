/*
 * Builds the GL view, gives the engine its APK path, document path and screen size, and then
 * starts the billing, ad and Facebook plug-ins with this app's settings. Every later lifecycle
 * step is passed on to the plug-ins that need it. The engine's own pause is queued onto the GL
 * thread through runOnGLThread. Activity results go to billing first, and only otherwise to the
 * Facebook plug-in.
 */
package com.dalralor.tapboutique;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.dalralor.AdmobInterstitial;
import com.dalralor.AndroidActivityWithGLThread;
import com.dalralor.AndroidFacebookAPI;
import com.dalralor.AndroidFacebookAudienceNetwork;
import com.dalralor.ChartboostXBridge;
import com.dalralor.EngineCore;
import com.dalralor.GIB;
import com.dalralor.TouchSurfaceView;

/**
 * The game's activity: shows the GL view, starts the engine and every plug-in, and tells them of
 * its life.
 */
public class MainActivity extends Activity implements AndroidActivityWithGLThread {
	// Plug-in settings. Placeholders: each is replaced with this app's own ID or key.
	static final String GOOGLE_PLAY_PUBLIC_KEY = "GOOGLE_PLAY_PUBLIC_KEY";
	static final String ADMOB_AD_UNIT_ID = "ADMOB_AD_UNIT_ID";
	static final String CHARTBOOST_APP_ID = "CHARTBOOST_APP_ID";
	static final String CHARTBOOST_APP_SIGNATURE = "CHARTBOOST_APP_SIGNATURE";
	static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";
	static final String FACEBOOK_PLACEMENT_ID = "FACEBOOK_PLACEMENT_ID";

	/**
	 * Set in onCreate; runOnGLThread queues onto this view, so it must be set before any plug-in
	 * posts work.
	 */
	private TouchSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLView = new TouchSurfaceView(this);
		setContentView(mGLView);

		// Engine paths and screen size are set before any plug-in starts.
		EngineCore.setAPKResourcePath(getPackageResourcePath());
		EngineCore.setDocumentPath(getFilesDir().getAbsolutePath());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		EngineCore.onCreateFinished(metrics.widthPixels, metrics.heightPixels);

		GIB.onCreate(this, false, GOOGLE_PLAY_PUBLIC_KEY);
		AdmobInterstitial.onCreate(this, ADMOB_AD_UNIT_ID, savedInstanceState);
		ChartboostXBridge.onCreate(this, CHARTBOOST_APP_ID, CHARTBOOST_APP_SIGNATURE);
		AndroidFacebookAPI.onCreate(FACEBOOK_APP_ID, this, savedInstanceState);
		AndroidFacebookAudienceNetwork.onCreate(this, FACEBOOK_PLACEMENT_ID);
	}

	@Override
	public void runOnGLThread(Runnable runnable) {
		// Queued events run on the view's GL rendering thread.
		mGLView.queueEvent(runnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ChartboostXBridge.onStart();
	}

	@Override
	protected void onResume() {
		// Waits until a pending Facebook login has seen the pause through.
		AndroidFacebookAPI.onResumeBeforeSuperOnResume();
		super.onResume();
		AndroidFacebookAPI.onResume();
		// The resume flag is set after every Facebook resume step has run.
		EngineCore.setResumeFlag();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidFacebookAPI.onPause();
		// The engine pauses on the GL thread. onPauseCompleted runs after it in the same queued
		// task, which lets the Facebook resume wait end.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				EngineCore.onActivityPause();
				AndroidFacebookAPI.onPauseCompleted();
			}
		});
	}

	@Override
	protected void onStop() {
		ChartboostXBridge.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Plug-ins are shut down before super.onDestroy.
		GIB.onDestroy();
		ChartboostXBridge.onDestroy();
		AndroidFacebookAPI.onDestroy();
		AndroidFacebookAudienceNetwork.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AndroidFacebookAPI.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing handles its own request code. Only results it does not take reach the default
		// handling and Facebook.
		if (!GIB.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			AndroidFacebookAPI.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to Chartboost first; the activity handles it only when Chartboost does not.
		if (!ChartboostXBridge.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The engine is told the new orientation constant after the configuration change.
		EngineCore.onScreenRotation(newConfig.orientation);
	}
}
