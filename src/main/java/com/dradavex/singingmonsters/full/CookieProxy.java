/*
 * Reads and clears the instant-app cookie through the Play Services PackageManagerCompat, and logs
 * each outcome under one tag.
 */
package com.dradavex.singingmonsters.full;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.instantapps.InstantApps;
import com.google.android.gms.instantapps.PackageManagerCompat;

import java.nio.charset.Charset;

public class CookieProxy
{
    public static final String APP_TAG = "CookieProxy";

	public static String getInstantAppCookie(Context context)
	{		
		PackageManagerCompat pm = InstantApps.getPackageManagerCompat(context);		
		byte[] byteArray = pm.getInstantAppCookie();		
		// Callers get an empty string, not null, when no cookie is stored.
		String str = "";
		if (byteArray != null)
		{
			str = (new String(byteArray, Charset.forName("UTF-8")));
			Log.d(APP_TAG, "getInstantAppCookie: " + str);
		}		
		return str;
	}
	
	public static void clearInstantAppCookie(Context context)
	{		
		PackageManagerCompat pm = InstantApps.getPackageManagerCompat(context);
		// Passing null asks the platform to remove the cookie; the returned flag only decides
		// which log level records the result.
		boolean cleared = pm.setInstantAppCookie(null);
		if (cleared)
		{
			Log.d(APP_TAG, "clearInstantAppCookie succeeded");
		}
		else
		{
			Log.e(APP_TAG, "clearInstantAppCookie failed");
		}
	}

}
