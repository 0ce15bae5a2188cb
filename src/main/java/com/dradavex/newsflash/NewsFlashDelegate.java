package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Receives the results of a placement's load and show. The first String of the show, dismiss and
 * click callbacks is an event name.
 */
public interface NewsFlashDelegate {
    void onShowSucceeded(String eventName, JSONObject extraData);
    void onShowFailed(String eventName, JSONObject extraData);
    void onDismissed(String eventName, JSONObject extraData);
    void onAdClicked(String eventName, JSONObject extraData);
    String getLocalizedPrice(String productId);
    void onHandleIntent(String url);
    void onJsonDataDownloaded(String placementName);
    void onJsonDataFailed(String placementName, String errorMsg);
    void onImageDataDownloadComplete(String placementName);
    void onImageDataDownloaded(String placementName, int index);
    void onImageDataFailed(String placementName, int index, String errorMsg);
}
