package com.dradavex.singingmonsters.full;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The view MyActivity adds to its main layout. It holds the game view, forwards the activity's
 * lifecycle to it, and feeds it the accelerometer while the activity is started and not paused.
 */
class MyLayout extends FrameLayout
{
	private final MyGLView mGLView;
	private final SensorManager mSensorManager;
	private boolean mSensorRegistered = false;

	public MyLayout(MyActivity activity)
	{
		super(activity);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Builds the renderer, MyLib and HydraSocial right away; MyActivity uses them next.
		mGLView = new MyGLView(activity);
		addView(mGLView);
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public GLSurfaceView getGameView()
	{
		return mGLView;
	}

	public void onStart()
	{
		registerSensor(true);
	}

	public void onStop()
	{
		registerSensor(false);
	}

	public void onPause()
	{
		registerSensor(false);
		mGLView.onPause();
	}

	public void onResume()
	{
		mGLView.onResume();
		registerSensor(true);
	}

	public void onDestroy()
	{
		registerSensor(false);
		mGLView.onDestroy();
	}

	private void registerSensor(boolean register)
	{
		if (mSensorManager == null || register == mSensorRegistered)
			return;
		if (register)
		{
			Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accel != null)
				mSensorRegistered = mSensorManager.registerListener(mGLView, accel, SensorManager.SENSOR_DELAY_GAME);
		}
		else
		{
			mSensorManager.unregisterListener(mGLView);
			mSensorRegistered = false;
		}
	}
}
