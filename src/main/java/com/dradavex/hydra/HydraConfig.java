package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Settings handed to HydraGame when the game is built.
 */
public class HydraConfig
{
	public Context context;
	public Activity activity;
	public GLSurfaceView surface;
	public String APP_TAG;

	public int audioMaxSounds;
	public int audioCachedSounds;
	public int audioSampleRate;
	public boolean audioStereo;
	/** External file that holds the sound assets, or null to read them from the APK's assets. */
	public String audioAssetLocation;
}
