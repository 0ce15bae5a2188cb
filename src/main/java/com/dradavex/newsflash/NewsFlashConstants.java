/*
 * Holds the server endpoints for init, ad, asset, report and hide requests. Each one is built at
 * class load from the "dradavex.server" system property or a built-in default. The fields are
 * public and not final, so NewsFlash setters can replace baseURL and assetURL at run time.
 */
package com.dradavex.newsflash;

public class NewsFlashConstants {
    //Request URLs
    public static String initURL = System.getProperty("dradavex.server", "https://api.adserver.example") + "/prod/native/init";
    public static String baseURL = System.getProperty("dradavex.server", "https://api.adserver.example") + "/prod/native/ad";
    public static String assetURL = System.getProperty("dradavex.server", "https://assets.adserver.example") + "/";

    public static String reportingURL = System.getProperty("dradavex.server", "https://api.adserver.example") + "/prod/native/report";
    public static String deletingURL = System.getProperty("dradavex.server", "https://api.adserver.example") + "/prod/native/hide";
}
