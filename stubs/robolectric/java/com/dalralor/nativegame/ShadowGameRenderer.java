package com.dalralor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library's side of GameRenderer: frames and touches are logged.
 */
@Implements(className = "com.dalralor.GameRenderer")
public class ShadowGameRenderer {
	@Implementation
	protected void surfaceCreated() {
		NativeGame.record("surfaceCreated");
	}

	@Implementation
	protected void surfaceChanged() {
		NativeGame.record("surfaceChanged");
	}

	@Implementation
	protected void drawFrame() {
		NativeGame.record("drawFrame");
	}

	@Implementation
	protected void onTouch(int pointerID, int touchPhase, float x, float y, float previousX, float previousY) {
		NativeGame.record("onTouch", pointerID, touchPhase, x, y, previousX, previousY);
	}
}
