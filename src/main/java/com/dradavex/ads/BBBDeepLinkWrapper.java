package com.dradavex.ads;

/**
 * The bridge from BBBDeepLink to the game engine, which keeps the last action and its parameters.
 */
public class BBBDeepLinkWrapper
{
    public static native void onCreate();
    public static native void onDestroy();
    public static native void saveDeepLink(String action, String jsonParams);
    public static native void handleDeepLink(String action);
}
