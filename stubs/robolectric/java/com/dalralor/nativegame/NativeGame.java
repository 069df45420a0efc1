package com.dalralor.nativegame;

import android.os.Looper;
import android.util.Log;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game library (C++, not in this repository): what it is told and what it
 * answers. The shadows beside this class implement the app's native methods through it. Every call
 * is logged as one line, "name(arguments) on thread", and kept for tests and the start launcher.
 */
public class NativeGame {
	private static final List<String> calls = new ArrayList<String>();

	/** What the game answers to getProductIDs: set by the host or a test. */
	public static volatile String[] productIDs = {};
	/** What the game answers to getOneTimePurchaseProductIDs: set by the host or a test. */
	public static volatile String[] oneTimePurchaseProductIDs = {};
	static volatile boolean skipPauseResumeBackgroundCode = false;

	static void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			line.append(i == 0 ? "" : ", ").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
		}
		line.append(") on ").append(Thread.currentThread().getName());
		Log.i("NativeGame", line.toString());
		synchronized (calls) {
			calls.add(line.toString());
		}
	}

	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
		productIDs = new String[0];
		oneTimePurchaseProductIDs = new String[0];
		skipPauseResumeBackgroundCode = false;
	}

	/**
	 * Runs the main looper until a call starting with prefix has come, and returns its line, or
	 * null after timeoutMillis. Call it on the main thread.
	 */
	public static String await(String prefix, long timeoutMillis) {
		// Counts its own sleeps: Robolectric's clock stands still for code in com.dalralor.
		for (long waited = 0; waited <= timeoutMillis; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : calls()) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
