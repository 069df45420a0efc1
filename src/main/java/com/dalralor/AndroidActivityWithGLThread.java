package com.dalralor;

/**
 * An activity that can run code on the thread that owns the game's GL state.
 */
public interface AndroidActivityWithGLThread {
	/**
	 * Callers hand over work that touches GL state; it runs on that thread.
	 */
	void runOnGLThread(Runnable runnable);
}
