// Stand-in for the AdColony SDK's app options (com.adcolony.sdk.AdColonyAppOptions): keeps what the
// app sets and shows it in toString, which the AdColony stand-in logs.
package com.adcolony.sdk;

public class AdColonyAppOptions
{
    private boolean testMode;
    private String gdprConsent;
    private boolean gdprRequired;
    private String userId;
    private AdColonyUserMetadata metadata;

    public void setTestModeEnabled(boolean enabled) { testMode = enabled; }

    public void setGDPRConsentString(String consent) { gdprConsent = consent; }

    public void setGDPRRequired(boolean required) { gdprRequired = required; }

    public void setUserID(String id) { userId = id; }

    public AdColonyUserMetadata getUserMetadata() { return metadata; }

    public void setUserMetadata(AdColonyUserMetadata m) { metadata = m; }

    @Override
    public String toString()
    {
        return "testMode=" + testMode + " gdprConsent=" + gdprConsent + " gdprRequired=" + gdprRequired
                + " userId=" + userId + " userAge=" + (metadata == null ? "" : metadata.userAge);
    }
}
