/*
 * Manages which native ad is on screen. show either opens the ad at once, in a YouTubeWrapper when
 * video is allowed and the ad has a video URL or otherwise in a layout named by the ad's extra
 * data, or queues it while another display is visible. onDismiss clears the current display and
 * can pull the next queued request. Separately, getAssets and retriveAssetPath fetch layout assets
 * through NewsFlashDownloadManager and keep each download id's file name and checksum in assetMap.
 * onDownloadComplete then reads the finished file into LocalFileManager, which both methods
 * consult by checksum so an asset is fetched only when missing.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.dradavex.newsflash.layouts.FullScreenCarousel;
import com.dradavex.newsflash.layouts.FullScreenLayout;
import com.dradavex.newsflash.layouts.NewsFlashLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayManager implements DownloadCompleteHandler{
    /**
     * Null when nothing is displayed; show uses this, and whether its view is still shown, to
     * choose between displaying now and queueing.
     */
    private NewsFlashLayout currentDisplay = null;
    /**
     * Ordered by ShowRequest.compareTo, that is by placement name and not by arrival: queueing
     * placement "b" and then "a" makes onDismiss show "a" first.
     */
    private Queue<ShowRequest> toShow =  new PriorityQueue<>();


    private static DisplayManager _instance = null;

    private static String LOG_TAG = "DisplayManager";

    /**
     * The activity's requested orientation, captured just before each ad is displayed; -1 until
     * the first one.
     */
    static private int originalOrientation = -1;

    public static DisplayManager getInstance(){
        if (_instance == null){
            _instance = new DisplayManager();
        }

        return _instance;
    }



    /**
     * Entries are added in getAssets after a successful enqueue and removed in onDownloadComplete,
     * so each finished download is stored once.
     */
    private Map<Long, Pair<String, String>> assetMap = new HashMap<Long, Pair<String, String>>(); // download id -> (file name, checksum)

    /**
     * Keeps the video flag from the original show call so a queued ad is replayed with the same
     * choice.
     */
    private class ShowRequest implements Comparable {
        private NativeAd ad;
        private boolean allowVideo;

        public ShowRequest(NativeAd ad, boolean allowVideo){
            this.ad = ad;
            this.allowVideo = allowVideo;
        }

        public NativeAd getAd(){
            return ad;
        }

        public boolean canShowVideo(){
            return allowVideo;
        }

        @Override
        public int compareTo(Object obj) {
            ShowRequest otherShow = (ShowRequest) obj;
            // Ads from the same placement compare equal, so their relative order in the queue is
            // not defined.
            return ad.getPlacementName().compareTo(otherShow.getAd().getPlacementName());
        }
    }



    public static int getOriginalOrientation(){
        return originalOrientation;
    }

    public String findPreferredLayout(NativeAd ad){
        String preferredLayout = "";
        try {
            // A parse failure, or extra data without a layout key, yields an empty name, which
            // getLayoutFromName treats as the default full-screen layout.
            JSONObject adExtraData = new JSONObject(ad.getExtraData());
            if (adExtraData.has("layout")){
                preferredLayout = adExtraData.getString("layout");
            }
        }
        catch (JSONException e){
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "No Layout Defined");
        }

        return preferredLayout;
    }


    public NewsFlashLayout getLayoutFromName(String layoutName, Activity activity, String placementName, NewsFlashDelegate delegate, boolean showVideosInLayouts){
        // The full-screen layout is built first and kept for empty or unknown names. Matching
        // ignores case: "FullScreenCarousel" swaps in a carousel, while "concertkings" keeps the
        // full-screen layout and only sets its layout name.
        NewsFlashLayout layout =  new FullScreenLayout(activity, placementName, delegate, showVideosInLayouts); // default layout
       if (layoutName != null && !layoutName.isEmpty()){
           switch(layoutName.toLowerCase()){
               case "fullscreencarousel":
                   layout = (new FullScreenCarousel(activity, placementName, delegate, showVideosInLayouts));
                   break;
               case "concertkings":
                   layout.setLayoutName("concertkings");
                   break;
           }
       }
        return layout;
    }

    public NewsFlashLayout getLayoutFromName(String layoutName, String placementName){
        // Takes the activity and placement delegate from NewsFlash and always allows video inside
        // the layout.
        return getLayoutFromName(layoutName, NewsFlash.getInstance().getActivity(), placementName, NewsFlash.getInstance().getDelegateForPlacement(placementName), true);
    }

    public void getAssets(JSONArray assets){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Downloading Assets: " + assets.toString());
        for (int i = 0; i < assets.length(); i++){
            try {
                JSONObject assetObj = assets.getJSONObject(i);
                // The JSON url is relative to NewsFlashConstants.assetURL, and the file name is
                // its last path segment: url "img/a.png" is saved as /newsflash/tmp/a.png under
                // the app's external downloads folder.
                String assetUrlFromJSON = NewsFlashConstants.assetURL + assetObj.getString("url");
                String checksum = assetObj.getString("checksum");
                String assetFileName = Uri.parse(assetUrlFromJSON).getLastPathSegment();

                // Assets are keyed by checksum, so one already held locally is skipped even if its
                // file name differs.
                if (!LocalFileManager.Instance().hasFile(checksum)){
                    String localPath = "/newsflash/tmp/" + assetFileName;
                    DownloadManager.Request assetRequest = new DownloadManager.Request(Uri.parse(assetUrlFromJSON));
                    assetRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    assetRequest.setVisibleInDownloadsUi(false);
                    assetRequest.setDestinationInExternalFilesDir(NewsFlash.getInstance().getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, localPath);

                    File f = new File(NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+localPath);
                    if (!f.exists()){
                        // Creates the tmp directory in advance so the download manager has a
                        // folder to write into.
                        f.getParentFile().mkdirs();
                        f.deleteOnExit();
                    }

                    NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Downloading Asset: " + assetUrlFromJSON);
                    long assetDownloadId = NewsFlashDownloadManager.getInstance().enqueueDownload(assetRequest, this);
                    // On -1 the method returns, so later entries in the same array are not queued
                    // either; a malformed entry, by contrast, is only logged and the loop moves
                    // on.
                    if (assetDownloadId != -1){
                        try {
                            if (assetMap == null){
                                assetMap = new HashMap<Long, Pair<String, String>>();
                            }

                            Pair<String, String> fileResult = new Pair<>(assetFileName, checksum);
                            assetMap.put(assetDownloadId, fileResult);
                        }
                        catch (Exception e){
                            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "enqueue: downloadMap was null when adding mainImgUrl");
                        }
                    }
                    else {
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error enqueuing asset for download");
                        return;
                    }
                }
                else{
                    NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Not downloading asset as it already exists locally: " + assetFileName);
                }
            } catch (JSONException e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "JSONException caught when parsing an asset object");
            }
        }
    }

    public NativeAd getCurrentAd(){
        // Call only while a display is current; currentDisplay is dereferenced without a check.
        return currentDisplay.getCurrentAd();
    }

    public void onDismiss(boolean showNext){
        if (currentDisplay != null){
            currentDisplay = null;
        }

        // currentDisplay is already null here, so the dequeued request, the one with the smallest
        // placement name, is shown at once rather than queued again.
        if (showNext && toShow.size() > 0){
            ShowRequest req = toShow.remove();
            show(req.getAd(), req.canShowVideo());
        }
    }

    public void show(NativeAd ad){
        show(ad, true);
    }

    public void show(NativeAd ad, boolean showVideo){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show");
        if (ad == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "show - add passed was null, exiting");
            return;
        }
        boolean addToShow = false;
        // An ad is displayed now if nothing is current, or if the activity exists and the current
        // display's view is gone or hidden; otherwise it is queued.
        if (currentDisplay == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "can show ad, currentDisplay is null");
            addToShow = true;
        }
        else if (NewsFlash.getInstance().getActivity() != null && (currentDisplay.getView() == null || !currentDisplay.getView().isShown())){
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "can show ad, currentDisplay's view is not shown");
            addToShow = true;
        }

        if (addToShow) {
            // Needs an activity; the orientation is recorded before the new display is shown and
            // is exposed through getOriginalOrientation.
            originalOrientation = NewsFlash.getInstance().getActivity().getRequestedOrientation();

            // Video is used only when allowed and the ad's video URL is non-empty; getVideoUrl
            // must not return null here.
            if (showVideo &&!ad.getVideoUrl().isEmpty()){
                currentDisplay = new YouTubeWrapper(ad.getPlacementName());
                currentDisplay.show(ad);
                return;
            }
            else {
                String layoutFromExtraData = findPreferredLayout(ad);
                currentDisplay = getLayoutFromName(layoutFromExtraData, ad.getPlacementName());
                currentDisplay.show(ad);
                return;
            }
        }
        else{
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Ad is already showing. Adding to upNext");
            // Duplicates are detected by unique id: an ad already on screen or already waiting in
            // the queue is not added again.
            if (currentDisplay != null && currentDisplay.getCurrentAd() != null && currentDisplay.getCurrentAd().getUniqueId() == ad.getUniqueId()){
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Not adding show to upNext because it's currently being shown");
                return;
            }
            if (toShow.size() > 0){
                for (ShowRequest r: toShow){
                    if (r != null && r.getAd().getUniqueId() == ad.getUniqueId()){
                        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Not adding show to upNext because it's already in the Queue");
                        return;
                    }
                }
            }

            ShowRequest req = new ShowRequest(ad, showVideo);
            toShow.add(req);
        }
    }


    @Override
    public void onDownloadComplete(long id, DownloadManager mgr) {
        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "asset onDownloadComplete");

        String assetName = "";
        String assetChecksum = "";

        byte [] fileBytes = null;

        // A download id missing from assetMap is logged, but the manager is still queried and the
        // download removed below.
        if (assetMap != null) {
            if (assetMap.containsKey(id)) {
                assetName = assetMap.get(id).first;
                assetChecksum = assetMap.get(id).second;
                assetMap.remove(id);
            } else {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "onDownloadComplete: Asset failed to download: does not exist in assetMap");
            }


            if (mgr != null) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(id);
                Cursor cursor = mgr.query(q);
                // Only the first row matters, since the query filters by this one id.
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:

                            ParcelFileDescriptor fileData = null;
                            try{
                                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                Uri uri = Uri.parse(uriString);
                                NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "asset onDownloadComplete: " + uri.getPath());

                                // read the downloaded file into memory
                                fileData = mgr.openDownloadedFile(id);
                                FileInputStream fileStream = new FileInputStream(fileData.getFileDescriptor());
                                // The whole file goes into one array sized from the descriptor's
                                // stat size, so it must fit in memory and in an int.
                                long fileSize = fileData.getStatSize();
                                if (fileSize >= 0){
                                    fileBytes = new byte[(int)fileSize];
                                    int result = fileStream.read(fileBytes);
                                    NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Read " + result + " bytes from asset input stream ");
                                }
                                else{
                                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error getting asset file:  " + uri.getPath());
                                }

                                fileStream.close();
                                fileData.close();
                            }
                            catch (Exception e){

                                // On any read error the descriptor is closed and the switch is
                                // left, so nothing is stored in LocalFileManager.
                                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught when parsing asset download result: " + e.getMessage());
                                try { fileData.close(); } catch (Exception closeError) {}
                                break;
                            }

                            // Stores the bytes under the name and checksum taken from assetMap;
                            // later hasFile checks find the asset by that checksum.
                            LocalFileManager.Instance().addFile(assetName, assetChecksum, fileBytes);
                            break;
                        default:
                            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Download manager failed to download asset: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                            break;
                    }

                    cursor.close();
                }
                else{
                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Cursor was null when trying to download asset");
                    if (cursor != null) cursor.close();
                }

                // Runs for every status. Removing the download from the system DownloadManager
                // also deletes the file it downloaded, so only the LocalFileManager copy remains.
                mgr.remove(id);
            } else {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Asset Download failed. Download Manager was null");
            }
        }
        else{
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "onDownloadComplete: Asset failed to download: assetMap is null");
        }
    }

    public String retriveAssetPath(JSONObject extraData, String checksumKey, String urlKey){
        try {
            // Returns the local path when the asset named by checksumKey is already stored.
            // Otherwise it starts a one-asset download and returns null, so callers get a path
            // only on a later call after onDownloadComplete. A missing checksum key or a JSON
            // error also gives null.
            if (extraData != null && extraData.has(checksumKey)){
                String checksum = extraData.getString(checksumKey);
                if (LocalFileManager.Instance().hasFile(checksum)) {
                    return LocalFileManager.Instance().getFilePath(checksum);
                }
                else{
                    JSONObject asset = new JSONObject();
                    asset.put("url", extraData.getString(urlKey));
                    asset.put("checksum", checksum);

                    JSONArray assetArr = new JSONArray();
                    assetArr.put(asset);

                    DisplayManager.getInstance().getAssets(assetArr);
                }
            }
        }
        catch (JSONException e){
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Exception caught when looking for asset");
        }
        return null;
    }

    public NewsFlashLayout getCurrentDisplay(){
        return currentDisplay;
    }
}
