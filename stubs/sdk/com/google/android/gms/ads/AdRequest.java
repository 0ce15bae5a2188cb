// Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest): the request's
// test devices, child-directed tag and network extras, shown by toString in the stand-in's log.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest
{
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final Boolean childDirected;
    private final Map<String, Bundle> extras;

    private AdRequest(Builder b)
    {
        testDevices = b.testDevices;
        childDirected = b.childDirected;
        extras = b.extras;
    }

    /**
     * Google's AdRequest has no such toString; this one gives the test devices, the child-directed
     * tag (null if never set) and only the extras' adapter class names.
     */
    @Override
    public String toString()
    {
        return "testDevices=" + testDevices + " childDirected=" + childDirected + " extras=" + extras.keySet();
    }

    public static class Builder
    {
        private final List<String> testDevices = new ArrayList<>();
        private Boolean childDirected;
        private final Map<String, Bundle> extras = new HashMap<>();

        public Builder addTestDevice(String deviceId)
        {
            testDevices.add(deviceId);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag)
        {
            childDirected = tag;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
        {
            extras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(this);
        }
    }
}
