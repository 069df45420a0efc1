package com.dalralor.phone;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.dalralor.nativegame.NativeGame;
import com.dalralor.tapboutique.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone. Robolectric is the Android host here, and it starts only through its
 * JUnit runner, so main runs Start: it installs the billing stand-in as a phone with Play Store
 * has it, starts MainActivity, delivers each tap given as an "x,y" argument as a down and an up
 * touch, pauses and resumes once, destroys the activity and prints the engine's log.
 */
public class Phone {
	public static void main(String[] args) {
		// Robolectric loads Start in its own class loader, so the taps travel as a property.
		System.setProperty("phone.taps", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("Phone: " + failure.getTrace());
		}
		// The GL thread never ends by itself.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void run() {
			BillingStore.install().listProduct("coins", "$0.99");
			NativeGame.productIDs = new String[] {"coins"};

			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			NativeGame.await("setSU", 5000);
			View view = controller.get().findViewById(128);
			for (String tap : System.getProperty("phone.taps").split(" ")) {
				if (tap.isEmpty()) {
					continue;
				}
				String[] xy = tap.split(",");
				float x = Float.parseFloat(xy[0]);
				float y = Float.parseFloat(xy[1]);
				long now = SystemClock.uptimeMillis();
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				// The up carries the same event time as the down here, while on a real phone a
				// lifted finger's up comes later than its down.
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
				NativeGame.await("onTouch(0, 3, " + x + ", " + y, 5000);
			}
			controller.pause();
			NativeGame.await("onActivityPause", 5000);
			controller.resume().pause().stop().destroy();

			System.out.println("Phone: the engine's log");
			for (String call : NativeGame.calls()) {
				System.out.println("  " + call);
			}
		}
	}
}
