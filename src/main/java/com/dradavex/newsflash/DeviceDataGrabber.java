/*
 * Collects device, OS, app and locale details as strings, most of them URL-encoded as UTF-8 so
 * they can be placed in a query string. Methods that need a Context take it from the NewsFlash
 * singleton's activity, so that activity must be set. Most getters fall back to a fixed string,
 * usually "unknown", when the value can't be read or encoded.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;

public class DeviceDataGrabber {

    //----------------------------------------------------------------
    //    Device Info
    //----------------------------------------------------------------

    public static String getAndroidAdvertisingID() {
        // Returned unchanged whenever the lookup fails or yields no info object.
        String retVal = "00000000-0000-0000-0000-000000000000";

        try{
            // The Play Services advertising-ID client is reached by reflection, so without that
            // library this line only throws ClassNotFoundException, which the catch turns into the
            // default.
            Class<?> c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method m = c.getDeclaredMethod("getAdvertisingIdInfo", new Class[] {Context.class});
            // getAdvertisingIdInfo is static, hence the null receiver; Play Services rejects this
            // call on the main thread, and that exception also ends in the default.
            Object o = m.invoke(null, new Object[]{NewsFlash.getInstance().getActivity().getApplicationContext()});

            if (o != null){
                String id = (String)(o.getClass().getDeclaredMethod("getId").invoke(o));
                retVal = URLEncoder.encode(id, "UTF-8");
            }
        }
        catch (Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, "DeviceDataGrabber", "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
        }

        return retVal;
    }


    public static String getModel(){
        String retVal = "unknown";
        // Encoding failures are ignored and keep "unknown"; the same pattern holds for getDevice
        // and getOSVersion.
        try {
            retVal = URLEncoder.encode(Build.MODEL, "UTF-8");
        }
        catch (Exception e){
        }

        return retVal;
    }


    public static String getAndroidID(){
        // Settings.Secure can return null; both null and an encoding failure give "unknown".
        String retVal = Settings.Secure.getString(NewsFlash.getInstance().getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (retVal != null){
            try {
                retVal = URLEncoder.encode(retVal, "UTF-8");
            }
            catch (Exception e){
                retVal = "unknown";
            }
        }
        else{
            retVal = "unknown";
        }
        return retVal;
    }

    //----------------------------------------------------------------
    //    OS Info
    //----------------------------------------------------------------

    public static String getDevice() {
        String retVal = "unknown";
        try {
            retVal = URLEncoder.encode(Build.DEVICE, "UTF-8");
        }
        catch (Exception e){
        }

        return retVal;
    }

    public static String getOSVersion() {
        String retVal = "unknown";
        try {
            retVal = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        }
        catch (Exception e){
        }

        return retVal;
    }

    //----------------------------------------------------------------
    //    Game Info
    //----------------------------------------------------------------

    public static String getGameVersionName(){
        String retVal = "unknown";
        try {
            // Reads this app's own package info; a missing activity or package falls into the
            // empty catch, leaving "unknown".
            PackageInfo pInfo = NewsFlash.getInstance().getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName(), 0);
            String versionName = pInfo.versionName;
            retVal = URLEncoder.encode(versionName, "UTF-8");
        }
        catch (Exception e){
        }

        return retVal;
    }

    public static String getGameVersionCode(){
        String retVal = "unknown";
        try {
            PackageInfo pInfo = NewsFlash.getInstance().getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            // The integer becomes decimal text first, and encoding leaves digits unchanged, e.g.
            // 42 stays "42".
            retVal = URLEncoder.encode(Integer.toString(versionCode), "UTF-8");

        }
        catch (Exception e){
        }

        return retVal;
    }


    //----------------------------------------------------------------
    //    Language
    //----------------------------------------------------------------
    public static String getLanguage() {
       // Unlike the other getters, this value is not URL-encoded and has no fallback.
       String retVal = Locale.getDefault().getLanguage();
       return retVal;
    }


    //----------------------------------------------------------------
    //    Location
    //----------------------------------------------------------------
    public static String getUserLocation() {
        String retVal = "not_yet_implemented";

        return retVal;
    }

}
