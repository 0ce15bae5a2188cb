/*
 * Base class for ad layouts. It inflates a layout resource onto the activity's decor root view,
 * fills its text, image and button views by resource ID from local asset files, wires click and
 * close handlers, and removes the view when the ad ends. Subclasses set the ID fields and override
 * show(NativeAd, Map). prepareView must run before any setter, because every setter finds its view
 * through activity.findViewById, which sees the layout only once it has been added. Fatal failures
 * go to the delegate's onShowFailed and then to DisplayManager.onDismiss. Orientation is locked in
 * prepareView and restored from DisplayManager.getOriginalOrientation on close or on teardown.
 */
package com.dradavex.newsflash.layouts;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradavex.newsflash.DisplayManager;
import com.dradavex.newsflash.NativeAd;
import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashDelegate;
import com.dradavex.newsflash.NewsFlashUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewsFlashLayout {
    protected Activity activity = null;
    protected String placement = "";
    protected String layoutName = "";
    protected NativeAd currentAd = null;
    protected NewsFlashDelegate delegate = null;
    /**
     * Besides tagging log lines, this value is sent as the "layout" entry of every report built by
     * getReportParams, so setLogTag also changes what the delegate receives.
     */
    protected String LOG_TAG = "NewsFlashLayout";
    /**
     * Gates reportImpression(); when false, neither the impression nor onShowSucceeded is
     * reported.
     */
    protected boolean reportImpression = true;
    /**
     * When false, prepareView sets the alpha of the view with ID background to 0 after adding the
     * layout.
     */
    protected boolean isBaseView = true;
    /**
     * Layout resource inflated by prepareView; it stays -1 unless a subclass assigns it first.
     */
    protected int layoutResId = -1;
    /**
     * View ID of the layout's root, which closeView and the click handlers look up and remove from
     * its parent.
     */
    protected int layoutID = -1;
    /**
     * This field and the ones below hold view IDs of the layout's parts, with -1 as unassigned;
     * setupButton skips the background step when its ID is not positive.
     */
    protected int background = -1;
    protected int closeButton = -1;
    protected int mainImg = -1;
    protected int mainImgTextPanel = -1;
    protected int iconImg = -1;
    protected int descriptionText = -1;
    protected int timerText = -1;
    protected int titleBar = -1;
    protected int titleImg = -1;
    protected int titleText = -1;
    protected int actionBtn1 = -1;
    protected int actionBtn2 = -1;
    protected int actionBtn3 = -1;
    protected int actionBtnImg1 = -1;
    protected int actionBtnImg2 = -1;
    protected int actionBtnImg3 = -1;
    protected int actionBtnText1 = -1;
    protected int actionBtnText2 = -1;
    protected int actionBtnText3 = -1;
    protected int actionBtnIcon1 = -1;
    protected int actionBtnIcon2 = -1;
    protected int actionBtnIcon3 = -1;
    protected int pageCounter = -1;
    protected int pageCounterBg = -1;
    protected int pageCounterText = -1;
    protected int nextBtn = -1;
    protected int prevBtn = -1;
    protected int saleSticker = -1;
    protected int saleStickerImg = -1;
    protected int saleStickerText = -1;
    /**
     * Decor root view that adView is added to in prepareView and removed from in destroyView.
     */
    protected ViewGroup myLayout = null;
    protected View adView = null;

    public NewsFlashLayout(Activity activity, String placement, NewsFlashDelegate delegate, boolean isBaseView)
    {
        this.activity = activity;
        this.placement = placement;
        // Runs before delegate and isBaseView are assigned, so an override of setLayoutName still
        // sees a null delegate and the default isBaseView.
        this.setLayoutName();
        this.delegate = delegate;
        this.isBaseView = isBaseView;

    }

    /**
     * Empty hook that the constructor calls; a subclass can override it to set its own layout
     * name.
     */
    public void setLayoutName() {

    }
    public void setLayoutName(String layoutName)
    {
        this.layoutName = layoutName;
    }
    protected void setLogTag(String tag)
    {
        LOG_TAG = tag;
    }
    public NativeAd getCurrentAd()
    {
        return currentAd;
    }

    /* *************************************************************************
     * show
     * @param nativeAd
     * */

    public void show(NativeAd nativeAd)
    {

        Map<String, String> assets = new HashMap<>();
        // Forwards with an empty asset map, so subclasses handle both entry points in one
        // override.
        show(nativeAd, assets);
    }

    /**
     * Overridden by the concrete layouts to display the given ad.
     * @param nativeAd
     * @param assets
     */
    public void show(NativeAd nativeAd, Map<String, String> assets)
    {

    }

    /* *************************************************************************
     * closeView
     * @param sendDismissedMsg
     * - removes the layout and, if requested, restores orientation and reports the dismiss.
     * @returns void
     * */

    public void closeView(boolean sendDismissedMsg)
    {
        // With sendDismissedMsg the dismiss has already reached DisplayManager; telling it again
        // would drop the next ad it shows.
        closeView(layoutID, DisplayManager.getOriginalOrientation(), sendDismissedMsg);
        if (!sendDismissedMsg)
            DisplayManager.getInstance().onDismiss(true);
    }
    /**
     * Finds the root by ID and detaches it from its parent. If the view is not found, getParent
     * throws, the exception is caught and logged, and the dismiss steps below do not run.
     */
    private void closeView(int layoutID, int defaultOrientation, final boolean sendDismissed) {
        try {
            View layout = activity.findViewById(layoutID);
            ViewGroup parentView = (ViewGroup) (layout.getParent());
            parentView.removeView(layout);

            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "on click set orientation: " + defaultOrientation);
            // Only with sendDismissed is the orientation restored and the dismiss reported, first
            // to the delegate and then to DisplayManager.
            if (sendDismissed) {
                activity.setRequestedOrientation(defaultOrientation);
                delegate.onDismissed("NATIVEAD_DISMISS", getReportParams(currentAd, null));
                DisplayManager.getInstance().onDismiss(true);
            }

        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error trying to close ad: " + e.getMessage());
        }
    }
    /**
     * Installs a click handler on buttonID that reports the click with itemIndex, tells the
     * delegate and, if sendDismissed is set, closes the layout. If the view cannot be found, the
     * layout is closed with a dismiss report at once and false is returned.
     */
    protected boolean setActionNativeAdClick(final int buttonID, final int layoutID, final boolean sendDismissed, final int itemIndex) {
        boolean isSuccess = true;
        try {
            View button = activity.findViewById(buttonID);
            if (button.hasOnClickListeners()) {
                button.setOnClickListener(null);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentAd is read when the click happens, not when the handler is set, so
                    // the handler reports whichever ad is current at that moment.
                    if (currentAd != null) {
                        NewsFlash.getInstance().reportNativeAdClick(currentAd.getUniqueId(), currentAd.getPlacementName(), itemIndex);
                    } else {
                        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Can't report click in setActionNativeAdClick: Native ad is null");
                    }

                    // The delegate is told even when currentAd is null; getReportParams then
                    // leaves out the "id" entry.
                    delegate.onAdClicked("NATIVEAD_CLICK", getReportParams(currentAd, null));

                    if (sendDismissed) {
                        closeView(layoutID, DisplayManager.getOriginalOrientation(), true);
                    }

                }
            });
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error trying to perform action click: " + e.getMessage());
            // A button that cannot be wired ends the whole ad rather than leaving a dead control
            // on screen.
            closeView(layoutID, DisplayManager.getOriginalOrientation(),  true);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Replaces any click handler on the close button with one that closes the layout as
     * setActionNativeAdClick does, without a click report.
     */
    protected boolean setCloseButtonClick(final int closeButtonID, final int layoutID, final boolean sendDismissed) {
        boolean isSuccess = true;
        try {
            View closeButton = activity.findViewById(closeButtonID);
            if (closeButton.hasOnClickListeners()) {
                closeButton.setOnClickListener(null);
            }
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sendDismissed is passed through here, so with false the view is only
                    // detached and no dismiss is reported.
                    closeView(layoutID, DisplayManager.getOriginalOrientation(), sendDismissed);
                }
            });
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error trying to set close click: " + e.getMessage());
            closeView(layoutID, DisplayManager.getOriginalOrientation(), true);
            isSuccess = false;
        }
        return isSuccess;
    }

    public View getView() {
        return adView;
    }
    /**
     * Passes root so that the layout's root params are resolved against it, with attachToRoot
     * false; prepareView adds the result itself. On failure it reports a show failure and a
     * dismiss, and returns null.
     */
    protected View inflateView(int layout, ViewGroup root) {
        View adView = null;

        try {
            adView = activity.getLayoutInflater().inflate(layout, root, false);
        } catch (Exception e) {
            delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(currentAd, "failed when inflating layout"));
            DisplayManager.getInstance().onDismiss(true);
        }
        return adView;
    }
    /**
     * Text is parsed as HTML through LayoutUtils.getSpanFromHTML. Returns false, after logging,
     * when the view is missing or the text cannot be set. The lookup is typed as Button.
     */
    protected boolean setButtonText(int buttonID, String text) {
        boolean isSucess = false;
        Button button = activity.findViewById(buttonID);
        if (button != null)
        {
            try
            {
                button.setText(LayoutUtils.getSpanFromHTML(text));
                isSucess = true;
            }
            catch (Exception e)
            {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Show Native Ad Exception: Button Text Could not be set" + e.getMessage());
            }
        }
        else
        {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Button ID is null");
        }

        return isSucess;
    }
    /**
     * Unlike setButtonImg, every failure here is fatal to the ad: the delegate gets onShowFailed
     * and DisplayManager gets onDismiss(true).
     */
    protected boolean setImage(int imageViewId, String urlSource) {
        boolean isSucess = true;
        try {
            ImageView imageView = activity.findViewById(imageViewId);
            if (imageView == null)
                throw new Exception("ImageView is null");

            // urlSource is read as a path on the local file system; decodeFile returns null when
            // the file is missing or cannot be decoded as an image.
            Bitmap myBitmap = BitmapFactory.decodeFile(urlSource);
            if (myBitmap == null)
                throw new Exception("Bitmap is null");

            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "myBitmap: height " + myBitmap.getHeight() + " width " + myBitmap.getWidth() + "bytes " + myBitmap.getByteCount());
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), myBitmap);
            if (drawable == null)
                throw new Exception("Drawable is null");

            // The bitmap becomes the view's background rather than its image content, so it is
            // stretched to the view's bounds.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(drawable);
            } else {
                imageView.setBackgroundDrawable(drawable);
            }
            isSucess = true;
        } catch (Exception e) {
            isSucess = false;
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
            delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(currentAd, e.getMessage()));
            DisplayManager.getInstance().onDismiss(true);
        }
        return isSucess;
    }
    /**
     * Returns false, without logging, for a missing view or for null or empty text. setupButton
     * relies on this to fall back from an empty product price to the plain button text.
     */
    protected boolean setFieldText(int textViewId, String text)
    {
        boolean isSucess = false;
        TextView textView = activity.findViewById(textViewId);
        if (textView == null) return isSucess;
        if (text == null) return isSucess;
        if (text.isEmpty()) return isSucess;
        try
        {
            textView.setText(LayoutUtils.getSpanFromHTML(text));
            isSucess = true;
        }
        catch (Exception e)
        {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Show Native Ad Exception: TextView Text Could not be set" + e.getMessage());
        }

        return isSucess;
    }

    /**
     * Unlike setImage, every failure here is silent apart from a log line, so a part of the ad
     * that may be left out uses it. A missing view only surfaces as a caught exception.
     */
    protected boolean setButtonImg(int buttonID, String urlSource) {
        boolean isSucess = false;
        View button = activity.findViewById(buttonID);
        try
        {
            if (urlSource == null) return isSucess;
            if (urlSource.isEmpty()) return isSucess;

            // Decoding happens on the calling thread, one full file read per call.
            Bitmap myBitmap = BitmapFactory.decodeFile(urlSource);
            if (myBitmap == null) return isSucess;

            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), myBitmap);
            if (drawable == null) return isSucess;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(drawable);
            } else {
                button.setBackgroundDrawable(drawable);
            }
            isSucess = true;
        }
        catch (Exception e)
        {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setCloseButtonImg: no img defined");
        }


        return isSucess;
    }
    /**
     * Tries the ad's own image file first, then the bundled default from getDefaultCloseGraphic.
     * When neither can be applied, the ad fails to show and DisplayManager is told to dismiss. A
     * missing close button view ends the same way, because each setBackground call throws and is
     * caught.
     */
    protected boolean setCloseButtonImg(int buttonID, String urlSource)  {
        Button closeButton = activity.findViewById(buttonID);
        if (urlSource != null)
        {
            try
            {
                if (!urlSource.isEmpty()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(urlSource);
                    if (myBitmap != null) {
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), myBitmap);
                        if (drawable != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                closeButton.setBackground(drawable);
                                return true;
                            } else {
                                closeButton.setBackgroundDrawable(drawable);
                                return true;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setCloseButtonImg: no img defined: " + e.getMessage());
            }
        }

        // Fall back to the bundled close graphic
        NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setCloseButtonImg: attempting to use default");
        try {
            Drawable drawable = getDefaultCloseGraphic();
            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    closeButton.setBackground(drawable);
                    return true;
                } else {
                    closeButton.setBackgroundDrawable(drawable);
                    return true;
                }
            }

        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "setCloseButtonImg: no default close img found!");
        }

        // Reached only when no drawable could be put on the close button, so the user would have
        // no way to close the ad.
        delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(currentAd, "Close button was null"));
        DisplayManager.getInstance().onDismiss(true);
        return false;
    }
    /**
     * Hides and disables the close button, then restores both after delayMillis. The no-argument
     * Handler binds to the calling thread's Looper, so this must be called on a thread that has
     * one, such as the UI thread.
     */
    protected void delayCloseButtonActivation(int closeButtonID, long delayMillis) {
        try {

            final Button closeButton = activity.findViewById(closeButtonID);
            closeButton.setClickable(false);
            closeButton.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setClickable(true);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, delayMillis);

        } catch (Exception e) {
            // If the delay cannot be set up, the button is made visible and clickable at once so
            // the ad can still be closed; a second failure is ignored.
            try {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught when trying to set close button delay for ad: " + e.getMessage());
                Button closeButton = activity.findViewById(closeButtonID);
                closeButton.setClickable(true);
                closeButton.setVisibility(View.VISIBLE);
            } catch (Exception e2) {
            }
        }
    }
    /**
     * Order matters. The background image comes first, because setColorFilter tints the drawable
     * that setButtonImg installed. A localized product price takes precedence over plain text. The
     * icon and click handling apply only once some text is set. Returns true only when text was
     * set and a click_url exists.
     */
    protected boolean setupButton(JSONObject jsonButton, int buttonIndex, int buttonTextViewId, int buttonIconId, int buttonBgId) {
        boolean isSuccess = false;
        try {
            // Set ACTION_BUTTON image,
            if (buttonBgId > 0) {
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setupButton: Setting up button background");
                // getJSONObject throws when "asset" is missing, so a background ID with no asset
                // ends in the catch below with false.
                JSONObject asset = jsonButton.getJSONObject("asset");
                String imgPath = DisplayManager.getInstance().retriveAssetPath(asset, "asset_checksum", "asset_url");
                // A background that cannot be set fails this button alone; the ad stays up.
                if (imgPath == null || !setButtonImg(buttonBgId, imgPath)) {
                    return isSuccess;
                }

                if (asset.has("asset_color")) {
                    setColorFilter(buttonBgId, asset.getString("asset_color"));
                }
            }
            // Handle Text/Product
            boolean hasText = false;
            if (jsonButton.has("button_type") && jsonButton.getString("button_type").equals("product")) {
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setupButton: Setting up product button");
                if (jsonButton.has("product_info")) {
                    JSONObject jsonProduct = jsonButton.getJSONObject("product_info");
                    if (jsonProduct.has("product_id")) {
                        // If the localized price comes back null or empty, setFieldText returns
                        // false and the plain text below is used instead.
                        hasText = setFieldText(buttonTextViewId, delegate.getLocalizedPrice(jsonProduct.getString("product_id")));
                    }
                }
            }


            // Read once here and reused later for the text color and font, which apply only to the
            // text entry.
            JSONObject text = null;
            if (jsonButton.has("text")) {
                text = jsonButton.getJSONObject("text");
            }
            if (!hasText) {
                if (text != null && text.has("text")) { // Text button
                    NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setupButton: Setting up regular button text: " + jsonButton.getString("text"));
                    hasText = setFieldText(buttonTextViewId, text.getString("text"));
                }
            }
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setupButton: Text was set? " + hasText);


            // The icon is made visible before its image is tried, and hidden again below if no
            // image can be set.
            if (hasText) { // Set Icon
                NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setupButton: Setting up button icon");
                setViewVisibility(buttonIconId, View.VISIBLE);

                JSONObject icon = null;
                if (jsonButton.has("icon"))
                    icon = jsonButton.getJSONObject("icon");
                String imgPath = DisplayManager.getInstance().retriveAssetPath(icon, "icon_checksum", "icon_url");
                if (imgPath != null && setButtonImg(buttonIconId, imgPath)) {
                    if (icon != null && icon.has("icon_color"))
                        setColorFilter(buttonIconId, icon.getString("icon_color"));
                }
                else {
                    setViewVisibility(buttonIconId, View.GONE);
                }

                // Check URL
                if (!jsonButton.has("click_url")) {
                    // Without click_url the button keeps its text and icon but gets no click
                    // handler, and false is returned. With it, the handler goes on the background
                    // view ID, not the text view, and closes the ad on click.
                    NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "No Click URL defined for button index: " + buttonIndex);
                } else {
                    // set action button click
                    setActionNativeAdClick(buttonBgId, layoutID, true, buttonIndex);

                    // Color and font are applied only on the click_url branch, so a button without
                    // a URL keeps the layout's default styling.
                    if (text != null && text.has("text_color"))
                        setTextColor(buttonTextViewId, text.getString("text_color"));
                    if (text != null && text.has("font_url") && text.has("font_checksum"))
                        setTextFont(buttonTextViewId, text, "font_url", "font_checksum");

                    isSuccess = true;
                }
            }

        } catch (Exception e) {
            // Any JSON error in the button data ends up here; the button is left as far as it got
            // and false is returned.
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Exception caught when setting up button: " + jsonButton.toString() + " with error: " + e.getMessage());
        }
        return isSuccess;
    }
    /*
        @returns @boolean - True if CREATE was success, false if not. Upon view tree creation
    */
    // load the adViewTree with inflater and return false if we failed.
    protected boolean prepareView() {
        // Make sure orientation doesn't change after screen rotates until ad is closed
        NewsFlashUtils.lockOrientation(activity);

        // The decor view's root spans the whole window, so the layout is drawn on top of the
        // activity's content.
        myLayout = (ViewGroup)activity.getWindow().getDecorView().getRootView();

        // Subclasses must set layoutResId before this call.
        adView = inflateView(layoutResId, myLayout);

        boolean success = true;
        // inflateView has already reported the failure and the dismiss, so only teardown is left;
        // destroyView also restores the orientation locked above.
        if (adView == null) {
            success = false;
            destroyView();
        } else {
            try {

                // After this call the layout's views can be found through activity.findViewById,
                // which every setter uses.
                myLayout.addView(adView);

            } catch (Exception e) {
                NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Show Native Ad Exception: " + e.getMessage());
                delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(currentAd, e.getMessage()));
                destroyView();
                DisplayManager.getInstance().onDismiss(true);
                return false;
            }

            // setAlpha finds the view as a RelativeLayout; a view of another type fails inside its
            // try and is only logged.
            if (!isBaseView) setAlpha(background, 0);
        }

        return success;
    }
    protected void setAlpha(int defaultLayout, float alpha) {
        try {
            RelativeLayout adLayout = activity.findViewById(defaultLayout);
            if (adLayout == null) {
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "View was null. Cannot set alpha");
            } else {
                adLayout.setAlpha(alpha);
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "The alpha value could not be set: " + e.getMessage());
        }
    }
    /**
     * Colors pass through getHexColorFromString before Color.parseColor; a bad color is logged and
     * the text keeps its current color.
     */
    protected void setTextColor(int viewId, String textColor) {
        try {
            TextView textView = activity.findViewById(viewId);
            textView.setTextColor(Color.parseColor(getHexColorFromString(textColor)));
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setTextColor Exception: " + e.getMessage());
        }
    }
    /**
     * MULTIPLY tints the view's current background drawable, so it has to run after that
     * background is set. A white area takes exactly the given color.
     */
    protected void setColorFilter(int viewId, String colorHex) {
        try {

            View mainView = activity.findViewById(viewId);
            Drawable background = mainView.getBackground();
            background.setColorFilter(Color.parseColor(getHexColorFromString(colorHex)), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setColorFilter Exception: " + e.getMessage());
        }
    }
    /**
     * The path is looked up with the checksum key before the URL key. If LayoutUtils returns
     * Typeface.DEFAULT, the view keeps its current typeface.
     */
    protected void setTextFont(int viewId, JSONObject data, String fontUrlKey, String fontChecksumKey) {
        try {
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setTextFont: start");
            String fontPath = DisplayManager.getInstance().retriveAssetPath(data, fontChecksumKey, fontUrlKey);
            NewsFlash.log(NewsFlash.LOGLEVEL_DEBUG, LOG_TAG, "setTextFont path: " + fontPath);
            if (fontPath == null || fontPath.isEmpty())
                return;
            Typeface typeface = LayoutUtils.getInstance().getFontFromPath(fontPath, data.getString(fontChecksumKey));
            TextView textView = activity.findViewById(viewId);
            NewsFlash.log(NewsFlash.LOGLEVEL_VERBOSE, LOG_TAG, "setTextFont: " + typeface);
            if (typeface != Typeface.DEFAULT) {
                textView.setTypeface(typeface);
            }
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "setTextFont Exception: " + e.getMessage());
        }
    }

    /**
     * Undoes prepareView: it detaches adView if both views exist and restores the orientation. No
     * one is notified here; each caller reports the failure or dismiss itself.
     */
    protected void destroyView() {
        if (adView != null && myLayout != null)
            myLayout.removeView(adView);
        activity.setRequestedOrientation(DisplayManager.getOriginalOrientation());

    }
    /**
     * Returns true when show must stop. The delegate is checked first because the later branches
     * report through it. Each case passes false to onDismiss, unlike the failures after setup has
     * started, which pass true.
     */
    protected boolean checkForDefaultShowErrors() {
        if (delegate == null) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error in show. NewsFlashDelegate not set");
            DisplayManager.getInstance().onDismiss(false);
            return true;
        }
        if (NewsFlash.getInstance().isConfigured() == false) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error: checkForDefaultShowErrors: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_NOT_READY", getReportParams(null, "checkForDefaultShowErrors: NewsFlash is not configured"));
            DisplayManager.getInstance().onDismiss(false);
            return true;
        }

        if (activity == null)
        {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "Error in checkForDefaultShowErrors. Call Activity was null");
            delegate.onShowFailed("NETWORK_SHOW_FAILED", getReportParams(null, "checkForDefaultShowErrors Call Activty is null"));
            DisplayManager.getInstance().onDismiss(false);
            return true;
        }
        return false;
    }
    /**
     * Builds the payload for every delegate callback. For an ad whose unique ID is 42 and the
     * exception "x", it gives {"id":"42","exception":"x","layout":LOG_TAG}. With a null ad or
     * exception, that entry is left out.
     */
    protected JSONObject getReportParams(NativeAd ad, String exception) {
        JSONObject params = new JSONObject();

        try {
            if (ad != null)
                params.put("id", String.valueOf(ad.getUniqueId()));

            if (exception != null)
                params.put("exception", exception);

            params.put("layout", LOG_TAG);
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "getReportParams Error - " + e.toString());
        }

        return params;
    }
    /**
     * A value that does not start with '#' loses its first two characters and gets '#' in front,
     * so "0xFF8800" becomes "#FF8800". Null or too-short input throws, and setTextColor and
     * setColorFilter catch it.
     */
    protected String getHexColorFromString(String hexColor) {
        if (!hexColor.startsWith("#"))
            hexColor = "#" + hexColor.substring(2);
        return hexColor;
    }
    /**
     * A missing view is skipped without logging, so this is safe to call with IDs a layout does
     * not define.
     */
    protected void setViewVisibility(int viewId, int displayParam) {
        View view = activity.findViewById(viewId);
        if (view != null)
            view.setVisibility(displayParam);
    }

    /**
     * Makes a click on targetAction show newAdObj in the layout newAdView. If the ad, the layout
     * or the view is missing, it reports a show failure, tears this layout down and dismisses.
     */
    protected boolean setClickPopulateView(final int targetAction, final NewsFlashLayout newAdView, final NativeAd newAdObj) {
        boolean isSuccess = false;
        try {

            if (newAdObj == null) throw new Exception("native ad is null");
            if (newAdView == null) throw new Exception("NewsFlashLayout is null");

            View button = activity.findViewById(targetAction);
            // A missing view throws here, before the null check below, and ends in the same catch.
            if (button.hasOnClickListeners()) {
                button.setOnClickListener(null);
            }
            if (button == null)
                throw new Exception("button is null");

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newAdView.show(newAdObj);
                }
            });

            isSuccess = true;
        } catch (Exception e) {
            NewsFlash.log(NewsFlash.LOGLEVEL_ERROR, LOG_TAG, "setClickPopulateView Exception: " + e.getMessage());
            delegate.onShowFailed("NETWORK_EXCEPTION", getReportParams(newAdObj, e.getMessage()));
            destroyView();
            DisplayManager.getInstance().onDismiss(true);
        }

        return isSuccess;
    }
    /**
     * currentAd must be set before this is called, since its ID and placement are read directly.
     * The impression is reported to NewsFlash before the delegate hears of the successful show.
     */
    protected void reportImpression() {
        if (reportImpression) {
            NewsFlash.getInstance().reportNativeAdImpression(currentAd.getUniqueId(), currentAd.getPlacementName());
            delegate.onShowSucceeded("NETWORK_SHOW", getReportParams(currentAd, null));
        }
    }
    protected Drawable getDefaultCloseGraphic() {
        Drawable  resource =  null;

        // The name of the game's own close drawable; for the game name "abc" this is
        // "abc_newsflash_close".
        String filename = NewsFlash.getInstance().getGameName() + "_newsflash_close";
        try {
            Resources res = NewsFlash.getInstance().getActivity().getApplicationContext().getResources();
            // getIdentifier returns 0 when no such drawable exists, and getDrawable then throws
            // Resources.NotFoundException, which moves on to the shared
            // "cross_promo_newsflash_close" below.
            int localResId = res.getIdentifier( filename , "drawable", NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName() );
            resource = ContextCompat.getDrawable( NewsFlash.getInstance().getActivity().getApplicationContext() ,localResId);
        } catch(Exception e) {

            NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: no specific close button for this game: " + e.getMessage());
            try {
                Resources res2 = NewsFlash.getInstance().getActivity().getApplicationContext().getResources();
                int localResId2 = res2.getIdentifier( "cross_promo_newsflash_close" , "drawable", NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName() );
                resource = ContextCompat.getDrawable( NewsFlash.getInstance().getActivity().getApplicationContext() , localResId2);
            } catch (Exception e2) {
                // If both lookups fail, null is returned and setCloseButtonImg treats the ad as
                // failed.
                NewsFlash.log(NewsFlash.LOGLEVEL_WARNING, LOG_TAG, "Warning: Default Close button not found");
            }
        }
        return resource;
    }


}
