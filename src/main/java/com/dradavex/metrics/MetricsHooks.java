/*
 * Forwards activity lifecycle callbacks to metrics. onCreate initialises BBBMetrics with the
 * application context and logs game_launch; onPause and onResume log game_pause and game_resume,
 * each carrying the launch timestamp. The other hooks only write debug log lines. The timestamp is
 * kept in a static field, so it is shared by all activities in the process.
 */
package com.dradavex.metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

public class MetricsHooks
{
	protected final static String APP_TAG = "MetricsHooks";

	/**
	 * Seconds since the epoch; 0 means no launch time has been recorded yet.
	 */
	private static long _launchTime = 0;

	//---------------------------------------------------------------------------------------------
	// Launch time in seconds; reset on every game launch
	private static String getLaunchTime(String event)
	{
		// game_launch always refreshes the stamp; other events reuse it and set it only if none
		// exists yet. Example: getTime() of 1234567890123 ms stores 1234567890.
		if(_launchTime == 0 || event.equals("game_launch"))
		{
			_launchTime = new Date().getTime() / 1000;
		}
		return String.valueOf(_launchTime);
	}

	//---------------------------------------------------------------------------------------------
	// Lifecycle hooks
	public static void onCreate(Bundle savedInstanceState, Activity activity)
	{
		Log.d(APP_TAG, "onCreate()");
		// init runs before the first logEvent and gets the application context rather than the
		// activity itself.
		BBBMetrics.init(activity.getApplicationContext());
		BBBMetrics.logEvent("game_launch", "launch_time", getLaunchTime("game_launch"));
	}

	public static void onDestroy()
	{
		Log.d(APP_TAG, "onDestroy()");
	}

	public static void onStart()
	{
		Log.d(APP_TAG, "onStart()");
	}

	public static void onStop()
	{
		Log.d(APP_TAG, "onStop()");
	}

	public static void onPause()
	{
		Log.d(APP_TAG, "onPause()");
		BBBMetrics.logEvent("game_pause", "launch_time", getLaunchTime("game_pause"));
	}

	public static void onResume()
	{
		Log.d(APP_TAG, "onResume()");
		BBBMetrics.logEvent("game_resume", "launch_time", getLaunchTime("game_resume"));
	}

	public static void onNewIntent(Intent intent)
	{
		Log.d(APP_TAG, "onNewIntent()");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(APP_TAG, "onActivityResult()");
	}
}
