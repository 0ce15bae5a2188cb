package com.dradavex.ads;

/**
 * Base of the broadcaster, the networks and the SDK set-up listeners. Every hook is a no-op;
 * subclasses override the ones they need.
 */
public abstract class BBBEventListener
{
    public abstract String getClassName();

    public void onCreate() { }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onDestroy() { }

    public void grantDataConsent() { }

    public void revokeDataConsent() { }

    public void setChildDirected() { }

    public void setUserId(String userId) { }
}
