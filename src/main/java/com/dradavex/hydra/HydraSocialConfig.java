package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Settings handed to HydraSocial when it is built.
 */
public class HydraSocialConfig
{
	public Context context;
	public String APP_TAG;
	public GLSurfaceView surface;
}
