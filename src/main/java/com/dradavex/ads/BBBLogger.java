package com.dradavex.ads;

import android.content.Context;
import android.util.Log;

/**
 * Ad-side logging on the NewsFlash scale: 1=error, 2=warning, 3=debug, 4=verbose, 5=all.
 * A message prints when its level is at or below the current level.
 */
public class BBBLogger
{
    private static int logLevel = 1;

    public static void log(int level, String tag, String msg)
    {
        if (level <= 0 || level > logLevel)
            return;
        if (level == 1)
            Log.e(tag, msg);
        else if (level == 2)
            Log.w(tag, msg);
        else if (level == 3)
            Log.d(tag, msg);
        else
            Log.v(tag, msg);
    }

    public static int getLevel()
    {
        return logLevel;
    }

    /**
     * Also kept in the preferences that BBBMediator.onCreate reads back.
     */
    public static void setLevel(int level)
    {
        logLevel = level;
        Context ctx = BBBAds.getContext();
        if (ctx != null)
            ctx.getSharedPreferences(ctx.getPackageName() + ".bbb.loggerlevel", Context.MODE_PRIVATE).edit().putInt("bbb.loggerlevel", level).apply();
        if (BBBAdTest.isActive())
            BBBAdTest.logLevelChange(Integer.toString(level));
    }
}
