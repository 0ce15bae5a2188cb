/*
 * Wraps one ad or init request for a placement. The constructor fills the query string with device
 * details the caller left out and reads the load_images flag once. The getters then hand these
 * values to the requester that sends the request, and objects sort by placement name.
 */
package com.dradavex.newsflash;

import java.util.Map;

public class NewsFlashRequestObject implements Comparable {
	
	private NewsFlashDelegate delegate = null;
	private String placement = null;
	private String params = null;
	private boolean loadImages = false;
	
	public NewsFlashRequestObject(
			String placementIn,
			String paramsIn,
			NewsFlashDelegate delegateIn) {
		delegate = delegateIn;
		placement = placementIn;
		// paramsIn must not be null, because the checks below call contains on it. Each check is a
		// plain substring test over the whole query string, so a name found anywhere in it, as a
		// key or a value, stops that field from being appended.
		params = paramsIn;

		// set some info params incase they have not been set
		if(!params.contains("androidID"))
			params = params.concat("&androidID=" + DeviceDataGrabber.getAndroidID());
		if(!params.contains("androidAdID"))
			params = params.concat("&androidAdID=" + DeviceDataGrabber.getAndroidAdvertisingID());
		if(!params.contains("gameVersion"))
			params = params.concat("&gameVersion=" + DeviceDataGrabber.getGameVersionName());
		if(!params.contains("versionCode"))
			params = params.concat("&versionCode=" + DeviceDataGrabber.getGameVersionCode());
		if(!params.contains("osVersion"))
			params = params.concat("&osVersion=" + DeviceDataGrabber.getOSVersion());
		if(!params.contains("device"))
			params = params.concat("&device=" + DeviceDataGrabber.getDevice());
		if(!params.contains("model"))
			params = params.concat("&model=" + DeviceDataGrabber.getModel());
		if(!params.contains("lang"))
			params = params.concat("&lang=" + DeviceDataGrabber.getLanguage());
		if(!params.contains("userLocation"))
			params = params.concat("&userLocation=" + DeviceDataGrabber.getUserLocation());
		if(!params.contains("platform"))
			params = params.concat("&platform=android");
		
		// Only the exact value "true" for load_images sets the flag; if splitQuery throws, the
		// exception is dropped and loadImages stays false.
		try {
			// get the query map so that we can read values
			Map<String,String> query_map = NewsFlashUtils.splitQuery(params);
			
			if(query_map.containsKey("load_images") && query_map.get("load_images").contentEquals("true")) {
				loadImages = true;
			}
		}
		catch (Exception e){}
	}
	
	public NewsFlashDelegate getDelegate() {
		return delegate;
	}
	
	public String getParams() {
		return params;
	}
	
	public String getPlacement() {
		return placement;
	}
	
	public boolean loadImages() {
		return loadImages;
	}
	
	/**
	 * Compares placement strings only, so two requests for the same placement compare as equal; an
	 * argument of any other type fails the cast with ClassCastException.
	 */
	@Override
    public int compareTo(Object nfrObj) {
		NewsFlashRequestObject nfr = (NewsFlashRequestObject) nfrObj;
        return getPlacement().compareTo(nfr.getPlacement());
    }
}
