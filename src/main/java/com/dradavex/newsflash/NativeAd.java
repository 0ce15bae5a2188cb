/*
 * Holds one ad's text, image URIs, checksums, image ids and local flags, filled through setters
 * and read back through getters or flattened into a string map by toDictionary. Identity rests
 * only on uniqueId: equals and hashCode both use it, so two ads with different content but the
 * same id are equal, and calling setUniqueId on an ad already held in a hash-based collection
 * leaves it under its old bucket. Image bytes are read from disk on each call, from the path part
 * of the stored URI.
 */
package com.dradavex.newsflash;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Advertisement class - stores ad data so that it can be handed
 * off as a single object when ad data is requested.
 */

public class NativeAd
{
    private String actionText;
    private HashMap<String, Object> advertiserData;
    private String iconChecksum;
    private Uri iconURI;
    private String mainImageChecksum;
    private Uri mainURI;
    private String mainText;
    private String placementName;
    private String titleText;
    private String videoUrl;
    private String extraData;
    /**
     * Both local flags start false and both image ids start at zero until their setters run;
     * nothing in this class derives them from the URIs.
     */
    private boolean mainUriLocal = false;
    private boolean iconUriLocal = false;
    private long mainImgId = 0l;
    private long iconImgId = 0l;
    private int uniqueId;


    public NativeAd(int uniqueId)
    {
        this.uniqueId = uniqueId;
    }


    /**
     * Reads the whole file at the URI's path into one array; a missing or unreadable file yields a
     * 0-length array rather than null. A null URI throws NullPointerException before the try
     * block, so the matching setImgUri setter must have been called first.
     */
    private static byte[] getImageData(Uri uri) 
    {
        byte[] imageData = null; // It doesn't have to be initialized
        BufferedInputStream bis = null;
        File imageFile = new File(uri.getPath());
        // The size comes from File.length(), which is 0 for a missing file, so a 2048-byte file
        // gives a 2048-byte buffer and an absent one gives an empty buffer.
        imageData = new byte[(int)imageFile.length()];
        try {
            bis = new BufferedInputStream(new FileInputStream(imageFile));
            bis.read(imageData, 0, imageData.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            imageData = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            imageData = new byte[0];
        }
        return imageData;
    }


    @Override
    public boolean equals (Object otherObject)
    {
        if (otherObject == null || !(otherObject instanceof NativeAd))
        {
            return false;
        }

        NativeAd other = (NativeAd)otherObject;
        // Only the id is compared; text, URIs and checksums play no part in equality.
        return (other.uniqueId == this.uniqueId);
    }


    public String getActionText()
    {
        return actionText;
    }


    public HashMap<String, Object> getAdvertiserData()
    {
        return advertiserData;
    }


    public String getExtraData()
    {
        return this.extraData;
    }


    public String getIconChecksum()
    {
        return iconChecksum;
    }


    /**
     * Rereads the file on every call, so callers that need the bytes more than once should keep
     * the result.
     */
    public byte[] getIconImgData()
    {
        return NativeAd.getImageData(iconURI);
    }


    public long getIconImgId()
    {
        return this.iconImgId;
    }


    public boolean getIconImgLocal()
    {
        return this.iconUriLocal;
    }


    /**
     * Throws NullPointerException if setIconImgUri has not run, since iconURI starts null.
     */
    public String getIconImgUri()
    {
        return iconURI.toString();
    }


    public String getMainImageChecksum()
    {
        return mainImageChecksum;
    }


    public byte[] getMainImgData()
    {
        return NativeAd.getImageData(mainURI);
    }


    public long getMainImgId()
    {
        return this.mainImgId;
    }


    public boolean getMainImgLocal()
    {
        return this.mainUriLocal;
    }


    public String getMainImgUri()
    {
        return mainURI.toString();
    }


    public String getMainText()
    {
        return mainText;
    }


    public String getPlacementName()
    {
        return placementName;
    }


    public String getTitleText()
    {
        return titleText;
    }


    public int getUniqueId()
    {
        return uniqueId;
    }

    public String getVideoUrl()
    {
        return this.videoUrl;
    }


    /**
     * True only when the path exists and is readable; content is not compared against iconChecksum
     * here.
     */
    public boolean hasIconImgData()
    {
        File imageFile = new File(iconURI.getPath());
        return (imageFile.exists() && imageFile.canRead());
    }


    public boolean hasMainImgData()
    {
        File imageFile = new File(mainURI.getPath());
        return (imageFile.exists() && imageFile.canRead());
    }


    @Override
    public int hashCode ()
    {
        // Integer's hash is the int value itself, so id 42 hashes to 42, keeping hashCode
        // consistent with equals.
        return (new Integer(uniqueId)).hashCode();
    }


    public void setActionText(String actionText)
    {
        this.actionText = actionText;
    }


    public void setAdvertiserData(HashMap<String, Object> advertiserData)
    {
        this.advertiserData = advertiserData;
    }

    public void setExtraData(String extraData)
    {
        this.extraData = extraData;
    }

    public void setIconChecksum(String iconChecksum)
    {
        this.iconChecksum = iconChecksum;
    }


    public void setIconImgId(long id)
    {
        this.iconImgId = id;
    }


    public void setIconImgLocal(boolean status)
    {
        this.iconUriLocal = status;
    }


    /**
     * Stored parsed, so getIconImgUri returns Uri.toString of this value and the file path is
     * taken from its path component.
     */
    public void setIconImgUri(String str)
    {
        this.iconURI = Uri.parse(str);
    }


    public void setMainImageChecksum(String mainImageChecksum)
    {
        this.mainImageChecksum = mainImageChecksum;
    }


    public void setMainImgId(long id)
    {
        this.mainImgId = id;
    }


    public void setMainImgLocal(boolean status)
    {
        this.mainUriLocal = status;
    }


    public void setMainImgUri(String str)
    {
        this.mainURI = Uri.parse(str);
    }


    public void setMainText(String mainText)
    {
        this.mainText = mainText;
    }


    public void setPlacementName(String placementName)
    {
        this.placementName = placementName;
    }


    public void setTitleText(String titleText)
    {
        this.titleText = titleText;
    }


    public void setUniqueId(int id)
    {
        this.uniqueId = id;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Builds a fresh map under fixed keys; unset text fields go in as null values, while an unset
     * main or icon URI throws NullPointerException from its getter.
     */
    public HashMap<String, String> toDictionary()
    {
        HashMap<String, String> dict = new HashMap<String, String>();
        dict.put("main_path" , getMainImgUri());
        dict.put("icon_path" , getIconImgUri());
        dict.put("title" , getTitleText());
        dict.put("description" , getMainText());
        dict.put("action" , getActionText());
        dict.put("id" , String.valueOf(getUniqueId()));
        dict.put("placement" , getPlacementName());
        dict.put("video" , getVideoUrl());
        dict.put("extra_data" , getExtraData());
        return dict;
    }
}
