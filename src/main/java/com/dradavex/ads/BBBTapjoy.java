/*
 * Connects one Tapjoy placement to the ad mediator. load and show each either request new content
 * or act on content already held, and Tapjoy's placement and video callbacks then report load,
 * show and dismiss results back through BBBMediator. autoShowPlacement records which entry point
 * started the pending request, so the callbacks know whether to report a load or a show result and
 * whether to display content as soon as it is ready. The video callbacks set isVideo and
 * isVideoCompleted, and onContentDismiss reads them to tell a finished view from an early close.
 */
package com.dradavex.ads;

import com.dradavex.newsflash.NewsFlash;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

/**
 * Adapts one Tapjoy placement to the mediator. A non-null tapjoyPlacement means a request is
 * pending or content is held. It is cleared on request failure, on an empty response and on
 * dismiss, so the next load or show requests fresh content.
 */
public class BBBTapjoy extends BBBNetwork implements TJPlacementListener, TJPlacementVideoListener
{
	private static final String LOG_TAG = BBBTapjoy.class.getSimpleName();
	private TJPlacement tapjoyPlacement = null;
	/**
	 * Set by onVideoComplete. It is cleared by show, onVideoStart and onContentDismiss, so it only
	 * describes the content currently on screen.
	 */
	private boolean isVideoCompleted = false;
	/**
	 * Set only by onVideoStart. While it is false, a dismiss is reported as a plain dismissal,
	 * without any completion check.
	 */
	private boolean isVideo = false;
	/**
	 * True when show() started the pending request and false when load() did. The request
	 * callbacks use it to choose between showFailed and loadFailed, and onContentReady uses it to
	 * choose between showing the content and reporting loadSucceeded.
	 */
	private boolean autoShowPlacement;

	/**
	 * Forwards the action id only while the SDK is connected. Otherwise the action is logged and
	 * dropped, with nothing queued for later.
	 */
	static public void completeAction(String actionID)
	{
		if (!Tapjoy.isConnected()) {
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: Tapjoy not ready");
		}
		else
		{
			Tapjoy.actionComplete(actionID);
		}
	}

	@Override
	public void setChildDirected()
	{
		Tapjoy.belowConsentAge(true);
	}

	@Override
	public void initReal(String userId)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "initReal ");
		// A network configured with only a placement name still requests content, using that name
		// as the Tapjoy placement id.
		if (placement_id == null || placement_id.equals("")) {
			BBBLogger.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "placement id is not set, using placement name instead");
			placement_id = placement;
		}
	}

	@Override
	public void revokeDataConsent()
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_ALL, LOG_TAG, "revokeDataConsent");
		Tapjoy.setUserConsent("0");
	}

	@Override
	public void load(String param)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "load");
		// Start time for the latency that onContentReady reports. For example, a load at 1000 ms
		// and a callback at 1350 ms give "350".
		latencyTime = System.currentTimeMillis();
		if (!Tapjoy.isConnected()) {
			BBBLogger.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: Tapjoy not ready");
			BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		} else if (placement_id.isEmpty()) {
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
			BBBMediator.loadFailed(this, event);
		} else if (tapjoyPlacement == null) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "load placement " + placement_id);
			tapjoyPlacement = Tapjoy.getPlacement(placement_id, this);
			tapjoyPlacement.setVideoListener(this);
			autoShowPlacement = false;
			tapjoyPlacement.requestContent();
		} else {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "currently loading " + tapjoyPlacement.getName());
			if (tapjoyPlacement.isContentReady()) {
				BBBMediator.loadSucceeded(this);
			}
		}
	}

	@Override
	public void show(String param)
	{
		latencyTime = System.currentTimeMillis();
		// Cleared before every show, so dismissing non-video content is not judged by a previous
		// video's flags.
		isVideoCompleted = false;
		isVideo = false;
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show");
		if (!Tapjoy.isConnected()) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "ERROR: Tapjoy not ready");
			BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_NOT_READY));
		} else if (placement_id.isEmpty()) {
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_MISSING_DATA);
			event.addData("reason", "missing placement id");
			BBBMediator.showFailed(this, event);
		} else if (tapjoyPlacement == null) {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "load event " + placement_id);
			tapjoyPlacement = Tapjoy.getPlacement(placement_id, this);
			tapjoyPlacement.setVideoListener(this);
			autoShowPlacement = true;
			tapjoyPlacement.requestContent();
		} else {
			BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "show event " + placement_id);
			// Content from an earlier load is shown only if it is available; otherwise the show
			// fails with NETWORK_SHOW_FAILED.
			if (tapjoyPlacement.isContentAvailable()) {
				tapjoyPlacement.showContent();
			}
			else {
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
		}
	}

	@Override
	public String getClassName()
	{
		return BBBTapjoy.class.getSimpleName();
	}

	@Override
	public void registerEventListener()
	{
		// Each call registers this adapter and also a new BBBTapjoyEventListener instance with the
		// broadcaster.
		BBBEventBroadcaster.getInstance().addEventListener(this);

		BBBEventBroadcaster.getInstance().addEventListener(new BBBTapjoyEventListener());
	}

	@Override
	public void onRequestSuccess(TJPlacement placement)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRequestSuccess " + placement.isContentAvailable());
		// When content is available, nothing is reported here; the outcome comes later from
		// onContentReady.
		if (!placement.isContentAvailable()) {
			// Dropped first, as on a request failure, so that the next load or show requests anew.
			tapjoyPlacement = null;
			if (autoShowPlacement) {
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_SHOW_FAILED));
			}
			else {
				BBBMediator.loadFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_LOAD_FAILED));
			}
		}
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRequestFailure " + error.code + ": " + error.message);
		BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
		event.addData("errorCode", error.code);
		event.addData("errorMsg", error.message);
		// The failure goes to whichever of load or show started the request, carrying Tapjoy's
		// error code and message.
		if (autoShowPlacement) {
			BBBMediator.showFailed(this, event);
		}
		else {
			BBBMediator.loadFailed(this, event);
		}
		tapjoyPlacement = null;
	}

	@Override
	public void onContentReady(TJPlacement placement)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "contentIsReady");
		// Content is ready but not available, so only a latency report is sent, measured from the
		// latencyTime set by load or show.
		if (!placement.isContentAvailable()) {
			BBBNetworkEvent event = new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_ERROR_CALLBACK);
			BBBReporter.getReporter("ClarkKent").createReport("latency", this.placement);
			event.addData("latency", String.valueOf(System.currentTimeMillis() - latencyTime));
			BBBReporter.getReporter("ClarkKent").finalizeReport(this.placement, placement_id, name, event);
		}
		else
		{
			// In auto-show mode the content is displayed immediately, and onContentShow then
			// reports showSucceeded.
			if (autoShowPlacement)
			{
				placement.showContent();
			}
			else
			{
				BBBMediator.loadSucceeded(this);
			}
		}
	}

	@Override
	public void onContentShow(TJPlacement placement)
	{
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onContentShow");
		BBBMediator.showSucceeded(this);
	}

	@Override
	public void onContentDismiss(TJPlacement placement) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onContentDismiss");
		// A fully watched video is dismissed with NETWORK_VIEW_COMPLETE. A video closed early is
		// reported as showFailed with NETWORK_VIEW_INCOMPLETE. Non-video content is dismissed with
		// a null event.
		if (isVideo) {
			if (isVideoCompleted) {//its a video and it was fully watched
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "video was fully watched");
				BBBMediator.dismissed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_COMPLETE));
			}
			else {
				BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "video was prematurely dismissed");
				BBBMediator.showFailed(this, new BBBNetworkEvent(BBBNetworkEvent.AdError.NETWORK_VIEW_INCOMPLETE));
			}
		}
		else {
			BBBMediator.dismissed(this, null);
		}
		// Resetting here makes the next load or show start from a fresh request and clean video
		// flags.
		isVideoCompleted = false;
		isVideo = false;
		tapjoyPlacement = null;
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest action, String product) {
		// Purchase and reward requests from the placement are only logged and never acted on.
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onPurchaseRequest: " + product);
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest action, String product, int amount) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onRewardRequest: " + product);
	}

	@Override
	public void onVideoStart(TJPlacement placement) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onVideoStart");
		// Marks the shown content as a video. From now on, a dismiss without onVideoComplete
		// counts as incomplete.
		isVideoCompleted = false;
		isVideo = true;
	}

	@Override
	public void onVideoComplete(TJPlacement placement) {
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onVideoComplete for " + placement.getName());
		isVideoCompleted = true;
	}

	@Override
	public void onVideoError(TJPlacement placement, String errorMessage)
	{
		// Only logged, and the flags are left as they are. For example, after onVideoStart and
		// then this error, a dismiss reports NETWORK_VIEW_INCOMPLETE.
		BBBLogger.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "onVideoError for " + placement.getName() + ": " + errorMessage);
	}

}
