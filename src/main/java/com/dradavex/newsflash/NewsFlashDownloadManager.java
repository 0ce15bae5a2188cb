/*
 * Tracks downloads queued on Android's DownloadManager and runs a completion handler for each.
 * setContext must run first to obtain the system service; enqueueDownload then records the
 * returned id with its handler. When a download-complete broadcast arrives, onReceive forwards it
 * to the shared instance, which removes that id's handler and calls it once.
 */
package com.dradavex.newsflash;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class NewsFlashDownloadManager extends BroadcastReceiver {

    private static String LOG_TAG = "NewsFlashDownloadManager";

    private static NewsFlashDownloadManager _instance = null;
    public static NewsFlashDownloadManager getInstance() {
        if(_instance == null)
            _instance = new NewsFlashDownloadManager();

        return _instance;
    }

    public Map<Long, DownloadCompleteHandler> downloadMap = new HashMap<>();
    private DownloadManager dm;

    /**
     * Enqueue Download on Android Download Manager
     *
     * @param request to be enqueued
     * @param handler called when the download completes
     * @return downloadID, or -1 if the download could not be enqueued
     */
    public long enqueueDownload(final DownloadManager.Request request, final DownloadCompleteHandler handler) {
        // Returns -1, and stores no handler, when setContext has not yet been called or when
        // enqueue throws.
        long downloadID;

        try {
            if(dm == null) {
                throw new Exception("Android Download Manager is null, can't download.");
            }
            //Enqueue the action to download the desired file
            downloadID = dm.enqueue(request);

            if(downloadMap == null) {
                downloadMap = new HashMap<>();
            }

            downloadMap.put( downloadID, handler );

        } catch (Exception e) {
            downloadID = -1;
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "enqueue exception: " + e.getMessage());
        }

        return downloadID;
    }

    public void onDownloadComplete(Context context, Intent intent) {
        // An intent without the extra yields 0, which is ignored unless a download with id 0 was
        // recorded.
        long downloadID = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        if( downloadMap == null || !downloadMap.containsKey( downloadID ) ) {
            return;
        }

        // Removing the entry means each handler runs at most once, and a repeated broadcast for
        // the same id is ignored.
        DownloadCompleteHandler handler = downloadMap.remove( downloadID );
        if(handler != null)
            handler.onDownloadComplete( downloadID, dm );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals( intent.getAction() ) ) {
            // Forwarding to getInstance() uses the shared map no matter which receiver object gets
            // the broadcast.
            NewsFlashDownloadManager.getInstance().onDownloadComplete(context, intent);
        }
    }


    public void setContext(Context context) {
        // Needs to run before enqueueDownload; NewsFlash.init calls it with the application
        // context.
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
