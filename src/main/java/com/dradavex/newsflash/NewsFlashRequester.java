/*
 * Fetches ad or init data from the server, then walks the returned ads one at a time to build
 * native ads. getAdsAsync or initNewsFlashAsync stores the request and its type, then
 * AsyncURLGetter runs the HTTP GET off the main thread and hands the body to onPostExecute. An
 * init reply goes to parseInitResult; an ad reply is stored in the placement data map, then
 * loadImages picks a window from the start and range parameters and loadImage builds one native ad
 * per index. The chain advances only through imageDataDownloaded or imageDataFailed, which share
 * the three download counters, so one requester carries one request at a time.
 */
package com.dradavex.newsflash;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlashRequester {
	/**
	 * The request being served; both the background task and the image chain read it, and each
	 * getAdsAsync or initNewsFlashAsync call replaces it.
	 */
	private NewsFlashRequestObject req = null;
	private static String LOG_TAG = "NewsFlashRequester";
	/**
	 * Progress of the image chain: the next index to load is startDownloadIndex + itemsDownloaded,
	 * and the chain ends once itemsDownloaded reaches itemsToDownload. getAdsAsync resets all
	 * three to 0; initNewsFlashAsync leaves them as they were.
	 */
	private int itemsDownloaded = 0;
	private int itemsToDownload = 0;
	private int startDownloadIndex = 0;
	private RequestType requestType = RequestType.AD_REQUEST;

	/********************************************/
	private static class AsyncURLGetter extends AsyncTask <NewsFlashRequester, Void, String>{ 
		/**
		 * Set in doInBackground and read again in onPostExecute, which runs after it, to learn the
		 * request type and placement.
		 */
		private NewsFlashRequester requester = null;
		/** What onPostExecute reports to the placement when no result came back. */
		private String failure = "Result was null";
		
	     /**
	      * Builds the URL from the base address (or the init address for INIT requests), then
	      * "?placement=<placement>&" followed by the request's parameters; for example placement
	      * "home" and params "a=1" give baseURL + "?placement=home&a=1". Returns the body, or null
	      * on a non-200 status or any exception.
	      */
	     @Override
	     protected String doInBackground(NewsFlashRequester... params) {

	    		HttpURLConnection urlConnection = null;
	    		try {
		    			String urlAddress = null;
		    			
		    			urlAddress = NewsFlashConstants.baseURL;
		    			
		    			requester = params[0];
		    			
		    			if(requester.getRequestType() == RequestType.INIT)
		    				urlAddress = NewsFlashConstants.initURL;
		    			
		    			NewsFlashRequestObject req = requester.getRequestObject();

		    			String urlParameters = req.getParams();
		    			
		    			// append the placement
		    			urlParameters = "placement="+req.getPlacement()+"&"+urlParameters;

		    			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "parameters : " + urlParameters);

		    			// Send data
		    			String fullURL = urlAddress + "?" + urlParameters;
		
		    			URL url = new URL(fullURL);
		    			urlConnection = (HttpURLConnection)url.openConnection();

		    			String result = "";

		    			int responseCode = urlConnection.getResponseCode();
		    			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Response Code : " + responseCode);
		    			
		    			// A non-200 status is kept for onPostExecute, which reports it through the
		    			// callback that matches the request type, and null is returned.
		    			if(responseCode != HttpURLConnection.HTTP_OK) {
		    				failure = "status code " + responseCode + " returned";
		    				return null;
		    			}
		    			
		    			InputStream in = urlConnection.getInputStream();
		    			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		    			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Response: " + in);
		    			String line = "";
		    			// Every line read keeps a trailing "\n", so a one-line reply "[]" is
		    			// returned as "[]\n".
		    			while ((line = rd.readLine()) != null) {
		    				result = result.concat(line + "\n");
		    			}
		    			in.close();
		    			rd.close();
		    	        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "result: " + result);
		    			
		    			return result;
	    		} catch (Exception e) {
	    			NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Something happened when trying to get the data from the URL: " + e);
	    		} finally {
	    			// disconnect runs on every path, including the early return for a non-200
	    			// status and the exception path.
	    			if (urlConnection != null) {
	    				urlConnection.disconnect();
	    			}
	    		}
	    		
	    		return null;  
	    }

        /**
         * Runs on the main thread with the body from doInBackground. For INIT, a body is parsed as
         * a JSON object and null reports initCompleted(false, null). For ads, a body must be a
         * non-empty JSON array, which is stored under the placement before jsonDataDownloaded and
         * the image chain run. A null body reports the failure text that doInBackground kept.
         */
        @Override
        protected void onPostExecute(String response){
        	NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onPostExecute");
        	
        	try {
	        	if(requester.getRequestType() == RequestType.INIT) {
	        		if(response != null) {
		        		JSONObject jObj = new JSONObject(response);
		        		requester.parseInitResult(jObj);
	        		} else {
	        			NewsFlash.getInstance().initCompleted(false, null);
	        		}
	        	} else {
	        		if(response != null) {
	        			NewsFlashRequestObject req = requester.getRequestObject();
	        			String placement = req.getPlacement();
	        			// check to make sure we have some data here
	        			JSONArray jArray = new JSONArray(response);
	        			// An empty array counts as a failed request, so no placement data is
	        			// stored and no image chain starts.
	        			if (jArray.length() == 0) {
	        				NewsFlash.getInstance().jsonDataFailed(placement, "Response contained no data");
	        			} else {
		        			// The map is read, updated and set back, so the stored string is what
		        			// loadImages and loadImage parse again for this placement.
		        			HashMap<String, String> pData = NewsFlash.getInstance().getPlacementData();
		        			pData.put(placement, response);
		        			NewsFlash.getInstance().setPlacementData(pData);
		        			
		        			NewsFlash.getInstance().jsonDataDownloaded(placement);
	
		        			// loadImages comes after the response is stored because it reads the
		        			// array back from the placement data map rather than taking it as an
		        			// argument.
		        			requester.loadImages(placement);
	        			}
	        		} else {
	        			NewsFlashRequestObject req = requester.getRequestObject();
	        			String placement = req.getPlacement();
	        			NewsFlash.getInstance().jsonDataFailed(placement, failure);
	        		}
	        	}
        	} catch (Exception e) {
        		NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "error in post execute: " + e);
					// A parse failure, or any exception thrown by the callbacks above, is reported
					// through the callback that matches the request type, with the exception
					// message as the error.
					if(requester.getRequestType() == RequestType.AD_REQUEST) {
						NewsFlashRequestObject req = requester.getRequestObject();
	        			String placement = req.getPlacement();
						NewsFlash.getInstance().jsonDataFailed(placement, e.getMessage());
					} else
						NewsFlash.getInstance().initCompleted(false, null);
        	}
        }
	}
	/********************************************/
	
	public void loadImage(int index){
		// Builds one native ad from the stored array entry at index; an index at or past the array
		// end reports completion for the placement instead. Each field is looked up in a fixed
		// order: first a top-level or advertiser_data value, then the parsed extra_data JSON, and
		// otherwise the default set below.
		try {
			JSONArray jArray = new JSONArray(NewsFlash.getInstance().getPlacementData().get(req.getPlacement()));
			
			if (index >= jArray.length()) {
				NewsFlash.getInstance().imageDataDownloadComplete(req.getPlacement());
			} else {
				final JSONObject jObj = jArray.getJSONObject(index);

				String ad_title = "";
				String ad_description = "";
				String ad_image_url = "";
				String ad_icon_url = "";
				String ad_call_to_action = "";
				// Defaults kept when no source has a field: empty strings, an empty map, and "0"
				// for both checksums.
				HashMap<String, Object> ad_advertiser_data = new HashMap<String, Object>();
				String ad_video_url = "";
				String ad_extra_data = "";
				String ad_image_checksum = "0";
				String ad_icon_checksum = "0";
				// Stays null unless advertiser_data has an extra_data string that parses as a JSON
				// object; while null, every extra_data fallback below is skipped.
				JSONObject extraData = null;
				
				// set the image data
				if(jObj.has("advertiser_data")) {
					// read the ad fields from the advertiser data, falling back to its extra data
					JSONObject advData = jObj.getJSONObject("advertiser_data");
					ad_advertiser_data = NewsFlashUtils.jsonToMap(advData);
					
					if(advData.has("extra_data")) {
						ad_extra_data = advData.getString("extra_data");
						try {
							extraData = new JSONObject(ad_extra_data);
						} catch (JSONException e) {
							NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data as JSON");
						}
					}
					
					// try to get a video if we have one
					if (advData.has("video")) {
						JSONObject vData = advData.getJSONObject("video");
						if(vData.has("url")) {
							ad_video_url = vData.getString("url");
						}
					} else if(extraData != null && extraData.has("youtube")) {
						try {
							JSONObject vData = extraData.getJSONObject("youtube");
							if(vData.has("url")) {
								ad_video_url = vData.getString("url");
							}
						} catch (JSONException e) {
							NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data youtube");
						}				
					}
					
					//if we have a call to action
					if (advData.has("call_to_action")) {
						ad_call_to_action = advData.getString("call_to_action");
					}
					else if(extraData != null && extraData.has("action_buttons")) {
						try {
							JSONArray action_btns = extraData.getJSONArray("action_buttons");
							JSONObject actionButton = action_btns.getJSONObject(0);
							
							if(actionButton.has("text")) {
								JSONObject actionButtonText = actionButton.getJSONObject("text");
								if(actionButtonText != null && actionButtonText.has("text")) {
									ad_call_to_action = actionButtonText.getString("text");
								}
							}
						} catch (JSONException e) {
							NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data call_to_action");
						}						
					}
					
					//if we have an image
					if(advData.has("image_checksum")) {
						ad_image_checksum = advData.getString("image_checksum");
					} else if(extraData != null && extraData.has("main_image")) {
						try {
							JSONObject mainImage = extraData.getJSONObject("main_image");
							if(mainImage.has("image_checksum")) {
								ad_image_checksum = mainImage.getString("image_checksum");
							}
						} catch (JSONException e) {
							NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data main_image checksum");
						}						
					}
					
					if(ad_image_checksum == null)
						ad_image_checksum = "0";
					
					//if we have an icon
					if(advData.has("icon_checksum")) {
						ad_icon_checksum = advData.getString("icon_checksum");
					} else if(extraData != null && extraData.has("icon_image")) {
						try {
							JSONObject iconImage = extraData.getJSONObject("icon_image");
							if(iconImage.has("icon_checksum")) {
								ad_icon_checksum = iconImage.getString("icon_checksum");
							}
						} catch (JSONException e) {
							NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data icon_image checksum");
						}										
					}
					
					if(ad_icon_checksum == null)
						ad_icon_checksum = "0";
				}
				
				// Image and icon paths get the assetURL prefix only when non-empty, so "" leaves
				// an empty URL rather than the bare prefix; for example "a.png" becomes assetURL +
				// "a.png".
				if(jObj.has("image_url")) {
					if (!jObj.getString("image_url").contentEquals(""))
						ad_image_url = NewsFlashConstants.assetURL + jObj.getString("image_url");
				} else if(extraData != null && extraData.has("main_image")) {
					try {
						JSONObject mainImage = extraData.getJSONObject("main_image");
						if(mainImage.has("url")) {
							if (!mainImage.getString("url").contentEquals(""))
								ad_image_url = NewsFlashConstants.assetURL + mainImage.getString("url");
						}
					} catch (JSONException e) {
						NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data main_image url");
					}					
				}
				
				if(jObj.has("icon_url")) {
					if (!jObj.getString("icon_url").contentEquals(""))
						ad_icon_url = NewsFlashConstants.assetURL + jObj.getString("icon_url");
				} else if(extraData != null && extraData.has("icon_image")) {
					try {
						JSONObject iconImage = extraData.getJSONObject("icon_image");
						if(iconImage.has("url")) {
							if (!iconImage.getString("url").contentEquals(""))
								ad_icon_url = NewsFlashConstants.assetURL + iconImage.getString("url");
						}
					} catch (JSONException e) {
						NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data icon_image url");
					}					
				}
				
				// In extra_data, title and description sit two levels deep, as title.text.text and
				// description.text.text; a top-level title or body wins over them.
				if(jObj.has("title")) {
					ad_title = jObj.getString("title");
				} else if(extraData != null && extraData.has("title")) {
					try {
						JSONObject title = extraData.getJSONObject("title");
						if(title.has("text")) {
							JSONObject titleText = title.getJSONObject("text");
							if(titleText != null && titleText.has("text")) {
								ad_title = titleText.getString("text");
							}
						}
					} catch (JSONException e) {
						NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data title");
					}					
				}
				
				if(jObj.has("body")) {
					ad_description = jObj.getString("body");
				} else if(extraData != null && extraData.has("description")) {
					try {
						JSONObject description = extraData.getJSONObject("description");
						if(description.has("text")) {
							JSONObject descriptionText = description.getJSONObject("text");
							if(descriptionText != null && descriptionText.has("text")) {
								ad_description = descriptionText.getString("text");
							}
						}
					} catch (JSONException e) {
						NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "JSON exception caught when trying to access extra data description");
					}					
				}
				
				// Hands the placement, every extracted field and this requester to the native ad
				// manager. This method does not load the next index itself, so the chain moves on
				// only when imageDataDownloaded or imageDataFailed is called afterwards.
				NativeAdManager.getInstance().createNativeAd(req.getPlacement(),
						ad_title,
						ad_description,
						ad_image_url,
						ad_icon_url,
						ad_call_to_action,
						ad_advertiser_data,
						ad_video_url,
						ad_extra_data,
						ad_image_checksum,
						ad_icon_checksum,
						this);
			}
		} catch (Exception e) {
			// Any failure on this item counts as a failed item, so the chain still advances to the
			// next index or completes.
			NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "queueNativeAd exception: " + e.getMessage());
			imageDataFailed(req.getPlacement(), e.getMessage());
		}
	}
	
	/**
	 * Reports the item just finished and moves the chain on. The index is taken before the counter
	 * grows: with start 3 and none done, index 3 is reported and itemsDownloaded becomes 1. With
	 * itemsToDownload 2 the next call is then loadImage(4).
	 */
	public void imageDataDownloaded(String placement) {
		final int index = startDownloadIndex + itemsDownloaded;
		NewsFlashDelegate del;
		
		itemsDownloaded++;
		
		if ((del = NewsFlash.getInstance().getDelegateForPlacement(placement)) != null)
			del.onImageDataDownloaded(placement, index);
		
		NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "imageDataDownloaded for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
		
		if (itemsDownloaded >= itemsToDownload)
			NewsFlash.getInstance().imageDataDownloadComplete(placement);
		else
			loadImage(startDownloadIndex + itemsDownloaded);
	}
	
	/**
	 * Counts and advances exactly like imageDataDownloaded, so a failed item uses up one slot of
	 * the window just as a success does.
	 */
	public void imageDataFailed(String placement, String error) {
		final int index = startDownloadIndex + itemsDownloaded;
		NewsFlashDelegate del;
		
		itemsDownloaded++;
		
		if ((del = NewsFlash.getInstance().getDelegateForPlacement(placement)) != null)
			del.onImageDataFailed(placement, index, error);
		
		NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "imageDataFailed for " + placement + ":  (" + itemsDownloaded + " of " + itemsToDownload + ")");
		
		if (itemsDownloaded >= itemsToDownload)
			NewsFlash.getInstance().imageDataDownloadComplete(placement);
		else
			loadImage(startDownloadIndex + itemsDownloaded);
	}
	
	/**
	 * Picks the window of array entries to turn into native ads from the request's start and range
	 * parameters and clamps it to the array. It then starts the chain, or reports completion at
	 * once when the window is empty.
	 */
	public void loadImages(String placement) {
		NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImages for " + placement);
		try {
			JSONArray jArray = new JSONArray(NewsFlash.getInstance().getPlacementData().get(req.getPlacement()));
			int count = jArray.length();
			
			Map<String, String> query_map = NewsFlashUtils.splitQuery(req.getParams());
			
			String startStr = "";
			if(query_map.containsKey("start"))
				startStr = query_map.get("start");

			NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "loadImages start: " + startStr);
			
			String countStr = "";
			if(query_map.containsKey("range"))
				countStr = query_map.get("range");
			
			NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "loadImages range: " + countStr);
			
			if(!startStr.isEmpty())
				startDownloadIndex = Integer.parseInt(startStr);
			
			if(!countStr.isEmpty())
				itemsToDownload = Integer.parseInt(countStr);
			
			// A missing or negative start becomes 0, and a start past the array end becomes the
			// last index. A start equal to the length is kept and leaves an empty window.
			if(startStr.isEmpty() || startDownloadIndex < 0)
				startDownloadIndex = 0;
			if(startDownloadIndex > jArray.length()) 
				startDownloadIndex = jArray.length() - 1;
			
			// With 10 entries, start 8 and range 5 keep 5 here, then 8 + 5 > 10 cuts it to 2,
			// loading indices 8 and 9. With no range, the window is everything from the start:
			// start 4 gives 6 items.
			if (countStr.isEmpty() || itemsToDownload < 0 || itemsToDownload > count)
					itemsToDownload = count;
			
			if (countStr.isEmpty() || (startDownloadIndex+itemsToDownload) > count)
				itemsToDownload = count - startDownloadIndex;
			
			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImages startDownloadIndex: " + startDownloadIndex + " and itemsToDownload: " + itemsToDownload);
			
			if (itemsToDownload > 0) {
				loadImage(startDownloadIndex);
			} else {
				// nothing to download, so report completion right away
				NewsFlash.getInstance().imageDataDownloadComplete(placement);
			}
		} catch (Exception e) {
			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "loadImages exception: " + e.getMessage());
			// On failure the counters keep the values they had when the exception was thrown.
			// After the reset in getAdsAsync, and with no range parsed yet, itemsToDownload is 0
			// and completion is reported at once.
			if (itemsToDownload > 0) {
				loadImage(startDownloadIndex);
			} else {
				NewsFlash.getInstance().imageDataDownloadComplete(placement);
			}
		}
	}
	
	public enum RequestType { AD_REQUEST, INIT };
	/**
	 * Resets the request and the download counters so the image chain for the new response starts
	 * from a clean window. The fetch then runs asynchronously and this returns at once.
	 */
	public void getAdsAsync(NewsFlashRequestObject objIn) {
		requestType = RequestType.AD_REQUEST;
		req = objIn;
		startDownloadIndex = 0;
		itemsDownloaded = 0;
		itemsToDownload = 0;
		new AsyncURLGetter().execute(this);
	}
	
	public int getItemsDownloaded() {
		return itemsDownloaded;
	}
	
	public int getItemsToDownload() {
		return itemsToDownload;
	}
	
	public NewsFlashRequestObject getRequestObject() {
		return req;
	}
	
	public RequestType getRequestType() {
		return requestType;
	}
	
	public int getStartDownloadIndex() {
		return startDownloadIndex;
	}
	
	/**
	 * Unlike getAdsAsync, leaves the download counters untouched; the reply is handled by
	 * parseInitResult.
	 */
	public void initNewsFlashAsync(NewsFlashRequestObject objIn) {
		requestType = RequestType.INIT;
		req = objIn;
		new AsyncURLGetter().execute(this);
	}
	
	/**
	 * Reads the optional server_time_ms and passes it, or null, to initCompleted. A missing or bad
	 * assets array reports failure; otherwise the assets go to DisplayManager and success is
	 * reported. A bad server_time_ms on its own does not fail init.
	 */
	public void parseInitResult(JSONObject jObj) {
		Long serverTime = null;
		try {
			if (jObj.has("server_time_ms")) {
				serverTime = jObj.getLong("server_time_ms");
			}
		} catch (JSONException e) {
			NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "JSON exception caught when getting time offset, TIMERS WILL NOT WORK: " + e.getMessage());
		}
		
		try {
			NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "parseInitResult starting assets");
			JSONArray assets = jObj.getJSONArray("assets");
			DisplayManager.getInstance().getAssets(assets);
		} catch (JSONException e) {
			NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "JSON exception caught when getting asset data: " + e.getMessage());
			NewsFlash.getInstance().initCompleted(false, serverTime);
			return;
		}
		
		NewsFlash.getInstance().initCompleted(true, serverTime);
	}
	
	/**
	 * The setters overwrite the chain counters directly; changing them while a chain is running
	 * changes which index imageDataDownloaded and imageDataFailed load next.
	 */
	public void setItemsDownloaded(int itemsDownloadedIn) {
		itemsDownloaded = itemsDownloadedIn;
	}

	public void setItemsToDownload(int itemsToDownloadIn) {
		itemsToDownload = itemsToDownloadIn;
	}
	
	public void setRequestObject(NewsFlashRequestObject reqIn) {
		req = reqIn;
		}
	
	public void setStartDownloadIndex(int startDownloadIndexIn) {
		startDownloadIndex = startDownloadIndexIn;
	}
}
