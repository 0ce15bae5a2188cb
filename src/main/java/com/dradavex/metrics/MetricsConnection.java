/*
 * Sends metrics to the server over HTTP. getURL builds the endpoint, networkAvailable lets callers
 * skip sending while offline, and send performs one request and reports whether it got HTTP 200.
 * send calls getUserAgent on each request and sets the User-Agent header when WebView settings
 * supply one. No state is kept between calls; each request opens and disconnects its own
 * connection.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Networking helpers for sending metrics
class MetricsConnection
{
    protected static boolean networkAvailable(Context context)
    {
        // Only the active network is checked; isConnected means it can carry traffic now, not that
        // the metrics server is reachable.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }
    
	// Build the metrics endpoint URL for the given game, with optional extra parameters appended
    protected static URL getURL(String GUID, String param)
    {
        URL url = null;
        try
        {
            // The base comes from the dradavex.server system property when it is set, and
            // otherwise from the built-in default; GUID is appended after the fixed path.
            String endPoint = System.getProperty("dradavex.server", "https://metrics-api.example") + "/production/artemis/" + GUID;
            if (param != null)
            {
                // param is concatenated as is, so the caller must supply any separator: GUID "g1"
                // with param "?a=1" ends in "/production/artemis/g1?a=1".
                endPoint += param;
            }
            url = new URL(endPoint);
        }
        catch(MalformedURLException e)
        {
            Log.e("BBBMetricsSend", "Invalid URL", e);
        }
        // Null when the assembled string is not a valid URL.
        return url;
    }

    // Send data to url; POSTs it as JSON when present. Returns true on HTTP 200.
    protected static boolean send(Context context, URL url, String data)
    {
        boolean success = false;
        HttpURLConnection con = null;
        try
        {
            BBBMetrics.debugLog("Sent URL is: "+url);
            // A null url throws here; the exception is caught below and send returns false.
            con = (HttpURLConnection)url.openConnection();
            con.setDoInput(true);

            String userAgent = getUserAgent(context);
            if (userAgent != null)
            {
                con.setRequestProperty("User-Agent", userAgent);
            }

            // With no data the request stays a plain GET with no body; only a non-empty payload
            // switches it to POST.
            if (data != null && !data.isEmpty())
            {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type","application/json");
                con.setRequestProperty("Connection", "close");

                // OutputStreamWriter without a charset encodes with the platform default; closing
                // it flushes the body before the response is read.
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());

                out.write(data);
                out.close();
            }

            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int responseCode = con.getResponseCode();
            // Only exactly 200 counts; 201 or 204, for example, are logged and make send return
            // false.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                success = true;
            }
            else
            {
                Log.e("BBBMetricsSend", String.format("Invalid response for metrics send: %d", responseCode));
            }
        }
        catch (Exception e)
        {
            Log.e("BBBMetricsSend", "Error during metrics send", e);
        }
        finally
        {
            // Releases the socket and streams on every path, a failed write included
            if (con != null)
            {
                con.disconnect();
            }
        }

        return success;
    }

    //------------------------------------------------------------------------------------------------
    // Default WebView user-agent, looked up via reflection; null if unavailable
    protected static String getUserAgent(Context context)
    {
        String result = null;
        try
        {
            Class<?> webSettingsClass = Class.forName("android.webkit.WebSettings");
            Method getUserAgentMethod = webSettingsClass.getMethod("getDefaultUserAgent", Context.class);
            if (getUserAgentMethod != null)
            {
                // getDefaultUserAgent is static, so the class object passed as the receiver is
                // ignored.
                result = (String)getUserAgentMethod.invoke(webSettingsClass, context);
                if (result == null)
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

        // Null when the class or method is missing, or the call fails or returns null; send then
        // leaves the header unset.
        return result;
    }
	
}
