/*
 * Starts MainActivity under Robolectric and checks, through NativeGame's record of calls, what
 * reaches the engine and on which thread. This covers start-up paths and screen size, pause and
 * resume, rotation, touches, and the renderer's surface and frame calls. Each record ends in " on
 * " and a thread name, so the tests can tell main-thread calls from GLThread calls. setUp clears
 * the record before each test.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.dalralor.nativegame.NativeGame;
import com.dalralor.tapboutique.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		NativeGame.reset();
	}

	@Test
	public void startTellsTheEngineAndEveryPlugInHearsTheActivity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		List<String> calls = NativeGame.calls();
		assertTrue(calls.contains("setAPKResourcePath(" + activity.getPackageResourcePath() + ") on SDK 35 Main Thread"));
		assertTrue(calls.contains("setDocumentPath(" + activity.getFilesDir().getAbsolutePath() + ") on SDK 35 Main Thread"));
		assertTrue(calls.contains("onCreateFinished(" + activity.getResources().getDisplayMetrics().widthPixels + ", "
				+ activity.getResources().getDisplayMetrics().heightPixels + ") on SDK 35 Main Thread"));
		// Start-up also sets up the plug-ins: GIB has a helper, the Facebook app ID is readable,
		// and an interstitial is loaded.
		assertNotNull(GIB.mHelper);
		assertEquals("FACEBOOK_APP_ID", AndroidFacebookAPI.facebook_applicationID());
		assertTrue(AdmobInterstitial.isInterstitialLoaded());

		controller.pause();
		// Pause reaches the engine on GLThread rather than the main thread, so the test waits for
		// it.
		assertTrue(NativeGame.await("onActivityPause() on GLThread", 5000) != null);
		controller.resume();
		// Index 1, because the first setResumeFlag comes from the first start and the second from
		// this resume.
		assertEquals("setResumeFlag() on SDK 35 Main Thread", calls(NativeGame.calls(), "setResumeFlag").get(1));
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// Landscape is reported as 2, the value of Configuration.ORIENTATION_LANDSCAPE.
		assertTrue(NativeGame.calls().contains("onScreenRotation(2) on SDK 35 Main Thread"));
		controller.pause().stop().destroy();
		// Destroying the activity clears GIB's helper.
		assertNull(GIB.mHelper);
	}

	@Test
	public void touchesReachTheEngineOnTheGLThread() {
		View view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(128);
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 50));
		// A move to the same point as the last one gives no call, so only two moves of pointer 0
		// appear below.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 50));
		// Index 1 in the action's index bits marks pointer 1 going down at 100,200; its up at
		// 110,210 is reported with 100,200 as the previous point.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 50, 100, 200));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 50, 110, 210));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, 60));
		// Pointer 0 is up now: a second up and a move of it are unknown and reach nobody.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, 60));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 70, 80));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 6));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 6, 9, 9));
		// A cancel ends every pointer that is down.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 7, 8, 9, 9));
		// Touches reach the engine on GLThread, so the test waits for the last expected record,
		// pointer 1's cancel, before reading.
		assertNotNull(NativeGame.await("onTouch(1, 4", 5000));

		// Each record gives pointer, action, x, y, then previous x and y; here 1 is down, 2 move,
		// 3 up and 4 cancel, downs carry zeros as previous, and cancels carry zeros throughout.
		assertEquals(Arrays.asList(
				"onTouch(0, 1, 10.0, 20.0, 0.0, 0.0) on GLThread",
				"onTouch(0, 2, 30.0, 20.0, 10.0, 20.0) on GLThread",
				"onTouch(0, 2, 30.0, 50.0, 30.0, 20.0) on GLThread",
				"onTouch(1, 1, 100.0, 200.0, 0.0, 0.0) on GLThread",
				"onTouch(1, 3, 110.0, 210.0, 100.0, 200.0) on GLThread",
				"onTouch(0, 3, 40.0, 60.0, 30.0, 50.0) on GLThread",
				"onTouch(0, 1, 5.0, 6.0, 0.0, 0.0) on GLThread",
				"onTouch(1, 1, 9.0, 9.0, 0.0, 0.0) on GLThread",
				"onTouch(0, 4, 0.0, 0.0, 0.0, 0.0) on GLThread",
				"onTouch(1, 4, 0.0, 0.0, 0.0, 0.0) on GLThread"),
				calls(NativeGame.calls(), "onTouch"));
	}

	@Test
	public void rendererForwardsTheSurfaceAndDrawsAtMostOneFrameEvery33Ms() {
		GameRenderer renderer = new GameRenderer();
		renderer.onSurfaceCreated(null, null);
		// The renderer is driven directly with null GL arguments, as its methods only forward to
		// the engine in this test.
		renderer.onSurfaceChanged(null, 320, 470);
		Instant start = Instant.now();
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		// Two frames back to back take at least 33 ms, so the second one waited for its turn.
		assertTrue(Duration.between(start, Instant.now()).toMillis() >= 33);
		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged", "drawFrame", "drawFrame"),
				NativeGame.calls().stream().map(call -> call.substring(0, call.indexOf('('))).collect(Collectors.toList()));
	}

	/** The calls named name, each cut after its thread's name. */
	private static List<String> calls(List<String> calls, String name) {
		List<String> named = new ArrayList<String>();
		for (String call : calls) {
			if (call.startsWith(name + "(")) {
				// Strips the space and digits after "on GLThread", so records compare equal across
				// runs; main-thread records are kept as they are.
				named.add(call.replaceAll("(on GLThread) \\d+$", "$1"));
			}
		}
		return named;
	}

	/** An event whose pointers 0, 1, … stand at the given x, y pairs. */
	private static MotionEvent event(int action, float... xy) {
		// Pointer IDs equal their index, and an odd trailing value is dropped by the integer
		// division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device, edge flags, source and flags are all 0, and both
		// precisions are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
