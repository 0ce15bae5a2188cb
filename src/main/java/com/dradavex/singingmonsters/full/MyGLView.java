/*
 * Hosts an OpenGL ES 2.0 renderer and forwards lifecycle calls, touches and accelerometer readings
 * to it through queueEvent, so MyRenderer handles them on the GL thread. Touch handling maps
 * Android pointer ids to up to ten stable slots kept in oldIds between events, so each finger
 * keeps one slot index while it is down. Every handled touch event sends a full per-slot x/y
 * snapshot, with -1 for empty slots. It also sends the individual action when it belongs to the
 * primary touch, which is set by a single-finger down and cleared when that finger lifts.
 */
package com.dradavex.singingmonsters.full;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

class MyGLView extends GLSurfaceView implements SensorEventListener
{
	private final String APP_TAG 					= "libmonsters";
	private	final int MAX_POINT_CNT					= 10;
	private final MyRenderer mRenderer;
	/**
	 * Android id of the touch whose actions go to handleTouchEvent; -1 means none.
	 */
	private int mPrimaryTouchID						= 0;
	/**
	 * Slot i holds the Android pointer id assigned to it, or -1 when free; replaced by a new array
	 * on each handled event.
	 */
	private int[] oldIds 							= new int[MAX_POINT_CNT];
	 
    public MyGLView(Context context) 
    {
        super(context);
        
        // Initialize virtual ids
        Arrays.fill(oldIds, -1);
        
        Log.d(APP_TAG, "GLView Created ...");
        
        // Create an OpenGL ES 2.0 context.
        setKeepScreenOn(true);
        setEGLContextClientVersion(2);
        
        // Preserve the EGL context on pause when the platform supports it
        boolean preserveEglContextOnPause = MyLib.hasMethod(GLSurfaceView.class, "setPreserveEGLContextOnPause", boolean.class);
        if (preserveEglContextOnPause)
        	setPreserveEGLContextOnPause(true);

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new MyRenderer(context, this);
        setRenderer(mRenderer);
    }
    
	@Override
	public void onPause()
	{
		Log.d(APP_TAG, "MyGLView::onPause()");
		// The renderer call is queued to run on the GL thread, not on the calling thread.
		queueEvent(new Runnable() { public void run() { mRenderer.onPause(); }});
		super.onPause();
	}

    @Override
    public void onResume() 
    {
    	Log.d(APP_TAG, "MyGLView::onResume()");
    	queueEvent(new Runnable() { public void run() { mRenderer.onResume(); }});
    	super.onResume();
    }
    
    /**
     * Not a framework override, so the owner must call it; the 200 ms sleep gives the render
     * thread time but does not wait for it to finish.
     */
    public void onDestroy()
    {
    	Log.d(APP_TAG, "MyGLView::onDestroy()");
    	queueEvent(new Runnable() { public void run() { mRenderer.onDestroy(); }});
    	// Give the render thread time to process the destroy event
    	try {
    		Thread.sleep(200);
    	} catch (InterruptedException e) {
    		
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) 
    {
    	boolean handled = false;
    	final int action = e.getAction() & MotionEvent.ACTION_MASK;
    	final int pointerCnt = e.getPointerCount();
    	// New arrays each event because the queued task reads them later on the GL thread; reusing
    	// them would let the next event overwrite values before they are read.
    	final float[] x = new float[MAX_POINT_CNT];
    	final float[] y = new float[MAX_POINT_CNT];
    	Arrays.fill(x, -1);
    	Arrays.fill(y, -1);
    	// Index of the pointer this action is about, taken from the action's upper bits; 0 for
    	// single-pointer actions.
    	final int idx = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    	final int id = e.getPointerId(idx);
    	final float idx_x = e.getX(idx);
    	final float idx_y = e.getY(idx);

    	// More than ten pointers bypasses slot mapping and uses default handling.
    	if (pointerCnt <= MAX_POINT_CNT) 
    	{
    		// Map the android assigned ids to new virtual ids that stay assigned to touches
    		final int[] newIds = new int[MAX_POINT_CNT];	
    		int[] androidIds = new int[pointerCnt];
    		for (int i = 0; i < androidIds.length; i++)
    			androidIds[i] = e.getPointerId(i);
    	    // For example, oldIds [5,-1,…] with current ids 5 and 7 gives newIds [5,7,-1,…].
    	    mapIds(newIds, oldIds, androidIds);
    	    // Build up the touch state array
	    	for (int i = 0; i < pointerCnt; i++)
	    	{
	    		// Exclude this touch if it was ended
	    		if (!(i == idx && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)))
	    		{
		    		final int touchIdx = findId(newIds, e.getPointerId(i));
		    		if (touchIdx != -1)
		    		{
			    		x[touchIdx] = e.getX(i);
			    		y[touchIdx] = e.getY(i);
		    		}
	    		}	    			
	    	}
	    	// A lifted pointer's id stays in its slot until the next event, which no longer lists
	    	// it and frees the slot.
	    	oldIds = newIds;
	    	
	    	switch (action) 
	    	{	
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		// A single touch becomes the primary touch
	    		if (pointerCnt == 1)
	    			mPrimaryTouchID = id;
	    		// fall through
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_MOVE:
	    	case MotionEvent.ACTION_POINTER_UP:
	    	{
	    		// Only the primary touch's action is passed on individually.
	    		if (mPrimaryTouchID == id)
	    		{
		    		queueEvent(new Runnable() { 
		    			public void run() { mRenderer.handleTouchEvent(action, idx_x, idx_y); }});
	    		}
	    		queueEvent(new Runnable() { 
	    			public void run() { mRenderer.handleTouchStateEvent(x, y); }});
	    		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
		    	{
	    			// Clearing to -1 means no touch is primary until another single-finger down.
	    			if (mPrimaryTouchID == id)
	    				mPrimaryTouchID = -1;
		    	}
	    		break;
	    	}
	    	}
	    	
	    	handled = true;
    	}
    	else
    	{
    		// Too many pointers, fall back to the default handling
    		handled = super.onTouchEvent(e);
    	}
    	
    	return handled;
    }

	/**
	 * Returns the first matching index or -1, so searching for -1 finds the first free slot.
	 */
	private int findId(int[] ids, int id) 
	{
		for (int i = 0; i < ids.length; i++) 
			if (ids[i] == id) 
				return i; 
		return -1;
	}

	private int findFreeId(int[] ids) 
	{
		return findId(ids, -1);
	}
	
	/**
	 * Returns how many slots differ between old and new mappings.
	 */
	private int mapIds(int[] newIds, int[] oldIds, int[] currIds) 
	{
		// Reset all virtual ids to empty
		Arrays.fill(newIds, -1);
		
		// To map, first assign old ids to their new virtual ids
		for (int i = 0; i < currIds.length; i++) 
		{
			int curVirtualId = findId(oldIds, currIds[i]);
			if (curVirtualId != -1)
				newIds[curVirtualId] = currIds[i];
		}

		// Then assign new ids to their new virtual ids
		for (int i = 0; i < currIds.length; i++) 
		{
			// An id absent from oldIds is a new finger and takes the lowest free slot.
			if (findId(oldIds, currIds[i]) == -1) 
			{
				int virtualId = findFreeId(newIds);
				// With every slot taken the pointer gets none and is left out of the x/y snapshot.
				if (virtualId != -1 && virtualId < newIds.length)
				{
					newIds[virtualId] = currIds[i];
				}
				else
					Log.e(APP_TAG, "ERROR: Invalid virtual id " + virtualId);
			}
		}

		// Finally, determine if the ids changed
		int sum = 0;
		for (int i = 0; i < oldIds.length; i++)
			if (oldIds[i] != newIds[i])
				sum++;

		return sum;
	}
    
    // Accelerometer
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    	// Unused
    }
      
    public void onSensorChanged(SensorEvent event) 
    {
    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3)
    	{
    		// Values are copied into locals here so the queued task does not read the event later.
    		final float x = event.values[0];
    		final float y = event.values[1];
    		final float z = event.values[2];
    		
    		queueEvent(new Runnable() 
    		{ 
    			public void run() { mRenderer.handleAccelEvent(x, y, z); }});
    	}
    }
}
