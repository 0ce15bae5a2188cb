/*
 * Shared helpers for layouts: a lazily created single instance holds a name-keyed cache of loaded
 * Typefaces, used both by fonts taken from the app's assets "fonts" folder and by fonts taken from
 * downloaded files. Font lookups fall back to Typeface.DEFAULT and do not cache a failure, so a
 * missing font is searched for again on each call. The class also turns HTML into styled text and
 * milliseconds into a clock-style string.
 */
package com.dradavex.newsflash.layouts;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.dradavex.newsflash.LocalFileManager;
import com.dradavex.newsflash.NewsFlash;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LayoutUtils {

    private static LayoutUtils _instance = null;
    private static String LOG_TAG = "LayoutUtils";

    private Map<String, Typeface> loadedFonts = new HashMap<>();

    /**
     * Creates the instance on first call and returns that same instance afterwards, so every
     * caller shares one font cache.
     */
    public static LayoutUtils getInstance()
    {
        if(_instance == null)
            _instance = new LayoutUtils();

        return _instance;
    }

    @SuppressWarnings("deprecation")
    public static Spanned getSpanFromHTML(String text)
    {
        // Uses the legacy HTML mode on API level N and newer, and the older single-argument method
        // below it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(text);
    }

    private Typeface loadFont(String fontName)
    {
        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "loadFont: attempting to load font: " + fontName);
        Typeface font = null;
        try {
            // The font is created only if fontName is listed in the assets fonts folder. A
            // successful load is cached under fontName, and null is returned when the font is
            // absent or the activity or assets cannot be reached.
            if (Arrays.asList(NewsFlash.getInstance().getActivity().getApplicationContext().getAssets().list("fonts")).contains(fontName))
                font = Typeface.createFromAsset(NewsFlash.getInstance().getActivity().getApplicationContext().getAssets(), "fonts/" + fontName);
            if (font != null)
                this.loadedFonts.put(fontName, font);
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "found font: " + font);
            return font;
        } catch (NullPointerException e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: NullPointerException caught when getting custom font: " + e.getMessage());
        } catch (IOException e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: IOException caught when getting custom font: " + e.getMessage());
        }
        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Using Default font");
        return font;
    }

    /**
     * Splits whole seconds into days, hours, minutes and seconds and drops the remaining
     * milliseconds. For example 90061000 ms gives 90061 s, which is 1 day, 1 hour, 1 minute and 1
     * second, formatted as "01:01:01:01". The day field appears only when days > 0, and anything
     * under one second, including a negative value, gives "00:00:00".
     */
    public String formatTime(long time) {
        String ret = "";
        long seconds = (time / 1000);
        if (seconds > 0) {
            int days = (int) ((seconds) / (24 * 60 * 60));
            int hours = (int) ((seconds - (24 * 60 * 60 * days)) / (60 * 60));
            int mins = (int) ((seconds - (24 * 60 * 60 * days) - (60 * 60 * hours)) / 60);
            int secs = (int) (seconds - (24 * 60 * 60 * days) - (60 * 60 * hours) - (60 * mins));
            ret += (days > 0) ? String.format("%02d:", days) : "";
            ret += String.format("%02d:%02d:%02d", hours, mins, secs);
        } else {
            ret = "00:00:00";
        }
        return ret;
    }

    public Typeface getFontFromPath(String fontPath, String fontFileName)
    {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getFontFromPath: " + fontPath);
        Typeface font;
        // The cache key is fontFileName, and fontPath is only logged. The file path is resolved
        // through LocalFileManager from the file name alone.
        if (this.loadedFonts.containsKey(fontFileName)) {
            font = this.loadedFonts.get(fontFileName);
        }  else {
            font = Typeface.createFromFile(LocalFileManager.Instance().getFilePath(fontFileName));

            if (font == null) {
                font = Typeface.DEFAULT;
            }
            else {
                this.loadedFonts.put(fontFileName, font);
            }
        }

        return font;
    }

    public Typeface getFontFromString(String fontName)
    {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getFontFromString: " + fontName);
        Typeface font;
        // The name is lowercased for both the cache lookup and the asset search, so "Roboto.ttf"
        // and "roboto.ttf" share one cache entry, but the asset file must be stored in lowercase.
        if (this.loadedFonts.containsKey(fontName.toLowerCase())) {
            font = this.loadedFonts.get(fontName.toLowerCase());
        }  else {
            font = this.loadFont(fontName.toLowerCase());

            if (font == null) {
                font = Typeface.DEFAULT;
            }
        }

        return font;
    }
}
