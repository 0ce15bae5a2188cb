/*
 * Keeps a process-wide singleton holding the activity, its application context, a layout and a GL
 * surface, set by init and cleared by close; the static getters read from it, so init must run
 * first. It also hashes the device id, queues work on the GL thread, and reaches a metrics class
 * and a store class by reflection so that a failure there is only logged. The native methods at
 * the end carry ad and NewsFlash events into native code.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.widget.RelativeLayout;

import com.dradavex.newsflash.NewsFlash;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BBBAds 
{
	private static BBBAds mAds;
	
	private Activity mActivity;
	private Context mContext;
	private RelativeLayout mLayout;
	private GLSurfaceView mSurface;
	
	// Stores the activity, layout and surface in a singleton
	public static synchronized void init(Activity activity, RelativeLayout layout, GLSurfaceView surface)
	{
		// An existing instance is reused, so a second init just overwrites the four fields;
		// mContext holds the application context, not the activity.
		if (null == mAds)
			mAds = new BBBAds();
		
		mAds.mActivity = activity;
		mAds.mContext = activity.getApplicationContext();
		mAds.mLayout = layout;
		mAds.mSurface = surface;
	}
	
	public static synchronized void close()
	{
		// After this, the getters dereference a null mAds and throw NullPointerException until
		// init runs again.
		mAds.mActivity = null;
		mAds.mContext = null;
		mAds.mLayout = null;
		mAds.mSurface = null;
		
		mAds = null;
	}
	
	public static BBBAds getInstance()
	{
		return mAds;
	}
	
	public static Activity getActivity()
	{
		// Like the other getters, requires init to have run since the last close.
		return mAds.mActivity;
	}
	
	public static Context getContext()
	{
		return mAds.mContext;
	}
	
	public static RelativeLayout getLayout()
	{
		return mAds.mLayout;
	}
	
	public static GLSurfaceView getSurface()
	{
		return mAds.mSurface;
	}

	public static String getHashedDeviceId()
	{
		String android_id = Settings.Secure.getString(BBBAds.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String s = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; MD5 gives a 16-byte digest.
			byte[] array = md.digest(android_id.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Or-ing with 0x100 forces three hex digits and substring(1,3) keeps the low two,
				// so a byte 0x0a becomes "10a" then "0a"; the result is 32 lowercase hex
				// characters.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			s = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{

		}

		// Null only if MD5 is unavailable; setAdmobTestDevice checks for this.
		return s;
	}
	
	// Wrapper function, to queue an event on the GL thread
	public static void queueEvent(Runnable r)
	{
		// The runnable runs later on the GL thread; without a surface it is dropped and a warning
		// is logged.
		if (null != mAds.mSurface)
		{
			mAds.mSurface.queueEvent(r);
		}
		else
		{
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING,"BBBAds", "No surface set, Runnable will be dropped");
		}
	}

	public static void sendMetricEvent(String event, String key, String data)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_ALL,"BBBAds", "sendMetricEvent - event: " + event + " key: " + key + " data: " + data);

		try {
			// Any failure, including a missing class or method, is logged at error level and not
			// rethrown.
			Class<?> cls = Class.forName("com.dradavex.metrics.BBBMetrics");

			Method mtd = cls.getMethod("logEvent", String.class, String.class, String.class);
			mtd.invoke(cls, event, key, data);
		}
		catch (Exception e)
		{
			BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,"BBBAds", "failed to send metric event");
		}
	}

	public static void sendMetricEvent(String event)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_ALL,"BBBAds", "sendMetricEvent - event: " + event);

		try {
			Class<?> cls = Class.forName("com.dradavex.metrics.BBBMetrics");

			Method mtd = cls.getMethod("logEvent", String.class);
			mtd.invoke(cls, event);
		}
		catch (Exception e)
		{
			BBBLogger.log(NewsFlash.LOGLEVEL_ERROR,"BBBAds", "failed to send metric event");
		}
	}

	public static String getLocalizedPrice(String productId)
	{
		// Returned unchanged when the store class is missing or the call fails.
		String retString = "";
		try {
			Class<?> cls = Class.forName("com.dradavex.hydrastore.HydraStore");

			Method mtd = cls.getMethod("getInstance");
			Object store = mtd.invoke(cls);

			Method requestPrice = cls.getMethod("requestPrice", String.class);
			retString = (String)requestPrice.invoke(store, productId);
		}
		catch( Exception e )
		{
			BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, "BBBAds", "failed to getLocalizedPrice: " + e.getMessage());
		}

		return retString;
	}

	/**
	 * Bodies live in native code; calling one before it is bound throws UnsatisfiedLinkError.
	 */
	public static native void mediationFailed();
	public static native void mediationSucceeded();
	public static native void adDidDismiss(final String placement, final String network);
	public static native void adWasClicked(final String placement, final String network, final String data);
	public static native void adDidLoad(final String placement, final String network);
	public static native void adDidFailLoad(final String placement, final String network, final String error);
	public static native void adDidShow(final String placement, final String network);
	public static native void adDidFailShow(final String placement, final String network, final String error);


    public static native void newsFlashJsonDataDownloaded(final String json);
    public static native void newsFlashJsonDataFailed(String url, final String error);
    public static native void newsFlashImageDataDownloaded(String url, int size);
    public static native void newsFlashImageDataDownloadComplete(String url);
    public static native void newsFlashImageDataFailed(final String url, int error, String message);
}
