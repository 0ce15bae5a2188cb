/*
 * Callbacks for CrossPromo placements: show, dismiss and click carry the placement name with extra
 * JSON, deep links carry a URL, and the data and load callbacks report success or an error
 * message.
 */
package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Receives the CrossPromo results that CrossPromo passes on from NewsFlash.
 */
public interface CrossPromoDelegate {
    void onShowSucceeded(String placementName, JSONObject extraData);
    void onShowFailed(String placementName, JSONObject extraData);
    void onDismissed(String placementName, JSONObject extraData);
    void onClicked(String placementName, JSONObject extraData);
    void onDeepLink(String url);
    void onDataSucceeded(String placementName);
    void onDataFailed(String placementName, String errorMsg);
    void onLoadComplete(String placementName);
    void onLoadSucceeded(String placementName, int index);
    void onLoadFailed(String placementName, int index, String errorMsg);
}
