/*
 * Turns Android MotionEvents into per-pointer touch events for the GameRenderer it creates and
 * installs. Each event becomes a TouchEventRunnable passed to queueEvent, with phase 1 for down, 2
 * for move, 3 for up and 4 for cancel. touchDataMap keeps the last reported position of each
 * pointer that is down. A down creates the entry, a large enough move updates it, and an up or
 * cancel removes it. Up, move and cancel events for a pointer with no entry are logged and
 * dropped.
 */
package com.dalralor;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class TouchSurfaceView extends CustomGLSurfaceView {
	
	private GameRenderer		mRenderer;
	private static class TouchData{
		public float previousX;
		public float previousY;
	}
	/**
	 * Keyed by pointer ID rather than index, because an ID stays the same while its pointer is
	 * down, whereas indices shift as other pointers lift.
	 */
	private Map<Integer, TouchData> touchDataMap;
	
	public TouchSurfaceView(Context context) {
		super(context);
		touchDataMap = new HashMap<Integer, TouchData>();
		mRenderer = new GameRenderer();
		setRenderer(mRenderer);
		setId(128);
	}
	
	public boolean onTrackballEvent(MotionEvent e) {
		// TODO: Should we capture this?
		return true;
	}
	
	/**
	 * Copies the event values when it is created, so the queued call sees them as they were at
	 * event time.
	 */
	public static class TouchEventRunnable implements Runnable {

		private GameRenderer renderer;
		private int pointerID;
		private int touchPhase;
		private float x;
		private float y;
		private float previousX;
		private float previousY;

		TouchEventRunnable( GameRenderer renderer, int pointerID,
				int touchPhase, float x, float y, float previousX,
				float previousY ) {
			this.renderer = renderer;
			this.pointerID = pointerID;
			this.touchPhase = touchPhase;
			this.x = x;
			this.y = y;
			this.previousX = previousX;
			this.previousY = previousY;
		}

		public void run() {
			if( renderer != null )
				renderer.onTouchImpl( pointerID, touchPhase, x, y,
						previousX, previousY );
		}

	}
	
	@Override 
	public boolean onTouchEvent(final MotionEvent ev) {
		// -1 means there is nothing for the common block at the end to queue.
		int pointerID = -1;
		int touchPhase = -1;
		float previousX = 0.0f;
		float previousY = 0.0f;
		float x = 0.0f;
		float y = 0.0f;
		
		// get the action from the event object
		int action = ev.getAction();
		// Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever pointer caused them.
		int maskedAction = action & MotionEvent.ACTION_MASK;
		
		switch (maskedAction)
		{
			
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			final int pointerIndex;
			// A first touch is always at index 0. Otherwise the index comes from the shifted bits;
			// for example, a second finger landing gives index 1.
			if( maskedAction == MotionEvent.ACTION_DOWN )
				pointerIndex = 0;
			else
				pointerIndex = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			
			pointerID = ev.getPointerId(pointerIndex);
			touchPhase = 1;
			// A down reports no previous position, and the stored position becomes the "previous"
			// value for the first move.
			previousX = 0.0f;
			previousY = 0.0f;
			x = ev.getX(pointerIndex);
			y = ev.getY(pointerIndex);
			
			// Save touch data for future
			TouchData data = new TouchData();
			data.previousX = ev.getX(pointerIndex);
			data.previousY = ev.getY(pointerIndex);
			touchDataMap.put( pointerID, data );
			
			break;
		}
		
		case MotionEvent.ACTION_UP:
		{
			// ACTION_UP ends the last remaining pointer, which sits at index 0. That is why getX()
			// and getY() without an index are used below.
			int pID = ev.getPointerId(0);
			if( touchDataMap.containsKey(pID) ) {
				pointerID = pID;
				touchPhase = 3;
				TouchData data = touchDataMap.get(pID);
				previousX = data.previousX;
				previousY = data.previousY;
				x = ev.getX();
				y = ev.getY();
				
				touchDataMap.remove(pointerID);
			} else {
				Log.e("TAP", "ACTION_UP pointerID does not exists in Map");
			}
			break;
		}
		
		case MotionEvent.ACTION_POINTER_UP:
		{
			final int pointerIndex = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pID = ev.getPointerId(pointerIndex);
			if( touchDataMap.containsKey(pID) ) {
				pointerID = pID;
				touchPhase = 3;
				TouchData data = touchDataMap.get(pID);
				previousX = data.previousX;
				previousY = data.previousY;
				x = ev.getX(pointerIndex);
				y = ev.getY(pointerIndex);
				
				touchDataMap.remove(pointerID);
			} else {
				Log.e("TAP", "ACTION_POINTER_UP pointerID does not exists in Map");
			}
			break;
		}
		
		case MotionEvent.ACTION_MOVE:
			for (int i=0; i<ev.getPointerCount(); i++)
			{
				pointerID = ev.getPointerId(i);
				if( touchDataMap.containsKey(pointerID) ) {
					touchPhase = 2;
					TouchData data = touchDataMap.get(pointerID);
					previousX = data.previousX;
					previousY = data.previousY;
					x = ev.getX(i);
					y = ev.getY(i);
					
					float diffX = Math.abs(previousX - x);
					float diffY = Math.abs(previousY - y);
					
					// Only trigger the event if it is sufficiently changed
					if( diffX > 0.01f || diffY > 0.01f ) {
						data.previousX = ev.getX(i);
						data.previousY = ev.getY(i);
						// Actual event
						Runnable runEvent = new TouchEventRunnable( mRenderer,
								pointerID, touchPhase, x, y, previousX,
								previousY );
						queueEvent(runEvent);
					}

				} else {
					Log.e("TAP", "ACTION_MOVE pointerID does not exists in Map");
				}
			}
			// move events are already queued above
			pointerID = -1;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			for (int i=0; i<ev.getPointerCount(); i++)
			{
				int pID = ev.getPointerId(i);
				if( touchDataMap.containsKey(pID) ) {
					touchDataMap.remove(pID);
					// x, y and the previous values are never set in this case, so each cancel
					// carries zeros.
					queueEvent(new TouchEventRunnable( mRenderer, pID, 4, x, y, previousX, previousY ));
				} else {
					Log.e("TAP", "ACTION_CANCEL pointerID does not exists in Map");
				}
			}
			// cancel events are already queued above
			break;
	
		default:
			Log.e("Tap", "Unknown event: " + action);
			break;
		}
		
		if( pointerID != -1 ) {
			if (touchPhase == -1)
				throw new IllegalArgumentException( "touchPhase is not set" );
			Runnable runEvent = new TouchEventRunnable( mRenderer, pointerID,
					touchPhase, x, y, previousX, previousY );
			queueEvent(runEvent);
		}
		
		// Returning true consumes the gesture, so the view keeps receiving its later move and up
		// events.
		return true;
	}
}
