package com.dradavex.newsflash;

/**
 * Receives the body of a NativeAdManager.SendPostRequest response, on its background thread.
 */
public interface RequestListener {
    void onResponse(String response);
}
