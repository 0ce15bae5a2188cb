/*
 * Gives a per-install device UUID plus the raw device identifiers. The constructor reads the UUID
 * from a private preferences file. On first run it derives the UUID from the Android ID, or makes
 * a random one when that is null, and stores it, so later instances return the same value. The
 * static getters ask the platform services directly.
 */
package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device identifiers. Each static getter gives null where the platform refuses the value. The
 * device UUID is made once and kept in preferences.
 */
public class DeviceUuidFactory
{
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	public DeviceUuidFactory(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null)
		{
			// A stored string that is not a valid UUID makes fromString throw
			// IllegalArgumentException.
			uuid = UUID.fromString(id);
		}
		else
		{
			String androidId = getAndroidId(context);
			// The same Android ID always gives the same name-based UUID, so clearing the
			// preferences reproduces it; without an Android ID a cleared store gets a new random
			// one.
			uuid = (androidId != null) ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
			// commit writes synchronously, so the value is saved before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid()
	{
		return uuid;
	}

	public static String getAndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			return (tm != null) ? tm.getDeviceId() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static String getMacAddress(Context context)
	{
		try
		{
			WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return (wm != null && wm.getConnectionInfo() != null) ? wm.getConnectionInfo().getMacAddress() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
}
