/*
 * Stores native ads by placement name, fetches any image that is not already cached through the
 * platform DownloadManager, and tells a requester when a placement's image data is ready or has
 * failed. createNativeAd builds a NativeAd from server fields, swaps image URIs for cached files
 * found by checksum in LocalFileManager, then either files the ad at once or passes it to enqueue.
 * enqueue records each download id in downloadMap; onDownloadComplete reads the finished file and
 * routes to loadImageSucceed or loadImageFailed, which find the ad again by that id. On the
 * download path an ad joins its placement only once every non-empty image URI is local. The
 * requester field is shared state: the latest createNativeAd call sets it, and every later
 * callback reports to it.
 */
package com.dradavex.newsflash;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

//************************************************************************************************//

//This singleton manages all native ads. It holds a dictionary of placement names -> Placements
// Placements contain the ad data for a placement

//************************************************************************************************//
public class NativeAdManager implements DownloadCompleteHandler {
    private static final String LOG_TAG = "NativeAdManager";
    /**
     * Keyed by placement name. It holds ads whose images are ready, plus ads added without image
     * loading; entries are dropped by clearNativeAdCache and clearAllNativeAds.
     */
    private HashMap<String, NativeAdPlacement> placementDictionary;
    /**
     * Maps a DownloadManager reference id to the ad that download serves. One ad can sit under two
     * ids, one for the main image and one for the icon; onDownloadComplete removes each id after
     * handling it.
     */
    private HashMap<Long,NativeAd> downloadMap;
    private static NativeAdManager instance = null;

    /**
     * Overwritten by each createNativeAd call. enqueue and the load callbacks report to whatever
     * requester is stored when they run, so overlapping requests all report to the most recent
     * one.
     */
    private NewsFlashRequester requester = null;

    private NativeAdManager(){
        placementDictionary = new HashMap<String,NativeAdPlacement>();
        downloadMap = new HashMap<Long,NativeAd>();
    }

    /**
     * Returns the "NewsFlash" folder under the app's internal files directory, creating it if
     * needed, or null if it still does not exist afterwards. mkdir returns false for a folder that
     * already exists, so success is judged by the exists() check instead. NewsFlash must already
     * hold an activity.
     */
    private File createDirectoryStructure(){
        File newsflashDir = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getFilesDir(), "NewsFlash");
        if(newsflashDir != null){newsflashDir.mkdir();}
        if (newsflashDir == null || !newsflashDir.exists()) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Could not create directory NewsFlash in internal storage");
            newsflashDir = null;
        }
        return newsflashDir;
    }

    /**
     * Lazy singleton. Only creation is synchronized; the two maps are plain HashMaps that no
     * method locks.
     */
    public static synchronized NativeAdManager getInstance(){
        if(instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
     */
    public static boolean isExternalStorageAvailable() {
        boolean available = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            //available
            available = true;
        }
        return available;
    }

    /**
     * Returns false for an empty string; otherwise returns true when the parsed scheme contains
     * "file".
     */
    private static boolean isLocalUrl(String imgUrl){
        if(imgUrl.isEmpty()) return false;
        Uri uri = Uri.parse(imgUrl);
        return uri.getScheme().contains("file");
    }

    /**
     * Sizes the array from File.length() and fills it with one read call. On any exception it logs
     * and returns an empty array.
     */
    @Deprecated
    private byte[] readImageFromStorage(File imageFile){
        byte[] array = new byte[0];
        try{
            array = new byte[(int)imageFile.length()];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(imageFile));
            bis.read(array, 0, array.length);
            bis.close();
        }catch(Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,"readImageFromStorage exception: "+e.getMessage());
            array = new byte[0];
        }
        return array;
    }

    /**
     * Masks each byte with 0xFF to get a value from 0 to 255, then writes it as two lowercase hex
     * digits with a leading zero when needed; e.g. {0x0A, (byte)0xFF} gives "0aff".
     */
    private String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i=0;i<bytes.length;i++) {
            String hex=Integer.toHexString(0xFF & bytes[i]);
            if (hex.length()==1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Writes the bytes to imgName inside the internal NewsFlash folder and returns the file's
     * path. Returns "" when the folder cannot be made or the write throws.
     */
    @Deprecated
    private String writeImageToStorage(byte[] array, String imgName, String productName){
        String savePath = "";
        try{
            File newsflashDir = createDirectoryStructure();
            if(newsflashDir != null) {
                File imgFile = new File(newsflashDir, imgName);
                //Now write that byte array into our file
                FileOutputStream fos = new FileOutputStream(imgFile);
                fos.write(array);
                fos.close();
                NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Wrote " + array.length + " bytes into " + imgFile.getPath());
                savePath = imgFile.getPath();
            }
        }catch(Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "NativeAdManager exception: "+e.getMessage());
        }
        return savePath;
    }

    /**
     * Clears placements but not downloadMap, so downloads already queued still finish and
     * loadImageSucceed can create their placements again.
     */
    public void clearAllNativeAds(){
        placementDictionary.clear();
    }

    /**
     * NativeAdPlacement.loadImages calls this before asking its requester to load the placement
     * again.
     */
    public void clearNativeAdCache(String placementName){
        placementDictionary.remove(placementName);
    }

    /**
     * advertiserData must hold "id" boxed as an Integer; any other type makes the cast throw. When
     * "id" is missing, the failure goes to NewsFlash.jsonDataFailed rather than to the requester.
     */
    public void createNativeAd (String placementName, String titleText, String mainText, String mainImgUri,
                                  String iconImgUri, String actionText, HashMap<String, Object> advertiserData,
                                String videoUrl, String extraData,
                                  String mainImgHash, String iconImgHash,
                                  NewsFlashRequester requester){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "createNativeAd");
        // Stored before any check, so enqueue and the download callbacks for this ad report to
        // this requester.
        this.requester = requester;
        if(advertiserData.containsKey("id")) {
            int nativeAdId = (Integer)advertiserData.get("id");
            NativeAd nativeAd = new NativeAd(nativeAdId);
            nativeAd.setTitleText(titleText);
            nativeAd.setMainText(mainText);
            nativeAd.setActionText(actionText);
            nativeAd.setPlacementName(placementName);
            nativeAd.setMainImgUri(mainImgUri);
            nativeAd.setIconImgUri(iconImgUri);
            nativeAd.setAdvertiserData(advertiserData);
            nativeAd.setVideoUrl(videoUrl);
            nativeAd.setExtraData(extraData);
            nativeAd.setMainImageChecksum(mainImgHash);
            // All remote URIs and checksums are set first, so the steps below can tell cached
            // images from remote ones through the local flags.
            nativeAd.setIconChecksum(iconImgHash);

            NativeAdPlacement placement = null;

            // The folder is created here only to confirm that internal storage is usable;
            // LocalFileManager stores the image bytes itself.
            File dir = this.createDirectoryStructure();
            if (dir == null) {
                requester.imageDataFailed(placementName, "Could not create directory structure to store images for placement " + placementName);
            }
            else {
                // The cache is looked up by checksum, not by URL. On a hit the remote URI is
                // replaced by the cached path and marked local, so that image is never downloaded.
                if (!mainImgUri.isEmpty() && LocalFileManager.Instance().hasFile(mainImgHash)) {
                    nativeAd.setMainImgUri(LocalFileManager.Instance().getFilePath(mainImgHash));
                    nativeAd.setMainImgLocal(true);
                }

                if (!iconImgUri.isEmpty()) {
                    Uri.parse(iconImgUri).getLastPathSegment();

                    if (LocalFileManager.Instance().hasFile(iconImgHash)) {
                        nativeAd.setIconImgUri(LocalFileManager.Instance().getFilePath(iconImgHash));
                        nativeAd.setIconImgLocal(true);
                    }
                }

                // True when at least one non-empty image is still remote. Example: main image
                // cached and icon URI "" gives false, so the else branch files the ad and reports
                // imageDataDownloaded at once.
                if ((!nativeAd.getMainImgLocal() && !nativeAd.getMainImgUri().isEmpty()) ||
                        (!nativeAd.getIconImgLocal() && !nativeAd.getIconImgUri().isEmpty())) {
                    // With loadImages() true, the ad waits for its downloads before it joins a
                    // placement. With false, it is filed with its remote URIs and the requester
                    // still receives imageDataFailed, even though the add succeeded.
                    if (requester.getRequestObject().loadImages()) {
                        NativeAdManager.getInstance().enqueue(nativeAd);
                    } else {
                        if (NativeAdManager.getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
                            placement = NativeAdManager.getInstance().placementDictionary.get(nativeAd.getPlacementName());
                        } else {
                            placement = new NativeAdPlacement(nativeAd.getPlacementName());
                        }
                        // addNativeAd returns false when the placement already contains an equal
                        // ad; that case gets its own failure message here.
                        boolean added = placement.addNativeAd(nativeAd);
                        if (added) {
                            NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
                            requester.imageDataFailed(nativeAd.getPlacementName(), "load_images=true was not passed on load");
                        } else {
                            requester.imageDataFailed(nativeAd.getPlacementName(), "Unable to add nativeAd to placement " + nativeAd.getPlacementName());
                        }
                    }
                } else {
                    if (NativeAdManager.getInstance().placementDictionary.containsKey(nativeAd.getPlacementName())) {
                        placement = NativeAdManager.getInstance().placementDictionary.get(nativeAd.getPlacementName());
                    } else {
                        placement = new NativeAdPlacement(nativeAd.getPlacementName());
                    }
                    // A duplicate ad on this path triggers no callback at all.
                    boolean added = placement.addNativeAd(nativeAd);
                    if (added) {
                        NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
                        requester.imageDataDownloaded(nativeAd.getPlacementName());
                    }
                }

            }
        }
        else {
            NewsFlash.getInstance().jsonDataFailed(placementName, "No id found in ad");
        }
    }

    /**
     * Queues one hidden download for the main image and one for the icon, each only if its URI is
     * non-empty and not local. Each reference id is stored on the ad and in downloadMap so the
     * completion callback can find the ad. When external storage is not mounted, nothing is queued
     * and the requester gets a failure.
     */
    public void enqueue(NativeAd nativeAd){
        Uri imgUri;
        DownloadManager.Request request;
        long referenceId;
        String mainImgUrl = nativeAd.getMainImgUri();
        String iconImgUrl = nativeAd.getIconImgUri();
        if (!NativeAdManager.isExternalStorageAvailable()) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "unable to read/write to phone");
            this.requester.imageDataFailed(nativeAd.getPlacementName(), "unable to read/write to phone");
        } else {

            if (!mainImgUrl.isEmpty() && !nativeAd.getMainImgLocal()) {

                File targetFile;
                imgUri = Uri.parse(mainImgUrl);
                // Create request for android download manager
                request = new DownloadManager.Request(imgUri);
                // No notification and no entry in the Downloads UI, so the fetch stays invisible
                // to the user.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                request.setVisibleInDownloadsUi(false);

                String tmpDir = "/newsflash/tmp/";
                // The destination is the app's external Download folder plus "/newsflash/tmp/" and
                // the URL's last path segment; e.g. a URL ending in "/banner.png" gives
                // "/newsflash/tmp/banner.png". Two URLs with the same last segment map to the same
                // file.
                String filePath = tmpDir + imgUri.getLastPathSegment();

                request.setDestinationInExternalFilesDir(NewsFlash.getInstance().getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filePath);

                // Rebuilds the same absolute path so the tmp folder can be created ahead of the
                // download. deleteOnExit only registers the path for deletion when the JVM exits.
                targetFile = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + filePath);
                if (!targetFile.exists()) {
                    targetFile.getParentFile().mkdirs();
                    targetFile.deleteOnExit();
                }
                //Enqueue a new download
                referenceId = NewsFlashDownloadManager.getInstance().enqueueDownload(request, this);
                if(referenceId == -1){
                    this.requester.imageDataFailed(nativeAd.getPlacementName(), "error enqueuing main image for download");
                    // Returning here also skips the icon, so this ad will not reach its placement
                    // through the download path.
                    return;
                }
                // The id is stored on the ad so loadImageSucceed can tell a main-image completion
                // from an icon completion by comparing ids.
                nativeAd.setMainImgId(referenceId);
                try {
                    this.downloadMap.put(referenceId, nativeAd);
                }catch(Exception e){
                    NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "enqueue: downloadMap was null when adding mainImgUrl");
                }
            }

            if (!iconImgUrl.isEmpty() && !nativeAd.getIconImgLocal()) {
                File targetFile;
                imgUri = Uri.parse(iconImgUrl);
                // Create request for android download manager
                request = new DownloadManager.Request(imgUri);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                String tmpDir = "/newsflash/tmp/";
                String filePath = tmpDir + imgUri.getLastPathSegment();
                request.setVisibleInDownloadsUi(false);
                request.setDestinationInExternalFilesDir(NewsFlash.getInstance().getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filePath);

                targetFile = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + filePath);
                if (!targetFile.exists()) {
                    targetFile.getParentFile().mkdirs();
                    targetFile.deleteOnExit();
                }
                //Enqueue a new download
                referenceId = NewsFlashDownloadManager.getInstance().enqueueDownload(request, this);
                if(referenceId == -1){
                    this.requester.imageDataFailed(nativeAd.getPlacementName(), "error enqueuing main image for download");
                    // A main-image download queued above is still running and will still complete
                    // into downloadMap.
                    return;
                }
                nativeAd.setIconImgId(referenceId);
                try {
                    this.downloadMap.put(referenceId, nativeAd);
                }catch(Exception e){
                    NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "enqueue: downloadMap was null when adding iconImgUrl");
                }
            }
        }
    }

    /**
     * Two-step lookup, first by placement and then by unique id. Returns null, with a warning,
     * when either step finds nothing.
     */
    public NativeAd getNativeAd(int uniqueID, String placementId){
        NativeAd nativeAd = null;
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getNativeAd: "+placementId+" id: "+uniqueID);
        NativeAdPlacement placement = this.getNativeAdPlacement(placementId);
        if(placement == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "No native ad found for placement: "+placementId);
            return null;
        }
        nativeAd = placement.getAdById(uniqueID);
        if(nativeAd == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING,LOG_TAG,"No native ad found for id: "+uniqueID);
        }
        return nativeAd;
    }

    /** The mediator's native-ad reports, sent through NewsFlash. */
    public void reportNativeAdImpression(int uniqueId, String placementName){
        NewsFlash.getInstance().reportNativeAdImpression(uniqueId, placementName);
    }

    public void reportNativeAdClick(int uniqueId, String placementName){
        NewsFlash.getInstance().reportNativeAdClick(uniqueId, placementName, 0);
    }

    public void reportNativeAdDelete(int uniqueId, String placementName){
        NewsFlash.getInstance().reportNativeAdDelete(uniqueId, placementName);
    }

    /**
     * Returns null with a warning for an unknown name rather than relying on get's null.
     */
    public NativeAdPlacement getNativeAdPlacement(String placementId){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "getNativeAdPlacement: "+placementId);
        NativeAdPlacement placement = null;
        if(!this.placementDictionary.containsKey(placementId)){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "NativeAdPlacement: " + placementId+" does not exist.");
            return null;
        }
        placement = this.placementDictionary.get(placementId);

        return placement;
    }

    /**
     * Finds the ad by download id; an id that is not in downloadMap is logged and ignored. The ad
     * is not added to any placement; only the requester hears of the failure.
     */
    public void loadImageFailed(long downloadId, String errorMessage){
        NativeAd nativeAd;
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImageFailed");

        try {
            nativeAd = this.downloadMap.get(downloadId);
        }
        catch(Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "loadImageFailed: Download Map is null for id: "+downloadId);
            return;
        }

        if(nativeAd == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "nativeAd is null for id: "+downloadId);
            return;
        }
        this.requester.imageDataFailed(nativeAd.getPlacementName(), errorMessage);
    }

    /**
     * Saves the bytes in LocalFileManager under the image's checksum, then points the matching URI
     * at the cached path and marks it local.
     */
    public void loadImageSucceed(long downloadId, byte[] data){
        NativeAd nativeAd;
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImageSucceed");
        try {
            nativeAd = this.downloadMap.get(downloadId);
        }
        catch(Exception e){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "loadImageSucceeded: Download Map is null for id: "+downloadId);
            return;
        }
        if(nativeAd == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "nativeAd is null for id:"+downloadId);
            return;
        }
        // Add image to local file manager
        if (nativeAd.getMainImgId() == downloadId) {
            String checksum = nativeAd.getMainImageChecksum();
            // The file name is taken from the remote URI before the next lines replace that URI
            // with the local path.
            String mainImgName = Uri.parse(nativeAd.getMainImgUri()).getLastPathSegment();

            LocalFileManager.Instance().addFile(mainImgName, checksum, data);
            nativeAd.setMainImgUri(LocalFileManager.Instance().getFilePath(checksum));
            nativeAd.setMainImgLocal(true);
        }

        if (nativeAd.getIconImgId() == downloadId) {
            String checksum = nativeAd.getIconChecksum();
            String iconImgName = Uri.parse(nativeAd.getIconImgUri()).getLastPathSegment();

            LocalFileManager.Instance().addFile(iconImgName, checksum, data);
            nativeAd.setIconImgUri(LocalFileManager.Instance().getFilePath(checksum));
            nativeAd.setIconImgLocal(true);
        }

        // Files the ad only when both images are local or absent. Example: main id 5 and icon id
        // 6; completion 5 makes main local, but the icon is still remote, so nothing happens;
        // completion 6 passes this check and files the ad.
        if ((nativeAd.getMainImgUri().isEmpty() || nativeAd.getMainImgLocal()) &&
                (nativeAd.getIconImgUri().isEmpty() || nativeAd.getIconImgLocal())) {
            //Create a placement
            NativeAdPlacement placement = null;
            if (placementDictionary.containsKey(nativeAd.getPlacementName())) {
                placement = placementDictionary.get(nativeAd.getPlacementName());
            } else {
                placement = new NativeAdPlacement(nativeAd.getPlacementName());
            }
            // An ad already filed earlier (e.g. without image loading) makes addNativeAd return
            // false; updateImageData then copies the new local paths onto the stored entry.
            boolean added = placement.addNativeAd(nativeAd);
            if (added) {
                NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
                this.requester.imageDataDownloaded(nativeAd.getPlacementName());
            } else {
                added = placement.updateImageData(nativeAd);
                if (added) {
                    NativeAdManager.getInstance().placementDictionary.put(nativeAd.getPlacementName(), placement);
                    this.requester.imageDataDownloaded(nativeAd.getPlacementName());
                } else {
                    this.requester.imageDataFailed(nativeAd.getPlacementName(), "Unable to add nativeAd to placement " + nativeAd.getPlacementName());
                }
            }
        }
    }

    @Override
    public void onDownloadComplete(long referenceId, DownloadManager manager) {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onDownloadComplete");
        if(manager != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(referenceId);
            Cursor cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        boolean failed = false;
                        String errorMessages = null;
                        byte[] tmpArray = null;
                        ParcelFileDescriptor file = null;
                        try {
                            int ind = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String fileUriString = cursor.getString(ind);

                            // Open the downloaded file
                            Uri fileUri = Uri.parse(fileUriString);
                            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onDownloadComplete: " + fileUri.getPath());
                            file = manager.openDownloadedFile(referenceId);

                            FileInputStream iStream = new FileInputStream(file.getFileDescriptor());
                            // getStatSize returns -1 when the size is unknown; then tmpArray stays
                            // null while failed stays false, so loadImageSucceed receives null
                            // data.
                            long size = file.getStatSize();
                            if (size >= 0l) {
                                tmpArray = new byte[(int) size];
                                int read = iStream.read(tmpArray);
                                NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Read " + read + " bytes from input stream ");

                            } else {
                                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error getting file:  " + fileUri.getPath());
                            }
                            iStream.close();
                            file.close();
                        } catch (Exception e) {
                            failed = true;
                            errorMessages = e.getMessage();
                            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "DownloadComplete Error: " + e.getMessage());
                            // file is still null if openDownloadedFile threw, and the empty catch
                            // absorbs the resulting error.
                            try { file.close(); } catch (Exception closeError) {}
                        }

                        if (failed) {
                            this.loadImageFailed(referenceId, errorMessages);
                        } else {
                            this.loadImageSucceed(referenceId, tmpArray);
                        }
                        break;
                    default:
                        // Pending, running and paused states land here too; e.g. STATUS_FAILED
                        // (16) gives "download manager status 16".
                        String failedText = "download manager status " + cursor.getInt(columnIndex);
                        this.loadImageFailed(referenceId, failedText);
                        break;
                }
                cursor.close();
            } else { //cursor is null or empty
                if (cursor != null) cursor.close();
                this.loadImageFailed(referenceId, "cursor is null");
            }
            // Drops the record from DownloadManager, which also deletes the downloaded file; the
            // bytes are already held in memory by this point.
            manager.remove(referenceId);
        }
        else{ // manager is null
            this.loadImageFailed(referenceId, "download manager is null");
        }
        if(downloadMap != null){
            // After removal, a repeated completion for the same id finds no ad and is ignored by
            // the load callbacks.
            downloadMap.remove(referenceId);
        }
        else{
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR,LOG_TAG,"onDownloadComplete: downloadMap is null");
        }

    }

    /**
     * Runs with one parameter map; doInBackground reads only the first. The listener is optional.
     */
    public static class SendPostRequest extends AsyncTask<HashMap<String,Object>, Void, Void> {

        private String urlString;
        private RequestListener listener;

        public SendPostRequest(String url){
            this.urlString = url;
        }

        public SendPostRequest(String url, RequestListener requestListener) {
            this.urlString = url;
            this.listener = requestListener;
        }

        @Override
        public Void doInBackground(HashMap<String,Object>... hashMap) {
            try {
                // Without data consent it returns before any connection is opened.
                if(!NewsFlash.getInstance().checkForDataConsent()){
                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Cannot send post request. NewsFlash does not have data consent");
                    return null;
                }

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                String adData = "";
                StringBuilder stringBuilder = new StringBuilder();

                HashMap<String,Object> params = hashMap[0];

                // Each entry is written as key=value followed by "&" using String.valueOf; e.g.
                // {id=7, slot=top} gives "id=7&slot=top&", in whatever order the HashMap yields.
                for (String key : params.keySet()) {
                    stringBuilder.append(key)
                            .append("=")
                            .append(String.valueOf(params.get(key)))
                            .append("&");
                }

                // Removes the trailing "&". For an empty map the builder is empty and
                // deleteCharAt(-1) throws, which the outer catch logs, so nothing is sent.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                adData = stringBuilder.toString();
                NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Impression params: "+adData);

                // The length is computed from the same default-charset bytes that are written
                // next, so header and body agree.
                conn.setRequestProperty("Content-Length", Integer.toString(adData.getBytes().length));
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(adData.getBytes());
                wr.flush();
                wr.close();

                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String eachline = null;
                String result = "";
                // Each response line is kept with a "\n" appended after it.
                while ((eachline = bufferedReader.readLine()) != null) {
                    result = result.concat(eachline + "\n");
                }
                inputStream.close();
                bufferedReader.close();
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "result: " + result);

                // notify listener if set
                if (listener != null) {
                    // Called on the AsyncTask's background thread, not the UI thread.
                    listener.onResponse(result);
                }
            } catch (Exception e) {
                // Any failure, including an HTTP error status thrown by getInputStream, is logged
                // and swallowed; the listener is not called.
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "could not send post request for url: "+urlString);
                e.printStackTrace();
            }
            return null;
        }
    }

}
