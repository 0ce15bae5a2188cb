/*
 * Shows a full-screen native ad and, when the ad's extra data turns on a carousel, lets the user
 * page through later ads of the same placement with next and previous arrows. show() checks the
 * call, records the ad, then on the UI thread resolves view ids by name, prepares the view, sets
 * up the close button and main image, reads the carousel options, computes an index window over
 * the placement's ad list and sets up the arrows and page counter before handing off to
 * populateView. populateView fills the sale sticker, title, description, countdown timer and
 * action buttons for one ad and rewires the arrows, and each arrow click calls it again with the
 * next or previous index. The fields currentAd, currentIndex, minIndex, maxIndex, ads, carousel
 * and seenAdsIds carry state between show, populateView and the click and timer callbacks.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NativeAdManager;
import com.dradavex.newsflash.NativeAdPlacement;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen layout whose extra data can turn it into a carousel over the placement's ad list,
 * with reachable pages running forward from the ad passed to show().
 */
public class FullScreenCarousel extends NewsFlashLayout
{
    /**
     * Position of the ad on screen within ads. It stays -1 unless carousel indices were computed,
     * and the arrow handlers step from its value at click time.
     */
    private int currentIndex = -1;
    /**
     * First reachable index. It is set to the shown ad's position, so the carousel never pages
     * back to ads that come before the one show() received.
     */
    private int minIndex = -1;
    /**
     * Last reachable index: minIndex + max_num_ads - 1, clamped to the last index of the list.
     * When it equals minIndex there is only one page and the carousel is turned off.
     */
    private int maxIndex = -1;
    /**
     * The placement's ad list, captured in show(). Arrow clicks read the next or previous ad from
     * it by index.
     */
    List<NativeAd> ads;
    
    /**
     * Taken from the carousel's show_counter option. It is forced to false whenever the carousel
     * ends up off, and it decides whether populateView writes the page counter text.
     */
    private boolean showNavigationDisplay = false;
    /**
     * True only while the carousel is usable. The active option sets it, and a failure in index
     * calculation, arrow images or counter setup clears it. populateView wires the arrows only
     * when it is true.
     */
    private boolean carousel = false;
    /**
     * Unique ids of every ad shown by this layout, in first-seen order and without duplicates.
     * populateView reports an impression only for ids not yet listed here, and getReportParams
     * sends the list as ids.
     */
    private List<Integer> seenAdsIds = new LinkedList<Integer>();
    
    /**
     * Hands everything to the base layout and names the log tag for this layout.
     */
    public FullScreenCarousel(Activity activity, String placementName, NewsFlashDelegate delegate, boolean isBaseView)
    {
        super(activity, placementName, delegate, isBaseView);
        setLogTag("FullScreenCarousel");
    }
    
    /**
     * This name is the prefix of every resource looked up in show(), so the resources must be
     * named fullscreencarousel_native, fullscreencarousel_closeBtn and so on.
     */
    @Override public void setLayoutName()
    {
        layoutName = "fullscreencarousel";
    }
    
    /**
     * Builds the JSON sent with a failed show: the exception text when one is given, the ad's id
     * and every seen id when an ad is given, and the layout tag. A failed put is logged, and
     * whatever was already put is still returned. For example, with ad 9 given after ads 7 and 9
     * were seen, the result holds id "9" as a string and ids [7, 9] as numbers.
     */
    @Override
    protected JSONObject getReportParams(NativeAd nativeAd, String exceptionMsg)
    {
        JSONObject params = new JSONObject();
        try
        {

            if (exceptionMsg != null)
            {
                params.put("exception", exceptionMsg);
            }

            if (nativeAd != null)
            {
                params.put("id", String.valueOf(nativeAd.getUniqueId()));
                if (seenAdsIds != null)
                {
                    JSONArray temp = new JSONArray();
                    for (int adId : seenAdsIds)
                    {
                        temp.put(adId);
                    }
                    params.put("ids", temp);
                }
            }

            // The layout entry carries the log tag, not layoutName.
            params.put("layout", LOG_TAG);
        } catch (Exception e)
        {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "getReportParams Error - " + e.toString());
        }

        return params;
    }
    
    /**
     * Entry point for showing an ad. It returns early when checkForDefaultShowErrors reports a
     * problem and calls onShowFailed for a null ad. Otherwise it records the ad and does all view
     * work in a Runnable posted to the UI thread, so it returns before the ad is on screen.
     */
    @Override public void show(final NativeAd nativeAd, Map<String, String> assets)
    {
        NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show");

        if (checkForDefaultShowErrors()) { return; }

        if (nativeAd == null) //native .show() without an ad
        {
            // A null ad gets a failure callback with a reason object, and no view is built.
            JSONObject showFailedReason = new JSONObject();

            try
            {
                showFailedReason.put("reason", "showNativeAd Call No Native Ads Found");
            } catch (Exception e)
            {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error adding showFailed reason in showNativeCardForAd. No native Ads Found");
            }

            delegate.onShowFailed("NETWORK_SHOW_FAILED", showFailedReason);

        } else
        {
            // The ad is added to seenAdsIds here, before populateView runs. populateView's
            // first-seen check is therefore already false for it and never calls
            // reportNativeAdImpression for it. In this file, this ad's impression comes from
            // reportImpression below.
            currentAd = nativeAd;    
            if (!seenAdsIds.contains(nativeAd.getUniqueId()))
                seenAdsIds.add(nativeAd.getUniqueId());

            // All view lookups and changes below run on the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override     
                public void run()
                {
                	try 
                	{
	                    // Every id is resolved by name as layoutName plus a suffix, and
	                    // getIdentifier yields 0 for a name missing from the package. layoutResId
	                    // is looked up as a layout resource, and every other name is looked up as
	                    // a view id. These lookups come first because prepareView and every setter
	                    // below take these ids.
	                    layoutResId = activity.getApplicationContext().getResources().getIdentifier(
	                            layoutName + "_native", "layout", activity.getApplicationContext().getPackageName());
	
	                    layoutID = activity.getApplicationContext().getResources().getIdentifier(
	                            layoutName + "_native", "id", activity.getApplicationContext().getPackageName());
	
	                    background = activity.getApplicationContext().getResources().getIdentifier(
	                            layoutName + "_backdrop", "id", activity.getApplicationContext().getPackageName());
	
	                    closeButton = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_closeBtn", "id", activity.getApplicationContext().getPackageName());
	
	                    mainImg = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_mainImg", "id", activity.getApplicationContext().getPackageName());
	
	                    mainImgTextPanel = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_mainImgTextPanel", "id", activity.getApplicationContext().getPackageName());
	
	                    descriptionText = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_description", "id", activity.getApplicationContext().getPackageName());
	                    
	                    timerText = activity.getApplicationContext().getResources().getIdentifier(
	                            layoutName + "_timer", "id", activity.getApplicationContext().getPackageName());
	
	                    titleBar = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_titleBar", "id", activity.getApplicationContext().getPackageName());
	
	                    titleImg = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_titleImg", "id", activity.getApplicationContext().getPackageName());
	
	                    titleText = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_title", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtn1 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn1", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnIcon1 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn1Icon", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnImg1 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn1Img", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnText1 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn1Text", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtn2 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn2", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnIcon2 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn2Icon", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnImg2 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn2Img", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnText2 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn2Text", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtn3 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn3", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnIcon3 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn3Icon", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnImg3 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn3Img", "id", activity.getApplicationContext().getPackageName());
	
	                    actionBtnText3 = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_actionBtn3Text", "id", activity.getApplicationContext().getPackageName());
	                    
	                    // The page counter, arrow and sale sticker ids are used only by the
	                    // carousel setup below and by populateView.
	                    pageCounter = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_pageCounter", "id", activity.getApplicationContext().getPackageName());
	                    
	                    pageCounterBg = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_pageCounterBackground", "id", activity.getApplicationContext().getPackageName());
	                    
	                    pageCounterText = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_pageCounterText", "id", activity.getApplicationContext().getPackageName());
	                    
	                    nextBtn = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_nextBtn", "id", activity.getApplicationContext().getPackageName());
	                    
	                    prevBtn = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_prevBtn", "id", activity.getApplicationContext().getPackageName());
	                    
	                    saleSticker = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_saleSticker", "id", activity.getApplicationContext().getPackageName());
	                    
	                    saleStickerImg = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_saleStickerImg", "id", activity.getApplicationContext().getPackageName());
	                    
	                    saleStickerText = activity.getApplicationContext().getResources()
	                            .getIdentifier(layoutName + "_saleStickerText", "id", activity.getApplicationContext().getPackageName());
	
	                    // Runs after every id is resolved and before any setter touches a view.
	                    prepareView();
	
	                    // This parse sits outside the inner try. Malformed extra data goes to the
	                    // outer catch, which fails the show, and nothing after prepareView runs.
	                    JSONObject extraData = new JSONObject(nativeAd.getExtraData());
	
	                    // Stays null when extra data has no close_button asset, and is then passed
	                    // as null to setCloseButtonImg.
	                    String closeButtonImgUrl = null;
	                    try
	                    {
	                        // Parsed again inside the inner try, so a JSON error in the close
	                        // button section is logged and skipped instead of failing the whole
	                        // show.
	                        extraData = new JSONObject(nativeAd.getExtraData());
	
	                        if (extraData.has("close_button"))
	                        {
	                            JSONObject closeButtonInfo = extraData.getJSONObject("close_button");
	                            if (closeButtonInfo != null)
	                            {
	                                // retriveAssetPath takes the asset object and the names of its
	                                // checksum and url keys. It is called the same way for every
	                                // asset in this file.
	                                if (closeButtonInfo.has("asset"))
	                                    closeButtonImgUrl = DisplayManager.getInstance().retriveAssetPath(closeButtonInfo.getJSONObject("asset"), "asset_checksum", "asset_url");
	    
	                                // close_delay is read as a long and passed, with the close
	                                // button id, to delayCloseButtonActivation.
	                                if (null != closeButtonInfo && closeButtonInfo.has("close_delay"))
	                                {
	                                    delayCloseButtonActivation(closeButton, closeButtonInfo.getLong("close_delay"));
	                                }
	                            }
	                        }
	                    } catch (JSONException e)
	                    {
	                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
	                                "Exception caught when parsing extra data: " + e.getMessage());
	                    }
	                    
	                    // If the close button image can't be set, the view is destroyed and
	                    // nothing further runs. onShowFailed is called only from the outer catch,
	                    // not on this path.
	                    if (false == setCloseButtonImg(closeButton, closeButtonImgUrl))
	                    {
	                        destroyView();
	                    }
	                    else
	                    {
	                        setCloseButtonClick(closeButton, layoutID, isBaseView);
	                        
	                        // A failed main image likewise destroys the view before any carousel
	                        // or populate step runs.
	                        if (false == setImage(mainImg, nativeAd.getMainImgUri()))
	                        {
	                            destroyView();
	                        }
	                        else
	                        {
	
	                            // With no video URL, the impression is reported now. With a video
	                            // URL, this code reports none.
	                            if (nativeAd.getVideoUrl() == null || nativeAd.getVideoUrl().isEmpty())
	                            { // Nothing to wait for; Ad is done being shown.
	                                reportImpression();
	                            }
	                            
	                            // Defaults to one page. Indices are computed only when an active
	                            // carousel option sets max_num_ads above 1.
	                            int num_ads_to_show = 1;
	                            if (extraData.has("carousel"))
	                            {
	                            	NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Ad defines carousel, parsing options");
	                            	try 
	                            	{
	                            		JSONObject carousel_options = extraData.getJSONObject("carousel");
	                            		// Only an explicit active: true turns the carousel on, and
	                            		// max_num_ads and show_counter are read only in that case.
	                            		// An error here is only logged, leaving carousel and the
	                            		// other values as far as they had been set.
	                            		if (null != carousel_options && carousel_options.has("active") 
												&& (true == carousel_options.getBoolean("active")))
										{
	                            			carousel = true;
	                            			
	                            			if (carousel_options.has("max_num_ads"))
	                            			{
	                            				num_ads_to_show = carousel_options.getInt("max_num_ads");
	                            			}
	                            			
	                            			if (carousel_options.has("show_counter"))
	                            			{
	                            			    showNavigationDisplay = carousel_options.getBoolean("show_counter");
	                            			}
										}
	                            	}
	                            	catch (Exception e)
	                            	{
	                            		NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
		                                        "Exception caught when parsing carousel options: " + e.getMessage());
	                            	}
	                            	
	                            	// The counter is made visible only when show_counter is true
	                            	// and a navigation_display object exists. This runs only when
	                            	// the carousel key is present.
	                            	if (true == showNavigationDisplay && extraData.has("navigation_display"))
                                    {
                                        setViewVisibility(pageCounter, View.VISIBLE);
                                    }
                                    else
                                    {
                                    	setViewVisibility(pageCounter, View.GONE);
                                    }
	                            }
	                            
	                            // A carousel with a single page skips the index calculation, which
	                            // leaves minIndex equal to maxIndex in a fresh layout, so the
	                            // checks below turn it off.
	                            if (true == carousel && 1 < num_ads_to_show)
	                            {
	                            	NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Calculating Carousel indices");
	                            	try
	                            	{
		                            	// The ad list comes from the placement named by the ad and
		                            	// is kept in ads for the arrow handlers. If the placement
		                            	// or its list is missing, no index is set here.
		                            	NativeAdPlacement nap = NativeAdManager.getInstance().getNativeAdPlacement(nativeAd.getPlacementName());
		                            	if (null != nap && null != nap.getNativeAds())
		                            	{
		                            		ads = nap.getNativeAds();
		                            		
		                            		// The window starts at the shown ad, so the previous
		                            		// arrow is hidden on the first page.
		                            		currentIndex = ads.indexOf(nativeAd); 
		                            		minIndex = currentIndex;
		                            		// ads.size()-1-minIndex counts the ads after the shown
		                            		// one. With 10 ads, the shown ad at 2 and max_num_ads
		                            		// 3, the test 3 > 7 is false, so maxIndex is 4 and
		                            		// pages 2..4 are reachable. With 4 ads and the shown
		                            		// ad at 2, the test 3 > 1 is true, so maxIndex is
		                            		// clamped to the last index, 3.
		                            		if (num_ads_to_show > ads.size()-1-minIndex)
		                            		{
		                            			maxIndex = ads.size()-1;
	                            			}
		                            		else
		                            		{
		                            			maxIndex = minIndex + num_ads_to_show - 1;
		                            		}
		                            	}
	                            	}
	                            	catch (Exception e)
	                            	{
	                            		// Any error while computing the indices turns the carousel
	                            		// off.
	                            		NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
		                                        "Exception caught when calculating carousel indicies: " + e.getMessage());
	                            		carousel = false;
	                            	}
	                            }
                            
	                            // Arrows need an active carousel with more than one page and a
	                            // navigation_button object. Every other case falls to the else
	                            // below, which turns the carousel off.
	                            if (true == carousel && maxIndex != minIndex 
	                            		&& extraData.has("navigation_button"))
	                            {
                            		NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Putting on navigation buttons");
                            		try
                            		{
		                            	JSONObject nav_button = extraData.getJSONObject("navigation_button");
		                            	// Both arrows share one image taken from the button's
		                            	// asset. With no asset the url is null, and the carousel
		                            	// is turned off.
		                            	String nav_button_url = (nav_button.has("asset") 
		                                		? DisplayManager.getInstance().retriveAssetPath(nav_button.getJSONObject("asset"), "asset_checksum", "asset_url") 
		                                				: null);
		                            	
		                            	if (null != nav_button_url)
		                            	{
		                            		// The || stops after a failed next image, so prev is
		                            		// then not set. Either failure turns the carousel off,
		                            		// but the color and counter steps below still run.
		                            		if (false == setButtonImg(nextBtn, nav_button_url)  
		                            				|| false == setButtonImg(prevBtn, nav_button_url))
		                            		{
		                            			carousel = false;
		                            		}
		                            		
		                            		// Color 
		                            		JSONObject asset = nav_button.getJSONObject("asset");
			                                // asset_color tints both arrows the same way.
			                                if (asset.has("asset_color"))
			                                {
			                                    setColorFilter(nextBtn, asset.getString("asset_color"));
			                                    setColorFilter(prevBtn, asset.getString("asset_color"));
			                                }
		                            		
		                            		// With the counter on, navigation_display is required.
		                            		// A missing key throws into the catch below, which
		                            		// turns the carousel off.
		                            		if (true == showNavigationDisplay)
		                            		{
		                            			JSONObject nav_display = extraData.getJSONObject("navigation_display");
		                            			JSONObject nav_display_asset = (nav_display.has("asset") ? nav_display.getJSONObject("asset") : null);
		                            			JSONObject nav_display_text = (nav_display.has("text") ? nav_display.getJSONObject("text") : null);
		                            			
		                            			String nav_display_url = DisplayManager.getInstance().retriveAssetPath(nav_display_asset, "asset_checksum", "asset_url");
		                            			// The counter background must resolve and load, or
		                            			// the whole carousel is turned off, not only the
		                            			// counter.
		                            			if (null != nav_display_url && setButtonImg(pageCounterBg, nav_display_url))
		                            			{
		                            				if (nav_display_asset.has("asset_color"))
					                                {
					                                    setColorFilter(pageCounterBg, nav_display_asset.getString("asset_color"));
					                                }
		                            				// The text object is optional, and its color and
		                            				// font are applied only when present.
		                            				if (nav_display_text != null && nav_display_text.has("text_color"))
					                                {
					                                    setTextColor(pageCounterText, nav_display_text.getString("text_color"));
					                                }
		                            				// A font is applied only when both font_url and
		                            				// font_checksum are given. Either one alone is
		                            				// ignored.
		                            				if (nav_display_text != null && nav_display_text.has("font_url") )
                                                    {
                                                        if (nav_display_text.has("font_checksum")) 
                                                        {
                                                            setTextFont(pageCounterText, nav_display_text, "font_url", "font_checksum");
                                                        }
                                                    }
		                            			}
		                            			else
		                            			{
		                            				carousel = false;
		                            			}
		                            		}
		                            	}
		                            	else
		                            	{
		                            		carousel = false;
		                            	}
                            		}
                            		catch (Exception e)
                            		{
                            			// Any error while setting up navigation turns the carousel
                            			// off.
                            			NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
		                                        "Exception caught when putting on navigation buttons: " + e.getMessage());
                            			carousel = false;
                            		}
	                            }
	                            else
	                            {
	                            	carousel = false;
	                            }
	                            
	                            // Final gate. With the carousel off or a single page, the arrows
	                            // and counter are hidden and showNavigationDisplay is cleared, so
	                            // populateView neither wires arrows nor writes the counter.
	                            if (true == carousel && maxIndex != minIndex)
	                            {
	                            	NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Carousel is on with pageCounter? " + showNavigationDisplay);
	                            }
	                            else
	                            {
	                            	NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Carousel is off");
	                            	setViewVisibility(nextBtn, View.GONE);
		                            setViewVisibility(prevBtn, View.GONE);
		                            setViewVisibility(pageCounter, View.GONE);
		                            showNavigationDisplay = false;
	                            }
	                            
	                            // currentIndex is -1 here when no carousel indices were computed.
	                            // populateView uses it only for the arrows and counter, which are
	                            // then skipped.
	                            populateView(nativeAd, currentIndex);
	                        }   
	                    }
                	}catch(Exception e)
                	{
                		// An error here, such as malformed extra data, fails the show and takes
                		// down the prepared view.
                		NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "Uncaught error: " + e.getMessage());
                		delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(currentAd, e.getMessage()));
                		destroyView();
                		DisplayManager.getInstance().onDismiss(true);
                	}  
                }
            });
        }
    }
    
    /**
     * Renders one ad into the prepared view; called from show() and from each arrow click. It
     * makes the ad and index current, reports an impression the first time an ad id appears, sets
     * the main image and fills each optional section from extra data. While the carousel is on, it
     * rewires the arrows and counter for the new index. Any uncaught error is only logged, and the
     * view stays as far as it had been set.
     */
    private void populateView(NativeAd newAd, int newIndex)
    {
    	try 
    	{
    		// Changing currentAd here is what the previous ad's timer checks in order to stop
    		// ticking.
    		currentAd = newAd;
    		currentIndex = newIndex;
    		
    		// Impressions are counted once per ad id for the life of this layout, so returning to
    		// a page already seen reports nothing.
    		if (!seenAdsIds.contains(newAd.getUniqueId()))
    		{
    			seenAdsIds.add(newAd.getUniqueId());
    			NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
    		}
    		
    		// A failed main image destroys the view and skips every section below.
    		if (false == setImage(mainImg, newAd.getMainImgUri()))
            {
                destroyView();
            }
            else
            {
                // final because the timer Runnable re-reads the timer object from it on every
                // tick.
                final JSONObject extraData = new JSONObject(newAd.getExtraData());
                
                // sale_sticker
                boolean showSaleText = false;
                String saleStickerImgUrl = null;
                JSONObject saleStickerTextInfo = null;
                
                // title
                boolean showTitleText = false;
                String titleImgUrl = null;
                JSONObject titleTextInfo = null;
                
                // description
                boolean showMainImgText = false;
                JSONObject descriptionTextInfo = null;
                
                // timer
                boolean showTimerText = false;
                
                // action buttons
                boolean showAnyActionButtons = false;
                
                // PART 0: Sale Sticker
                showSaleText = extraData.has("sale_sticker");
                // Each section follows one pattern: its container is shown when the key exists,
                // the flag drops to false on a failed text or asset or any exception, and the
                // container is hidden afterwards when the flag is false. A sale sticker without a
                // nested text string keeps the flag true.
                if (true == showSaleText)
                {
                    setViewVisibility(saleSticker, View.VISIBLE);
                    try
                    {
                        JSONObject saleStickerInfo = extraData.getJSONObject("sale_sticker");
                        if (saleStickerInfo.has("text"))
                        {
                            JSONObject textAttributes = saleStickerInfo.getJSONObject("text");
                            saleStickerTextInfo = textAttributes;
                            if (textAttributes.has("text"))
                            {
                                // The flag takes setFieldText's result, so a false return hides
                                // the sticker.
                                showSaleText = setFieldText(saleStickerText, textAttributes.getString("text"));
                            }
                        }
                        
                        if (saleStickerInfo.has("asset"))
                        {
                            JSONObject asset = saleStickerInfo.getJSONObject("asset");
                            saleStickerImgUrl = DisplayManager.getInstance().retriveAssetPath(asset, "asset_checksum", "asset_url");
        
                            // A null path or a failed image hides the sticker even when its text
                            // was set, and the color filter is still applied.
                            if (saleStickerImgUrl == null || !setButtonImg(saleStickerImg, saleStickerImgUrl))
                            {
                                showSaleText = false;
                            }
                            if (asset.has("asset_color"))
                            {
                                setColorFilter(saleStickerImg, asset.getString("asset_color"));
                            }
                        }
    
                        // Text color and font come only from the text object and are applied after
                        // the image step.
                        if (null != saleStickerTextInfo)
                        {
                            if (saleStickerTextInfo.has("text_color"))
                            {
                                setTextColor(saleStickerText, saleStickerTextInfo.getString("text_color"));
                            }
                            // Font
                            if (saleStickerTextInfo.has("font_url") )
                            {
                                if (saleStickerTextInfo.has("font_checksum")) 
                                {
                                    setTextFont(saleStickerText, saleStickerTextInfo,"font_url", "font_checksum");
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        showSaleText = false;
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
                                "Exception caught when setting up sale sticker: " + e.getMessage());
                    }
    
                }
                if (false == showSaleText)
                {
                    setViewVisibility(saleSticker, View.GONE);
                }
    
                // PART 1: Title
                showTitleText = extraData.has("title");
                // Same pattern as the sale sticker, with the title bar as the container and the
                // title image as the asset.
                if (true == showTitleText)
                {
                    setViewVisibility(titleBar, View.VISIBLE);
                    try
                    {
                        JSONObject titleInfo = extraData.getJSONObject("title");
    
                        if (titleInfo.has("text"))
                        {
                            JSONObject textAttributes = titleInfo.getJSONObject("text");
                            titleTextInfo = textAttributes;
                            if (textAttributes.has("text"))
                            {
                                showTitleText = setFieldText(titleText, titleTextInfo.getString("text"));
                            }
                        }
    
                        if (titleInfo.has("asset"))
                        {
                            JSONObject asset = titleInfo.getJSONObject("asset");
                            titleImgUrl = DisplayManager.getInstance().retriveAssetPath(asset, "asset_checksum", "asset_url");
                            
                            // A title asset that fails to resolve or load hides the whole title
                            // bar, text included.
                            if (titleImgUrl == null || !setButtonImg(titleImg, titleImgUrl))
                            {
                                showTitleText = false;
                            }
                            if (asset.has("asset_color"))
                            {
                                setColorFilter(titleImg, asset.getString("asset_color"));
                            }
                        }
    
                        if (null != titleTextInfo)
                        {
                            if (titleTextInfo.has("text_color"))
                            {
                                setTextColor(titleText, titleTextInfo.getString("text_color"));
                            }
                            // Font
                            if (titleTextInfo.has("font_url"))
                            {
                                if (titleTextInfo.has("font_checksum"))
                                {
                                    setTextFont(titleText, titleTextInfo, "font_url", "font_checksum");
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        showTitleText = false;
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
                                "Exception caught when setting up title: " + e.getMessage());
                    }
    
                }
                if (false == showTitleText)
                {
                    setViewVisibility(titleBar, View.GONE);
                }
    
                // PART 2: Main Image Description text
                showMainImgText = extraData.has("description");
                // Unlike the other sections, a description without a text object keeps the panel
                // visible with nothing set.
                if (true == showMainImgText)
                {
                    setViewVisibility(mainImgTextPanel, View.VISIBLE);
                    try
                    {
                        JSONObject descriptionInfo = extraData.getJSONObject("description");
                        if (descriptionInfo.has("text"))
                        {
                            descriptionTextInfo = descriptionInfo.getJSONObject("text");
                            // getString throws when the text object has no text key, and the catch
                            // turns that into a hidden panel.
                            showMainImgText = setFieldText(descriptionText, descriptionTextInfo.getString("text"));
    
                            if (descriptionTextInfo.has("text_color"))
                            {
                                setTextColor(descriptionText, descriptionTextInfo.getString("text_color"));
                            }
                            // Font
                            if (descriptionTextInfo.has("font_url") )
                            {
                                if (descriptionTextInfo.has("font_checksum")) 
                                {
                                    setTextFont(descriptionText, descriptionTextInfo,"font_url", "font_checksum");
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        showMainImgText = false;
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
                                "Exception caught when setting up description: " + e.getMessage());
                    }
    
                }
                if (false == showMainImgText)
                {
                    setViewVisibility(mainImgTextPanel, View.GONE);
                }
    
                // PART 3: Timer (Countdown) text
                showTimerText = extraData.has("timer") 
                		&& (NewsFlash.getInstance().getOffsetTime() != null);        // Part 3.1 check if offset had been defined
                // The countdown needs both a timer key and a non-null offset from NewsFlash,
                // because the offset is added to end_time_ms in each tick.
                if (true == showTimerText)
                {
                    setViewVisibility(timerText, View.VISIBLE);
                    try
                    {
                        JSONObject timerInfo = extraData.getJSONObject("timer");
                        // Without end_time_ms, the timer is hidden.
                        if (timerInfo.has("end_time_ms"))           // Part 3.2 check if we have an end timer defined on the timer info
                        {
                            if (timerInfo.has("text_color"))
                            {
                                setTextColor(timerText, timerInfo.getString("text_color"));
                            }
                            // Font
                            if (timerInfo.has("font_url") )
                            {
                                if (timerInfo.has("font_checksum")) 
                                {
                                    setTextFont(timerText, timerInfo, "font_url", "font_checksum");
                                }
                            }
    
                            // Part 3.2.1 enable timer
                            final Handler handler = new Handler();
                            // new Handler() binds to the calling thread's Looper, which here is
                            // the UI thread, since populateView runs from show's UI Runnable or
                            // from an arrow click. A delay of 0 runs the first tick as soon as the
                            // queue reaches it, and each later tick is reposted 500 ms after the
                            // one before.
                            handler.postDelayed(new Runnable()
                            {
                                // The id of the ad this timer belongs to, captured when the
                                // Runnable is created.
                                int adId = currentAd.getUniqueId();    
                                @Override public void run()
                                {
                                    try 
                                    {
                                        // Stop ticking once another ad is displayed
                                        if (currentAd.getUniqueId() != adId) 
                                        {
                                            return;
                                        }
                                        
                                        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG,"Timer tick");
	                                    
	                                    JSONObject timerInfo = extraData.getJSONObject("timer");
	    
	                                    // Remaining ms = end_time_ms + offset - now. With
	                                    // end_time_ms 1,000,000, offset 5,000 and now 1,003,000,
	                                    // this gives 2,000, so the tick reposts itself. At zero or
	                                    // below, it stops.
	                                    long remainingTimeForAd = timerInfo.getLong("end_time_ms") + NewsFlash.getInstance().getOffsetTime() - System.currentTimeMillis();
	    
	                                    String remainingTime = LayoutUtils.getInstance().formatTime(remainingTimeForAd);
	    
	                                    // A non-empty prefix and suffix are each joined to the
	                                    // time with one space, as prefix + " " + time + " " +
	                                    // suffix.
	                                    if (timerInfo.has("prefix"))
	                                    {
	                                        String prefix = timerInfo.getString("prefix");
	                                        if (prefix != null && !prefix.isEmpty())
	                                        {
	                                            remainingTime = prefix + " " + remainingTime;
	                                        }
	                                    }
	                                    if (timerInfo.has("suffix"))
	                                    {
	                                        String suffix = timerInfo.getString("suffix");
	                                        if (suffix != null && !suffix.isEmpty())
	                                        {
	                                            remainingTime = remainingTime + " " + suffix;
	                                        }
	                                    }
	                                    setFieldText(timerText, remainingTime);
	    
	                                    // Reposting only while time remains is what keeps the
	                                    // countdown going. A final tick at zero or below ends it.
	                                    if (remainingTimeForAd > 0L)
	                                    {
	                                        handler.postDelayed(this, 500);
	                                    }
	                                    else
	                                    {
	                                        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG,"Ad Expired");
	                                        //If timer runs out. Hide action buttons
	                                        setViewVisibility(actionBtn1, View.GONE);
	                                        setViewVisibility(actionBtn2, View.GONE);
	                                        setViewVisibility(actionBtn3, View.GONE);
	                                        if (timerInfo.has("end_text"))
	                                        {
	                                            setFieldText(timerText, timerInfo.getString("end_text"));
	                                        }
	                                    }
                                    } catch (Exception e)
                                    {
                                        // A tick error hides the timer, and since nothing reposts,
                                        // ticking stops.
                                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
                                                "Exception caught in timer update: " + e.getMessage());
                                        setViewVisibility(timerText, View.GONE);
                                    }
                                }
                            }, 0);
                        }
                        else
                        {
                            showTimerText = false;
                        }
                    } catch (Exception e)
                    {
                        showTimerText = false;
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught when setting up timer: " + e.getMessage());
                    }
                }
                // Part 3.2, part 3.1 not enabled
                if (false == showTimerText)
                {
                    // The warning fires only for the missing-offset case. A missing end_time_ms or
                    // a setup exception hides the timer without it.
                    setViewVisibility(timerText, View.GONE);
                    if (extraData.has("timer") && (NewsFlash.getInstance().getOffsetTime() == null))
                    {
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Timer defined, but Newsflash doesn't have an offset");
                    }
                }
    
                // PART 4: Action Buttons
                showAnyActionButtons = extraData.has("action_buttons");
                // Buttons fill fixed slots by count: one goes to middle slot 2, two go to outer
                // slots 1 and 3, and three or more fill all three slots, ignoring any entries past
                // the third. setupButton receives the array index, and a false return hides only
                // that slot.
                if (true == showAnyActionButtons)
                {
                    try
                    {
                        JSONArray actionInfos = extraData.getJSONArray("action_buttons");
                        NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "Found " + actionInfos.length() + " action buttons");
                        // An empty array counts as no buttons.
                        if (actionInfos.length() != 0)
                        {
                            if (actionInfos.length() == 1)
                            {
                                setViewVisibility(actionBtn1, View.GONE);
                                setViewVisibility(actionBtn2, View.VISIBLE);
                                setViewVisibility(actionBtn3, View.GONE);
    
                                if (false == setupButton(actionInfos.getJSONObject(0), 0, actionBtnText2, actionBtnIcon2, actionBtnImg2))
                                {
                                    setViewVisibility(actionBtn2, View.GONE);
                                }
                            }
                            else if (actionInfos.length() == 2)
                            {
                                setViewVisibility(actionBtn1, View.VISIBLE);
                                setViewVisibility(actionBtn2, View.GONE);
                                setViewVisibility(actionBtn3, View.VISIBLE);
    
                                if (false == setupButton(actionInfos.getJSONObject(0), 0, actionBtnText1, actionBtnIcon1, actionBtnImg1))
                                {
                                    setViewVisibility(actionBtn1, View.GONE);
                                }
                                if (false == setupButton(actionInfos.getJSONObject(1), 1, actionBtnText3, actionBtnIcon3, actionBtnImg3))
                                {
                                    setViewVisibility(actionBtn3, View.GONE);
                                }
                            }
                            else
                            {
                                setViewVisibility(actionBtn1, View.VISIBLE);
                                setViewVisibility(actionBtn2, View.VISIBLE);
                                setViewVisibility(actionBtn3, View.VISIBLE);
    
                                if (false == setupButton(actionInfos.getJSONObject(0), 0, actionBtnText1, actionBtnIcon1, actionBtnImg1))
                                {
                                    setViewVisibility(actionBtn1, View.GONE);
                                }
    
                                if (false == setupButton(actionInfos.getJSONObject(1), 1, actionBtnText2, actionBtnIcon2, actionBtnImg2))
                                {
                                    setViewVisibility(actionBtn2, View.GONE);
                                }
    
                                if (false == setupButton(actionInfos.getJSONObject(2), 2, actionBtnText3, actionBtnIcon3, actionBtnImg3))
                                {
                                    setViewVisibility(actionBtn3, View.GONE);
                                }
                            }
                        }
                        else
                        {
                            showAnyActionButtons = false;
                        }
                    } catch (Exception e)
                    {
                        showAnyActionButtons = false;
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG,
                                "Exception caught when setting up action buttons: " + e.getMessage());
                    }
                }
    
                // Hides every slot when the key is missing, the array is empty or setup threw.
                if (false == showAnyActionButtons)
                {
                    NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "No action buttons");
                    setViewVisibility(actionBtn1, View.GONE);
                    setViewVisibility(actionBtn2, View.GONE);
                    setViewVisibility(actionBtn3, View.GONE);
                }
                
                // The arrows are rewired on every call because their bounds tests use the new
                // currentIndex. Any old listener is removed first, so an arrow hidden at a bound
                // keeps none.
                if (true == carousel)
                {
                	// Arrows
                	View v = activity.findViewById(prevBtn);
                	if (v.hasOnClickListeners())
                		v.setOnClickListener(null);
                	if (currentIndex == minIndex)
                	{
                		setViewVisibility(prevBtn, View.GONE);
                	}
                	else
                	{
                		setViewVisibility(prevBtn, View.VISIBLE);
                		// The handler reads currentIndex at click time and steps back by one. That
                		// re-enters populateView, which rewires both arrows for the new page.
                		v.setOnClickListener(new View.OnClickListener() 
                		{
	                        @Override
	                        public void onClick(View v)
	                        {
	                        	populateView(ads.get(currentIndex-1), currentIndex-1);
	                        }
						});
                	}                	
                	v = activity.findViewById(nextBtn);
                	if (v.hasOnClickListeners())
                		v.setOnClickListener(null);
                	// With minIndex 2 and maxIndex 4, page 4 hides the next arrow and page 2 hides
                	// the previous one, while page 3 shows both.
                	if (currentIndex == maxIndex)
                	{
                		setViewVisibility(nextBtn, View.GONE);
                	}
                	else
                	{
                		setViewVisibility(nextBtn, View.VISIBLE);
                		v.setOnClickListener(new View.OnClickListener() 
                		{
                            @Override
                            public void onClick(View v)
                            {
                            	// Steps forward by one from the current index; the bounds test
                            	// above keeps this from running past maxIndex.
                            	populateView(ads.get(currentIndex+1), currentIndex+1);
                            }
						});
                	}
                	
                	// Page Counter Text
                	NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "nav display?: " + showNavigationDisplay 
                	        + " and new text: " + (currentIndex - minIndex + 1) + "/" + (maxIndex - minIndex + 1));
                    // The counter shows the position within the window. At currentIndex 3 with
                    // minIndex 2 and maxIndex 4, it reads 2/3.
                    if (true == showNavigationDisplay)
                    {
                        setFieldText(pageCounterText, (currentIndex - minIndex + 1) + "/" + (maxIndex - minIndex + 1));
                    }
                }
            }
    	}
    	catch (Exception e)
    	{
    		// Errors are only logged, and sections already set stay as they are.
    		NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught trying to update carousel: " +e.getMessage());
    	}
    }

}
