/*
 * Holds the native ads for one placement name in insertion order and reports whether all their
 * images are local. NativeAdManager adds ads here, fills in downloaded image paths through
 * updateImageData, and looks ads up by id. getJsonRepresentation serializes the list as
 * {"ad_list": [...], "placement_name": ...}. loadImages either reports completion through
 * NewsFlash or drops this placement from the manager and asks the requester to load it again.
 */
package com.dradavex.newsflash;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPlacement {
    private static final String LOG_TAG = "NativeAdPlacement";
    public String placementName;

    private ArrayList<NativeAd> nativeAds;
    /**
     * Changed only by setLoaded and reset to false whenever a new ad is added.
     */
    private boolean isLoaded;

    public NativeAdPlacement(String placement){
        this.placementName = placement;
        this.nativeAds = new ArrayList<NativeAd>();
        this.isLoaded = false;
    }

    private static boolean isNullOrEmpty(String str){
        return (str == null || str.isEmpty());
    }

    /**
     * Duplicates are detected with List.contains, that is, with NativeAd.equals. Returns true only
     * when the ad was appended.
     */
    public boolean addNativeAd(NativeAd nativeAd){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "addNativeAd");
        boolean added = false;
        if(nativeAd == null){
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "addNativeAd: ad is null");
        }

        else {
            if(nativeAds.contains(nativeAd)){
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "addNativeAd: ad is already in placement");
            }
            else {
                this.isLoaded = false;
                nativeAds.add(nativeAd);
                added = true;
            }
        }
        return added;
    }
    /**
     * Returns false at the first ad that has a non-empty image not yet local. An empty list
     * returns true.
     */
    public boolean areImagesLoaded(){
        boolean imgsLoaded = false;
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "areImagesLoaded");
        for(int i = 0; i < this.nativeAds.size(); i++){
            NativeAd ad = this.nativeAds.get(i);
            if((!ad.getMainImgUri().isEmpty() && !ad.getMainImgLocal()) ||
                    (!ad.getIconImgUri().isEmpty() && !ad.getIconImgLocal())){
                return imgsLoaded;
            }
        }
        imgsLoaded = true;
        return imgsLoaded;
    }

    /**
     * Linear scan that returns the first ad with this unique id, or null.
     */
    public NativeAd getAdById(int id){
        for(NativeAd ad: this.nativeAds){
            if(ad.getUniqueId() == id){
                return ad;
            }
        }

        return null;
    }

    /**
     * Returns "" if any ad's dictionary cannot be converted to JSON.
     */
    public String getJsonRepresentation(){
        JSONArray adArray = new JSONArray();
        String jsonRepresentation = "";
        JSONObject placementJsonObject = new JSONObject();
        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "nativeAds.size = "+this.nativeAds.size());
            for(int i = 0; i < this.nativeAds.size(); i++){
                JSONObject jsonObject = new JSONObject(this.nativeAds.get(i).toDictionary());
                adArray.put(jsonObject);
            }
            placementJsonObject.put("ad_list", adArray);
            placementJsonObject.put("placement_name", this.placementName);
            jsonRepresentation = placementJsonObject.toString();
        } catch (JSONException e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "error converting ad placement to json");
            e.printStackTrace();
        }
        return jsonRepresentation;
    }

    /** The first ad's main image, as the mediator hands it to the engine; null when empty. */
    public byte[] getMainImgData(){
        return nativeAds.isEmpty() ? null : nativeAds.get(0).getMainImgData();
    }

    /**
     * Icon bytes of the first ad; null when the placement has no ads.
     */
    public byte[] getIconImgData(){
        return nativeAds.isEmpty() ? null : nativeAds.get(0).getIconImgData();
    }

    /**
     * Any index outside 0 to size-1 returns null instead of throwing.
     */
    public NativeAd getNativeAd(int i){
        if(i < 0 || this.nativeAds.size() <= i) {
            return null;
        }
        else{
            return this.nativeAds.get(i);
        }
    }

    public ArrayList<NativeAd> getNativeAds(){
        // Returns the live list, so a caller's changes alter this placement.
        return this.nativeAds;
    }

    public boolean isLoaded(){
        return this.isLoaded;
    }

    /**
     * Checks every ad; if any image is still remote, this placement is removed from the manager
     * and the requester rebuilds it, so callers should not keep using this object after that.
     */
    public void loadImages(NewsFlashRequester requester){

        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImages");
        boolean imagesAreLoaded = true;
        for(int i = 0; i < this.nativeAds.size(); i++){
            NativeAd ad = this.nativeAds.get(i);
            if((!ad.getMainImgUri().isEmpty() && !ad.getMainImgLocal()) ||
                    (!ad.getIconImgUri().isEmpty() && !ad.getIconImgLocal())){
                imagesAreLoaded = false;
            }
        }

        if(imagesAreLoaded){
            NewsFlash.getInstance().imageDataDownloadComplete(this.placementName);
        }
        else {
            // Drop the cached placement and request its images again
            NativeAdManager.getInstance().clearNativeAdCache(this.placementName);
            requester.loadImages(this.placementName);
        }
    }

    public void setLoaded(boolean loaded){
        this.isLoaded = loaded;
    }
    /**
     * Works only when the list contains an equal ad. Copies the image URIs, local flags and
     * checksums onto the stored ad with the same unique id, notifies NewsFlash if every image is
     * now local, and returns true for the first match.
     */
    public boolean updateImageData(NativeAd nativeAd){
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "updateImageData");
        boolean updated = false;
        if(nativeAd == null){
            return updated;
        }
        if (this.nativeAds.contains(nativeAd)){
            for(int i = 0; i < this.nativeAds.size(); i++){
                NativeAd ad = this.nativeAds.get(i);
                if(ad.getUniqueId() == nativeAd.getUniqueId()){
                    try {
                        ad.setMainImgUri(nativeAd.getMainImgUri());
                        ad.setMainImgLocal(nativeAd.getMainImgLocal());
                        ad.setMainImageChecksum(nativeAd.getMainImageChecksum());
                        ad.setIconChecksum(nativeAd.getIconChecksum());
                        ad.setIconImgUri(nativeAd.getIconImgUri());
                        ad.setIconImgLocal(nativeAd.getIconImgLocal());
                        this.nativeAds.set(i, ad);
                        if(this.areImagesLoaded()) {
                            NewsFlash.getInstance().imageDataDownloadComplete(this.placementName);
                        }
                        updated = true;
                        break;
                    }
                    catch(Exception e){
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Error updating Image Data: "+e.getMessage());
                    }
                }
            }
        }
        return updated;
    }
}
