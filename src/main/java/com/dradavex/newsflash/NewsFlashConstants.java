package com.dradavex.newsflash;

/**
 * These are mutable statics; setBaseURL and setAssetURL change them at runtime.
 */
public class NewsFlashConstants {
    //Request URLs
    public static String initURL = "https://api.adserver.example/prod/native/init";
    public static String baseURL = "https://api.adserver.example/prod/native/ad";
    public static String assetURL = "https://assets.adserver.example/";

    public static String reportingURL = "https://api.adserver.example/prod/native/report";
    public static String deletingURL = "https://api.adserver.example/prod/native/hide";
}
