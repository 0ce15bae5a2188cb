/*
 * Holds the content of one native ad: texts, image URLs, local file paths, raw image bytes and
 * image ids. It also keeps the network that supplied the ad and an integer id. toDictionary
 * exports the text, path, URL, id and placement fields as a string map. All other state is reached
 * only through the getters and setters.
 */
package com.dradavex.ads;

import java.util.HashMap;

public class BBBNativeAd
{
    /**
     * String fields start as "", so toDictionary yields non-null values unless a setter was given
     * null.
     */
    private String placementName        = "";
    private String mainFilePath         = "";
    private String iconFilePath         = "";
    private String titleText            = "";
    private String mainText             = "";
    private String actionText           = "";
    private String mainImgUrl           = "";
    private String iconImgUrl           = "";
    /**
     * The image ids, the byte data, the network and advertiserData are not included in
     * toDictionary.
     */
    private long mainImgId            = 0;
    private long iconImgId            = 0;
    private byte[] mainImgData          = null;
    private byte[] iconImgData          = null;
    /**
     * Starts null, so getAdvertiserData returns null until setAdvertiserData is called.
     */
    private HashMap<String, Object> advertiserData;

    private BBBNetwork network;
    private int uniqueId;

    /**
     * Only the network and id are set here. The content fields are filled through setters
     * afterwards.
     */
    public BBBNativeAd(BBBNetwork network, int uniqueId)
    {
        this.network = network;
        this.uniqueId = uniqueId;
    }

    public HashMap<String, String> toDictionary()
    {
        HashMap<String, String> dictionary = new HashMap<String, String>();

        // Keys differ from the field names: mainText goes under "description", actionText under
        // "action", and the image URLs under "main_url" and "icon_url".
        dictionary.put("main_path", getMainFilePath());
        dictionary.put("icon_path", getIconFilePath());
        dictionary.put("title", getTitleText());
        dictionary.put("description", getMainText());
        dictionary.put("action", getActionText());
        // The integer id is written as decimal text, so an id of 7 gives "7".
        dictionary.put("id", String.valueOf(getUniqueId()));
        dictionary.put("placement", getPlacementName());
        dictionary.put("main_url", getMainImgUrl());
        dictionary.put("icon_url", getIconImgUrl());

        return dictionary;
    }

    public String getMainFilePath() { return mainFilePath; }
    public void setMainFilePath(String mainFilePath) { this.mainFilePath = mainFilePath; }

    public String getIconFilePath() { return iconFilePath; }
    public void setIconFilePath(String iconFilePath) { this.iconFilePath = iconFilePath; }

    public long getMainImgId() { return mainImgId; }
    public void setMainImgId(long imgId) { this.mainImgId = imgId; }

    public long getIconImgId() { return iconImgId; }
    public void setIconImgId(long imgId) { this.iconImgId = imgId; }

    public int getUniqueId() { return uniqueId; }
    public void setUniqueId(int uniqueId) { this.uniqueId = uniqueId;}

    public BBBNetwork getNetwork() { return network; }
    public void setNetwork(BBBNetwork network) { this.network = network; }

    public String getTitleText() { return titleText; }
    public void setTitleText(String titleText) { this.titleText = titleText; }

    public String getMainText() { return mainText; }
    public void setMainText(String mainText) { this.mainText = mainText; }

    public String getActionText() { return actionText; }
    public void setActionText(String actionText) { this.actionText = actionText; }

    public String getPlacementName() { return placementName; }
    public void setPlacementName(String placementName) { this.placementName = placementName; }

    public String getMainImgUrl() { return mainImgUrl; }
    public void setMainImgUrl(String mainImgUrl) { this.mainImgUrl = mainImgUrl; }

    public String getIconImgUrl() { return iconImgUrl; }
    public void setIconImgUrl(String iconImgUrl) { this.iconImgUrl = iconImgUrl; }

    public HashMap<String, Object> getAdvertiserData() { return advertiserData; }
    public void setAdvertiserData(HashMap<String, Object> advertiserData) { this.advertiserData = advertiserData; }

    public byte[] getMainImgData() { return mainImgData; }
    public void setMainImgData(byte[] mainImgData) { this.mainImgData = mainImgData; }

    public byte[] getIconImgData() { return iconImgData; }
    public void setIconImgData(byte[] iconImgData) { this.iconImgData = iconImgData; }

}
