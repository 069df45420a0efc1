/*
 * Forwards the custom GL surface's renderer callbacks to native surface, frame and touch methods.
 * onDrawFrame drops frames while the native surface setup is still running, and otherwise paces
 * drawing to about one frame every 33 ms.
 */
package com.dalralor;

import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements CustomGLSurfaceView.Renderer {
	native void surfaceCreated();
	native void surfaceChanged();
	native void drawFrame();
	native void onTouch(int pointerID, int touchPhase, float x, float y, float previousX, float previousY);
	
	private boolean surfaceCreatedBusy = false; /// indicates surfaceCreated()  is running
	private long startTime = System.currentTimeMillis();
	
	public GameRenderer() {
		super();
	}
	
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	surfaceCreatedBusy = true;
    	Log.e("com.dalralor", "surfaceCreated start");
    	surfaceCreated();
    	surfaceCreatedBusy = false;
    	Log.e("com.dalralor", "surfaceCreated end");
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	surfaceChanged();
    }

    public void onDrawFrame(GL10 gl) {
    	// skip the frame while surfaceCreated() is running
    	if (surfaceCreatedBusy)
    	{
    		Log.e("com.sanpoy", "skip onDrawFrame as surfaceCreated() has not finished yet");
    	}
    	else
    	{
	    	// limit to roughly one frame every 33 ms
	    	long endTime = System.currentTimeMillis();
	    	// dt runs from the timestamp taken before the previous drawFrame, so it includes that
	    	// frame's drawing time. For example, dt = 20 sleeps 13 ms, and dt of 33 or more draws
	    	// at once.
	    	long dt = endTime - startTime;
	    	if(dt < 33) {
	    		try
	    		{
	    			Thread.sleep(33-dt);
	    		} catch (InterruptedException e) {}
	    	}
	    	// Taken after the sleep, so the next frame's wait is measured from here.
	    	startTime = System.currentTimeMillis();
	    	
	        drawFrame();
    	}
    }
    
    public void onTouchImpl(int pointerID, int touchPhase, float x, float y, float previousX, float previousY)
    {
    	onTouch(pointerID, touchPhase, x, y, previousX, previousY);
    }
}
