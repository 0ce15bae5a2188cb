/*
 * A network adapter. init stores the placement settings, resolves the ad type and the placement id
 * from the parameters, then hands over to the subclass through initReal, while the subclass does
 * load and show. registerEventListener joins the broadcaster so the adapter gets the lifecycle and
 * consent hooks, and sorting a list of adapters orders them by rank.
 */
package com.dradavex.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One ad network serving one mediator placement. The mediator builds it by name and calls init.
 */
public abstract class BBBNetwork extends BBBEventListener implements Comparable<BBBNetwork>
{
    public enum AdType { INTERSTITIAL, VIDEO, REWARD, LIST }

    /** Used when the placement gives no timeout (ms). */
    static final long DEFAULT_LOAD_TIMEOUT = 30000;

    public String name;
    public String placement;
    public String placement_id = "";
    public long timeCreated;
    public long latencyTime;
    public boolean loadAttempted;
    public int rank;
    public long loadTimeoutValue = DEFAULT_LOAD_TIMEOUT;
    public AdType type;
    protected HashMap<String, String> params = new HashMap<>();

    public void init(String name, String placement, long timeout, long timeCreated, int rank, String userId, String type, HashMap<String, String> params)
    {
        this.name = name;
        this.placement = placement;
        // A negative timeout means none was given, so -1 becomes 30000; zero is kept as it is.
        this.loadTimeoutValue = timeout < 0 ? DEFAULT_LOAD_TIMEOUT : timeout;
        this.timeCreated = timeCreated;
        this.rank = rank;
        // A null map keeps the current one, which starts empty, so getNetworkParameter still
        // works.
        if (params != null)
            this.params = params;
        // Reset first, then matched against the enum names exactly and case-sensitively; "video"
        // or null leaves type null.
        this.type = null;
        for (AdType t : AdType.values())
            if (t.name().equals(type))
                this.type = t;
        // Must come after params is set; a missing key gives "".
        this.placement_id = getNetworkParameter("placement_id");
        // Runs last, so the subclass sees every field already set.
        initReal(userId);
    }

    public abstract void initReal(String userId);

    public abstract void load(String param);

    public abstract void show(String param);

    public void registerEventListener()
    {
        BBBEventBroadcaster.getInstance().addEventListener(this);
    }

    public String getNetworkParameter(String key)
    {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /**
     * The networkkeys.networks[] entry of the mediation data with the given name, or null.
     */
    public static JSONObject getJSONNetwork(String netName, String networkString) throws JSONException
    {
        // Throws JSONException if the string is not JSON or lacks networkkeys or networks; with
        // duplicate names the first entry wins.
        JSONArray networks = new JSONObject(networkString).getJSONObject("networkkeys").getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++)
        {
            JSONObject network = networks.getJSONObject(i);
            if (netName.equals(network.optString("name")))
                return network;
        }
        return null;
    }

    /** Lower rank first: the "priority" waterfall tries the first entry first. */
    @Override
    public int compareTo(BBBNetwork other)
    {
        // For equal ranks this gives 0, and the order of those adapters is left to the sort.
        return Integer.compare(rank, other.rank);
    }
}
