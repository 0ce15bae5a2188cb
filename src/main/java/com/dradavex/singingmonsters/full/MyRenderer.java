/*
 * Drives the game from a GLSurfaceView. The constructor builds the MyLib and HydraSocial instances
 * from config objects, and the surface callbacks initialise GL and native state and resume the
 * game. Each drawn frame ticks the native game and periodically refreshes gamepad state. Touch and
 * accelerometer input is forwarded to native code. onPause pauses the game, and onDestroy tears
 * down sound, store, native and social state in that order.
 */
package com.dradavex.singingmonsters.full;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraSocial;
import com.dradavex.hydra.HydraSocialConfig;
import com.dradavex.hydra.controllers.HydraControllerListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer
{
	private final String APP_TAG = "libmonsters";
	/**
	 * Starts at 1, so the first frame refreshes gamepads, and every 30th frame after that does
	 * too.
	 */
	private       int    deviceRefreshTimer = 1;

	private final MyLib         mLib;
	private final HydraSocial   mSocial;

	public MyRenderer(final Context context, final GLSurfaceView surface)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") Created ...");

		/*
		 * Initialize the HydraGame class.
		 */
		HydraConfig config         = new HydraConfig();
		config.context             = context.getApplicationContext();
		// The context passed in must be an Activity or the cast throws. The game gets the
		// application context, while the social config gets the original one.
		config.activity            = (Activity)context;
		config.surface             = surface;
		config.APP_TAG             = APP_TAG;
		config.audioMaxSounds      = MyLib.MAX_SOUNDS;
		config.audioCachedSounds   = MyLib.MAX_CACHED_SOUNDS;
		config.audioSampleRate     = 22050;
		config.audioStereo         = false;
		mLib = new MyLib(config);

		/*
		 * Initialize the HydraSocial class.
		 */
		HydraSocialConfig socialConfig = new HydraSocialConfig();
		socialConfig.context           = context;
		socialConfig.APP_TAG           = APP_TAG;
		socialConfig.surface           = surface;
		mSocial = new HydraSocial(socialConfig);
		
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		deviceRefreshTimer--;
		if (deviceRefreshTimer <= 0)
		{
			// refresh all connected gamepads about every 30 frames
			// to make sure everything has correct settings
			deviceRefreshTimer = 30;
			HydraControllerListener.getInstance().refreshGamePadConnectedState();
		}
		
		mLib.tick();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") onSurfacedChanged() to " + width + "x" + height);

		mSocial.init();
		
		// Compares the surface aspect to 480:320 and widens or heightens the target so it matches.
		// For example, 1920x1080 gives a ratio of about 1.185 and a target of about 569x320.
		// 1024x768 gives about 0.889 and a target of 480x360.
		float ratio = (width * MyLib.TARGET_HEIGHT) / (height * MyLib.TARGET_WIDTH);

		float targetWidth = MyLib.TARGET_WIDTH;
		if (ratio > 1)
		{
			 targetWidth *= ratio;
		}

		float targetHeight = MyLib.TARGET_HEIGHT;
		if (ratio < 1)
		{
			targetHeight /= ratio;
		}

		mLib.init(mLib.getApkPath(), width, height, targetWidth, targetHeight);
	
		mLib.resumeGame();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.d(APP_TAG, "Renderer (" + this + ") onSurfaceCreated() ...");
		
		// GL setup happens here, and native init with sizes happens in onSurfaceChanged. Both
		// callbacks resume the game afterwards.
		mLib.initGL();
		mLib.resumeGame();
	}
	
	public void onPause()
	{
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread paused ...\n");

		mLib.pauseGame();
	}
	
	public void onResume()
	{
		// Only logs. Actual resumption comes from the surface callbacks.
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread resumed ...\n");
	}
	
	public void onDestroy()
	{
		Log.d(APP_TAG, "Rendering/Game (" + this + ") thread destroyed ...\n");

		/* No rendering here! */
		mLib.quitSound();
		mLib.destroy();
		mLib.kill();
		mSocial.kill();
	}
	
	public void handleTouchEvent(int action, float x, float y) 
	{
		// The values are compared with masked action codes, so a raw action carrying pointer-index
		// bits falls into the default branch.
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			// A pointer going down or up is handled the same as down and up.
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				mLib.touchDown(x, y);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				mLib.touchUp(x, y);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				mLib.touchMove(x, y);
				break;
			}
			default:
			{
				Log.d(APP_TAG, "What event is this: " + action);
				break;
			}
		}
    }

	public void handleTouchStateEvent(float[] x, float[] y) 
	{
		mLib.touchState(x, y);
	}
	
	public void handleAccelEvent(float x, float y, float z) 
	{
		mLib.accel(x, y, z);
	}
}
