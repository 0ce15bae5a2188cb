package com.dradavex.newsflash;

import android.app.DownloadManager;

/**
 * Called by NewsFlashDownloadManager when a download it enqueued for this handler completes.
 */
public interface DownloadCompleteHandler {
    void onDownloadComplete(long referenceId, DownloadManager manager);
}
