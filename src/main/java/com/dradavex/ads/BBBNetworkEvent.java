/*
 * An event value handed between networks and mediator. Its AdError gives both the numeric code and
 * the name used as message, and a JSON object collects extra fields, added one at a time or merged
 * from another object.
 */
package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One result of a network or the mediator: an AdError kind with its code plus free data.
 */
public class BBBNetworkEvent
{
    /**
     * Codes are grouped by hundreds: 1xx mediator outcomes, 2xx single-network outcomes, 3xx
     * native ad outcomes.
     */
    public enum AdError
    {
        MEDIATION_NO_DATA_CONSENT(100),
        MEDIATION_ALL_NETWORKS_FAILED(101),
        MEDIATION_FREQUENCY_CAP_MAX(102),
        MEDIATION_IMPRESSION_CAP_MAX(103),
        MEDIATION_PLACEMENT_NOT_FOUND(104),
        MEDIATION_LOAD_FAILED(105),
        MEDIATION_LOAD_TIMEOUT(106),
        MEDIATION_SHOW_FAILED(107),

        NETWORK_LOAD(200),
        NETWORK_LOAD_FAILED(201),
        NETWORK_SHOW(202),
        NETWORK_SHOW_FAILED(203),
        NETWORK_SHOW_WITHOUT_LOAD(204),
        NETWORK_DISMISS(205),
        NETWORK_CLICK(206),
        NETWORK_NOT_READY(207),
        NETWORK_MISSING_DATA(208),
        NETWORK_EXCEPTION(209),
        NETWORK_ERROR_CALLBACK(210),
        NETWORK_UNKNOWN_AD_TYPE(211),
        NETWORK_AD_EXPIRED(212),
        NETWORK_CAP_REACHED(213),
        NETWORK_VIEW_COMPLETE(214),
        NETWORK_VIEW_INCOMPLETE(215),

        NATIVEAD_IMPRESSION(300),
        NATIVEAD_CLICK(301),
        NATIVEAD_DISMISS(302),
        NATIVEAD_IMAGE_LOAD_FAILED(303);

        private final int code;

        AdError(int code) { this.code = code; }
    }

    private final AdError error;
    /**
     * getData hands out this live object, so changes made by a caller show in later reads and in
     * merges.
     */
    private final JSONObject data = new JSONObject();

    public BBBNetworkEvent(AdError error)
    {
        this.error = error;
    }

    public int getCode()
    {
        return error.code;
    }

    public String getMessage()
    {
        return error.name();
    }

    public JSONObject getData()
    {
        return data;
    }

    public void addData(String key, Object value)
    {
        try
        {
            // A failed put, such as for a null key, is logged as a warning and the key is skipped,
            // so building an event never throws.
            data.put(key, value);
        }
        catch (JSONException e)
        {
            BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, "BBBNetworkEvent", "addData failed for " + key + ": " + e.toString());
        }
    }

    public void addJSONData(JSONObject json)
    {
        if (json == null)
            return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // Same-named keys overwrite earlier data; nested values are put as they are, not
            // copied.
            addData(key, json.opt(key));
        }
    }

    /** The network AdMob mediated to, when it recorded one, else the fallback. */
    public String getAdapterNetwork(String fallback)
    {
        // Non-string values come back as their string form; an absent key gives the fallback.
        return data.optString("admob_network", fallback);
    }

    @Override
    public String toString()
    {
        // For example NETWORK_LOAD_FAILED gives "NETWORK_LOAD_FAILED(201)".
        return error.name() + "(" + error.code + ")";
    }
}
