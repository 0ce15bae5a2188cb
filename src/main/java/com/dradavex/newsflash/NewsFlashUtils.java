/*
 * Static helpers for screen data, query strings and JSON. They report screen size as a query
 * fragment, work out the exact orientation, including the reversed ones, so it can be locked, and
 * split URL queries into ordered maps. They also turn org.json trees into plain Java maps and
 * lists. toMap and toList call each other, so nested objects and arrays become nested HashMaps and
 * ArrayLists. The orientation helpers need a live Activity; getResolution takes it from the
 * NewsFlash singleton.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlashUtils {
	private static String LOG_TAG = "NewsFlashUtils";

	/**
	 * A 1080x1920 display gives "screen_x=1080&screen_y=1920". Any exception, such as no activity
	 * on the singleton, is logged and the empty result is returned.
	 */
	public static String getResolution(){
		String result = "";
		int screenX = 0, screenY = 0;
		try {

			DisplayMetrics displayMetrics = new DisplayMetrics();
			NewsFlash.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenY = displayMetrics.heightPixels;
			screenX = displayMetrics.widthPixels;
			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Screen Dimensions: screen_x: " + screenX + " screen_y: " +
					screenY);

			result =  "screen_x=" + screenX + "&screen_y=" + screenY;

		}catch (Exception e){
			NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught while trying to get Resolution. " +
					e.getMessage());
		}

		return result;
	}

	/**
	 * Combines the configuration orientation with the display rotation to tell normal from
	 * reversed. A portrait configuration at ROTATION_180 gives REVERSE_PORTRAIT, and a landscape
	 * one at ROTATION_270 gives REVERSE_LANDSCAPE. Any other configuration value leaves
	 * UNSPECIFIED.
	 */
	public static int getScreenOrientation(Activity activity)
	{
		int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		int screenOrientation = activity.getResources().getConfiguration().orientation;

		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			switch(rotation){
				case Surface.ROTATION_0:
				case Surface.ROTATION_270:
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		}else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
			switch (rotation){
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}

		return result;
	}

	public static String getStringOrientation(Activity activity){
		int screenOrientation = activity.getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			return "portrait";
		}else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
			return "landscape";
		}

		// Any configuration other than portrait or landscape yields an empty string.
		return "";
	}

	public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		// Only the JSONObject.NULL sentinel is filtered here; a Java null goes on to toMap.
		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	public static void lockOrientation(Activity activity){
		int orientation = getScreenOrientation(activity);
		// Only the four concrete orientations are applied. UNSPECIFIED leaves the activity's
		// requested orientation as it was.
		switch (orientation){
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				activity.setRequestedOrientation(orientation);
				break;
			default:
				break;
		}
	}

	/**
	 * Keys and values are URL-decoded as UTF-8 and kept in first-insertion order. A repeated key
	 * keeps its first position but takes the last value, so "a=1&b&a=x%20y" gives {a="x y", b=""}.
	 * A null query gives an empty map.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		if (query != null) {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				// An empty pair is skipped, and a pair without '=' is a key with an empty value.
				if (pair.isEmpty())
					continue;
				if (!pair.contains("="))
					pair += "=";
				// Splits at the first '=' only, so "k=a=b" maps k to "a=b".
				int idx = pair.indexOf("=");
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return query_pairs;
	}

	/**
	 * A null URL, or one with no query (getQuery returns null), gives an empty map.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		if (url !=null) {
			return splitQuery(url.getQuery());
		}else{
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * Nested arrays and objects are converted recursively. Every other element, JSONObject.NULL
	 * included, is added unchanged.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();

		Iterator keysItr = object.keys();
		while(keysItr.hasNext()) {
			// Each value is converted the same way as in toList, so the map holds only Java
			// collections and leaf values.
			String key = (String) keysItr.next();
			Object value = object.get(key);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}
}
