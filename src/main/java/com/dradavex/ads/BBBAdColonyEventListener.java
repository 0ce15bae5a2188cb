package com.dradavex.ads;

import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.dradavex.newsflash.NewsFlash;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the AdColony setup shared by all adapter instances. All state is static.
 */
public class BBBAdColonyEventListener extends BBBEventListener
{
    private static AdColonyAppOptions mOptions = new AdColonyAppOptions(); // App options passed to AdColony
    private static ArrayList<String> mListOfZones;
    /**
     * Set before the config is parsed, so a failed configure is not retried until onCreate resets
     * it.
     */
    private static boolean wasConfigCalled = false;
    private static boolean isAdColonyConfigured = false;

    public BBBAdColonyEventListener()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "()");
    }

    // Used by BBBAdColony to check that AdColony has been configured.
    public static boolean isConfigured()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "isConfigured: " + isAdColonyConfigured);
        return isAdColonyConfigured;
    }

    public static AdColonyAppOptions getAppOptions()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "getUserId");
        return mOptions;
    }

    public static ArrayList<String> getZones()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "getZones");

        if (mListOfZones != null) {
            if (!mListOfZones.isEmpty()) {
                for (String zone : mListOfZones) {
                    BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "zone: " + zone);
                }
            }
        }

        return mListOfZones;
    }

    @Override
    public String getClassName()
    {
        return BBBAdColonyEventListener.class.getSimpleName();
    }

    @Override
    public void onCreate()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "onCreate");

        // Init fields
        isAdColonyConfigured = false;
        wasConfigCalled = false;

        // Fresh options drop any user id, consent or metadata set before this call.
        mOptions = new AdColonyAppOptions();

        // BBBLogger's scale runs 1=error to 5=all, so Log.WARN (5) here is its most verbose level,
        // the one at which the other networks tag test devices. The default level 1 leaves it off.
        if (BBBLogger.getLevel() >= Log.WARN) {
            mOptions.setTestModeEnabled(true); // Enable test mode at the most verbose log level
        }
    }

    @Override
    public void grantDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "grantDataConsent");
        // Consent options are updated on every call. configure runs only on the first call.
        mOptions.setGDPRConsentString("1");
        mOptions.setGDPRRequired(true);

        // Configure only once
        if (!wasConfigCalled) {

            // Read the app id and zone ids from the network configuration
            mListOfZones = new ArrayList<String>();
            // Set before parsing, so a missing key or a parse error still counts as the single
            // attempt.
            wasConfigCalled = true;

            String jsonStr = BBBMediator.getNetworkString();
            try {
                final JSONObject network = BBBNetwork.getJSONNetwork("AdColony", jsonStr);
                // org.json getString throws when a key is absent, which lands in the catch block.
                String zoneIds = network.getString("zoneIds");
                String appId = network.getString("appID");

                // app id and zone id are required in order to configure
                if (appId == null || zoneIds == null) {
                    isAdColonyConfigured = false;
                } else {

                    BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "appId: " + appId);
                    BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "zoneIds: " + zoneIds);


                    // Zone ids are separated by semicolons. For example, "z1;z2" gives two zones,
                    // and both go into the list and to configure.
                    String[] zones = network.getString("zoneIds").split(";");
                    for (int i = 0; i < zones.length; i++) {
                        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "zone[" + i + "]: " + zones[i]);
                        mListOfZones.add(zones[i]);
                    }

                    // The flag comes from the SDK's configure result. The adapter relies on it
                    // before any load or show.
                    isAdColonyConfigured =  AdColony.configure(BBBAds.getActivity(), mOptions, appId, zones);
                }
                BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "isAdColonyConfigured: " + isAdColonyConfigured);

            } catch (Exception e) {
                // After an exception, isAdColonyConfigured keeps its earlier value, which is false
                // after onCreate.
                BBBLogger.log(NewsFlash.LOGLEVEL_ERROR, "BBBAdColonyEventListener", "Error configuring AdColony with Exception: " + e.toString());
            }
        }
    }

    @Override
    public void revokeDataConsent()
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "revokeDataConsent");
        // The changed options are passed to the SDK straight away. This neither reconfigures nor
        // clears the configured flag.
        mOptions.setGDPRConsentString("0");
        mOptions.setGDPRRequired(true);
        AdColony.setAppOptions(mOptions);
    }

    @Override
    public void setUserId(String userId)
    {
        BBBLogger.log(Log.INFO, "BBBAdColonyEventListener", "setUserId");
        mOptions.setUserID(userId);
    }

    @Override
    public void setChildDirected()
    {
        // Metadata already on the options is reused so its other fields are kept.
        AdColonyUserMetadata metadata = mOptions.getUserMetadata();
        if (metadata == null) {
            metadata = new AdColonyUserMetadata();
        }

        metadata.setUserAge(12); // marks the user as a child
        mOptions.setUserMetadata(metadata);

        // The updated options are passed to the SDK straight away, not only kept for configure.
        AdColony.setAppOptions(mOptions);
    }
}
