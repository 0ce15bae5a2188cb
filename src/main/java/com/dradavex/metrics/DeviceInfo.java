/*
 * Gathers device, OS, locale and app facts into string maps that are added to event data. getInfo
 * calls every getter, including hardware and advertising identifiers. getAnonymousInfo keeps only
 * platform, OS, SDK, package and version, plus a launch ID that stays the same for the whole
 * process. The getters share no state except the static UUID. Most of them catch their lookup
 * failures and return a fixed fallback string or zero instead of throwing.
 */
package com.dradavex.metrics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;

/**
 * Holds no state besides the UUID; every method is static and reads fresh values on each call, so
 * repeated calls reflect any locale or setting changes in between.
 */
class DeviceInfo
{
    // Random ID generated once per process, reported as "launch_id" in the anonymous info
    private static final UUID _uuid = UUID.randomUUID();
	
	//----------------------------------------
    // Return device stats as a single dictionary that can easily be added to the event data
    public static Map<String, String> getInfo(Context context)
    {
        // HashMap accepts null values, so a getter that returns null, such as a missing
        // versionName, is stored as a null entry rather than failing; consumers of the map must
        // allow for that.
        final Map<String, String> deviceInfoParams = new HashMap<>();
        
		deviceInfoParams.put("platform", getPlatform(context));      // Sometimes called OS type or simply OS - android, iOS, etc.
        deviceInfoParams.put("os_version", getReleaseVersion());     // The user-facing OS release string - 4.1.2, 8.1.1, etc.
        deviceInfoParams.put("sdk", getSDKVersion());                // The OS API version number
        deviceInfoParams.put("android_id", getAndroidId(context));
        deviceInfoParams.put("gaid", getGoogleAdvertisingId(context));
        deviceInfoParams.put("package", getPackageName(context));
        deviceInfoParams.put("client_version", getPackageVersion(context));   // The app's version name
        deviceInfoParams.put("device_model", getModelName());        // The specific model - often a model number. Xperia Z1 Compact, etc.
        deviceInfoParams.put("device_name", getDeviceName());        // The device name reported by the build
        deviceInfoParams.put("device_vendor", getManufacturer());    // The company that built/manufactured the phone
        // Stored as the decimal text of the byte count; it is "0" when neither lookup path in
        // getSystemMemory finds a total.
        deviceInfoParams.put("device_memory", String.valueOf(getSystemMemory(context)));  // Total RAM in bytes
        deviceInfoParams.put("lang", getCurrentLocaleLanguage());
        deviceInfoParams.put("country", getCurrentLocaleCountry());
		// Unlike lang and country, which read the JVM default Locale, this reads the locale from
		// the resource configuration, so the two can disagree if the app changes one without the
		// other.
		deviceInfoParams.put("iso_lang", getCurrentLocaleISO3Language(context));

        return deviceInfoParams;
    }

	// Device stats without any device identifiers
	public static Map<String, String> getAnonymousInfo(Context context)
	{
		// Omits android_id, gaid and hardware details; launch_id is identical for all calls within
		// one process, so events from one run can be grouped without identifying the device.
		final Map<String, String> deviceInfoParams = new HashMap<>();
        
		deviceInfoParams.put("platform", getPlatform(context));      // Sometimes called OS type or simply OS - android, iOS, etc.
        deviceInfoParams.put("os_version", getReleaseVersion());     // The user-facing OS release string - 4.1.2, 8.1.1, etc.
        deviceInfoParams.put("sdk", getSDKVersion());                // The OS API version number
        deviceInfoParams.put("launch_id", getAnonymousId());
        deviceInfoParams.put("package", getPackageName(context));
        deviceInfoParams.put("client_version", getPackageVersion(context));   // The app's version name

        return deviceInfoParams;
	}

	// "platform_name" from the application meta-data, or "android" if not set
	public static String getPlatform(Context context)
	{
		String platform = "android";
		try
		{
			// GET_META_DATA is needed for ai.metaData to be filled in; without the flag metaData
			// stays null and the default would be kept.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				String val = ai.metaData.getString("platform_name");
				// A missing or empty value keeps the default, so platform_name set to an empty
				// string still yields "android".
				if (val != null && val.isEmpty() == false)
				{
					platform = val;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("DeviceInfo", "Unable to get application meta-data", e);
		}
		
		return platform;
	}
	
    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }
	
    public static String getPackageVersion(Context context)
    {
        String result = "unknown";
        try
        {
            // versionName can itself be null if the manifest sets none; in that case null, not
            // "unknown", is returned.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
        return result;
    }
	
	public static String getCurrentLocaleISO3Language(Context context)
	{
		String result = "--";
		try
		{
			// getISO3Language throws MissingResourceException when the language has no
			// three-letter code; the catch then keeps "--".
			result = context.getResources().getConfiguration().locale.getISO3Language();
		}
		catch(MissingResourceException e)
		{
		}

		return result;
	}

    public static String getCurrentLocaleCountry()
    {
        return Locale.getDefault().getCountry();
    }
	
	public static String getCurrentLocaleLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

    public static String getAndroidId(Context context)
    {
        String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // May be null on some devices
        if (result == null)
        {
            result = "unknown";
        }
        return result;
    }

    public static long getSystemMemory(Context context)
    {
        long systemMemory = 0;
        // MemoryInfo.totalMem exists from API 16 on; older releases take the /proc branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // totalMem is already in bytes, so no conversion is done on this path.
            systemMemory = mi.totalMem;
        }
        else
        {
            // Note: Workaround for Android APIs older than API 16
            // Get system meminfo from /proc and convert to bytes
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new FileReader("/proc/meminfo"));
                String line = reader.readLine();
                while (line != null)
                {
                    // Splitting on runs of whitespace turns "MemTotal:   2048000 kB" into three
                    // tokens (name, number, unit); lines without exactly three tokens are skipped.
                    String[] parsedEntry = line.split("\\s+");
                    if (parsedEntry.length == 3 && parsedEntry[0].toLowerCase().startsWith("memtotal"))
                    {
                        // An unrecognised unit leaves the multiplier at 1, treating the number as
                        // bytes. Example: 2048000 with "kB" gives 2048000 * 1024 = 2097152000
                        // bytes.
                        long multiplier = 1;
                        if (parsedEntry[2].equalsIgnoreCase("kb") || parsedEntry[2].equalsIgnoreCase("kib"))
                        {
                            multiplier = 1024;
                        }
                        else if (parsedEntry[2].equalsIgnoreCase("mb") || parsedEntry[2].equalsIgnoreCase("mib"))
                        {
                            multiplier = 1024 * 1024;
                        }
                        else if (parsedEntry[2].equalsIgnoreCase("gb") || parsedEntry[2].equalsIgnoreCase("gib"))
                        {
                            // 1024 * 1024 * 1024 is 1073741824, which still fits in an int before
                            // it is widened to long.
                            multiplier = 1024 * 1024 * 1024;
                        }
                        // A non-numeric second token throws NumberFormatException, which is caught
                        // below, and the method then returns 0.
                        systemMemory = Long.parseLong(parsedEntry[1]) * multiplier;
                        // Returning from inside the try still runs the finally block, so the
                        // reader is closed on this path too.
                        return systemMemory;
                    }
                    Log.w("DeviceInfo", "Unable to determine system memory size");
                    line = reader.readLine();
                }
            }
            catch (IOException e)
            {
                Log.e("DeviceInfo", "Unable to read system memory size", e);
            }
            catch (NumberFormatException e)
            {
                Log.e("DeviceInfo", "Unable to parse system memory size", e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
        // Stays 0 when /proc/meminfo has no three-token MemTotal line or cannot be read or parsed.
        return systemMemory;
    }
	
	//------------------------------------------------------------------------------------------------
	// Looked up via reflection so Play Services stays optional; falls back to an all-zero ID
	public static String getGoogleAdvertisingId(Context context)
	{
		String result = "00000000-0000-0000-0000-000000000000";
		try
		{
			// When the class is absent, the ClassNotFoundException lands in the catch and the
			// default is returned unchanged.
			Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method advertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
			if (advertisingIdInfoMethod != null)
			{
				// getAdvertisingIdInfo is static, so the receiver passed to invoke is ignored;
				// anything it throws arrives wrapped in InvocationTargetException and is swallowed
				// by the catch below.
				Object adInfo = advertisingIdInfoMethod.invoke(advertisingIdClientClass, context);
				if (adInfo != null)
				{
					Method idMethod = adInfo.getClass().getMethod("getId");
					if (idMethod != null)
					{
						// If getId returns null, that null replaces the default and ends up as a
						// null entry in the map.
						result = (String) idMethod.invoke(adInfo);
					}
					else
					{
						throw(new Exception());
					}
				}
				else
				{
					throw(new Exception());
				}
			}
			else
			{
				throw(new Exception());
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	//---------------------------------------------------------------
	public static String getAnonymousId()
	{
		// Returns the canonical 36-character hyphenated form of the UUID.
		return _uuid.toString();
	}
	
    public static String getModelName()
    {
        return Build.MODEL;
    }

    public static String getDeviceName()
    {
        return Build.DEVICE;
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getReleaseVersion()
    {
        return Build.VERSION.RELEASE;
    }

	public static String getSDKVersion()
	{
		// SDK_INT is an int, so it is turned into text to fit the string map; for example, 28
		// becomes "28".
		return Integer.toString(Build.VERSION.SDK_INT);
	}
}
