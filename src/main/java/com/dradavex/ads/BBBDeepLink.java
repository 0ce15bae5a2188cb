/*
 * Validates an incoming deep link URI, takes its last path segment as the action, and flattens its
 * query parameters into a JSON object string. Both are then passed to BBBDeepLinkWrapper.
 * saveDeepLink(Uri) runs the checks and returns the action to its caller. processUri builds the
 * JSON and calls the String overload, which forwards to the wrapper in the same way as the
 * onCreate, onDestroy and handleDeepLink pass-throughs. A rejected link returns null and nothing
 * is forwarded.
 */
package com.dradavex.ads;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.Set;

public class BBBDeepLink
{
    // Accepts "bbb..." scheme links and http(s) links on the deep link host.
    // Returns the last path segment as the action, or null if the link is rejected.
    public static String saveDeepLink(Uri deeplink)
    {
        String action = null;

        if (deeplink == null)
        {
            Log.e("BBBDeepLink", "Error: uri is null");
        }
        else
        {
            String deepLinkString = deeplink.toString();

            BBBLogger.log(Log.DEBUG, "BBBDeepLink", "url: " + deepLinkString);

            // Example: a link whose path ends in /open/reward gives "reward". A link with no path
            // gives null, which falls through to the missing data branch.
            action = deeplink.getLastPathSegment();
            String scheme = deeplink.getScheme();
            String host = deeplink.getHost();

            if (action != null && scheme != null && host != null)
            {
                // These are prefix tests, so any scheme beginning with bbb is accepted, and the
                // http test also matches https. Only the http(s) case is checked against the host.
                if (scheme.startsWith("bbb"))
                {
                    BBBLogger.log(Log.INFO, "BBBDeepLink", "old deep link");
                    processUri(deeplink);
                }
                else if (scheme.startsWith("http"))
                {
                    // An exact, case-sensitive comparison against a single allowed host.
                    if (host.equals("link.studio.example"))
                    {
                        BBBLogger.log(Log.INFO, "BBBDeepLink", "new deep link");
                        processUri(deeplink);
                    }
                    else
                    {
                        Log.e("BBBDeepLink", "Error: unknown host");
                        action = null;
                    }
                }
                else
                {
                    Log.e("BBBDeepLink", "Error: unknown scheme");
                    action = null;
                }
            }
            else
            {
                Log.e("BBBDeepLink", "Error: missing data");
                action = null;
            }
        }

        return action;
    }

    // Builds a flat JSON object from the query parameters and hands it on with the action
    private static void processUri(Uri deeplink)
    {
        if (deeplink == null)
        {
            Log.e("BBBDeepLink", "Error: deeplink is null");
        }
        else
        {
            String deepLinkString = deeplink.toString();

            BBBLogger.log(Log.INFO, "BBBDeepLink", "url: " + deepLinkString);

            String path = deeplink.getLastPathSegment();
            if (path == null)
            {
                Log.e("BBBDeepLink", "Error: action is null");
            }
            else
            {
                BBBLogger.log(Log.INFO, "BBBDeepLink", "action: " + path);

                // This stays empty if building fails. processUri still forwards the action, with
                // an empty string, instead of stopping.
                String jsonString = "";
                try
                {
                    // Android's Uri throws UnsupportedOperationException here for opaque URIs,
                    // such as a scheme with no "//". The catch below handles it.
                    Set<String> names = deeplink.getQueryParameterNames();
                    String[] keys = names.toArray(new String[names.size()]);
                    String[] values = new String[names.size()];
                    StringBuilder sb = new StringBuilder();
                    sb.append("{");

                    for (int i = 0; i < names.size(); i++)
                    {
                        // getQueryParameter returns the first value for a repeated key, so only
                        // one value per name survives. A null value becomes "" so every key still
                        // appears in the JSON.
                        String value = deeplink.getQueryParameter(keys[i]);
                        if (value == null)
                        {
                            value = "";
                        }
                        values[i] = value;

                        // quote escapes and wraps both key and value, so ?item=42&src=push yields
                        // {"item":"42","src":"push"}. Every value is a JSON string, even numbers.
                        sb.append(JSONObject.quote(keys[i]) + ":" + JSONObject.quote(values[i]) + ",");
                    }

                    // Drop the trailing comma
                    if (names.size() > 0)
                    {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    // With no query parameters this produces {}.
                    sb.append("}");

                    jsonString = sb.toString();
                }
                catch (UnsupportedOperationException e)
                {
                    Log.e("BBBDeepLink", e.toString());
                }

                BBBLogger.log(Log.DEBUG, "BBBDeepLink", "processUri: " + path + " " + jsonString);

                // This calls the String overload that forwards to the wrapper, not the Uri
                // version, so there is no recursion.
                saveDeepLink(path, jsonString);
            }
        }
    }

    public static void onCreate()
    {
        BBBDeepLinkWrapper.onCreate();
    }

    public static void onDestroy()
    {
        BBBDeepLinkWrapper.onDestroy();
    }

    public static void saveDeepLink(String action, String jsonParams)
    {
        BBBDeepLinkWrapper.saveDeepLink(action, jsonParams);
    }

    public static void handleDeepLink(String action)
    {
        BBBDeepLinkWrapper.handleDeepLink(action);
    }
}
