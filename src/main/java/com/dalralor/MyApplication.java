package com.dalralor;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context so that the static services called by the native game
 * can reach assets, files and system services.
 */
public class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per process, before any activity's onCreate runs.
		context = getApplicationContext();
	}

	/**
	 * Returns null when called before Application.onCreate has run.
	 */
	public static Context getStaticApplicationContext() {
		return context;
	}
}
