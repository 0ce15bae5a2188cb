package com.dradavex.ads;

import android.content.Context;
import android.util.Log;

import com.dradavex.newsflash.NewsFlash;

/**
 * Ad-side logging on the NewsFlash scale: NewsFlash.LOGLEVEL_ERROR (1) up to LOGLEVEL_ALL (5).
 * A message prints when its level is at or below the current level.
 */
public class BBBLogger
{
    private static int logLevel = NewsFlash.LOGLEVEL_ERROR;

    public static void log(int level, String tag, String msg)
    {
        if (level <= 0 || level > logLevel)
            return;
        if (level == NewsFlash.LOGLEVEL_ERROR)
            Log.e(tag, msg);
        else if (level == NewsFlash.LOGLEVEL_WARNING)
            Log.w(tag, msg);
        else if (level == NewsFlash.LOGLEVEL_DEBUG)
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
