/*
 * Robolectric tests that drive NewsFlash on the running app as the engine would, through
 * BBBNewsFlash, BBBMediator and CrossPromo, against StandInServer. Each test starts a new process
 * and launch. Tests that load or show ads first call startNewsFlash to grant consent and run
 * mediation until NewsFlash is configured and its init assets are downloaded. load() waits for a
 * placement's image-complete callback, and show() waits for the layout's root view. Results are
 * read from three places: engine log lines, the server's request lines filtered by prefix, and
 * views looked up by resource name, where a null view means the ad is gone.
 */
package com.dradavex.newsflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dradavex.AppHost;
import com.dradavex.ads.BBBMediator;
import com.dradavex.ads.BBBNewsFlash;
import com.dradavex.hydrastore.HydraStore;
import com.dradavex.singingmonsters.full.MyActivity;
import com.dradavex.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The NewsFlash jobs on the running app, driven as the engine does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsFlashTest {
    /**
     * The store product whose price the carousel's first action button shows as $4.99.
     */
    private static final String DIAMONDS = "com.dradavex.singingmonsters.diamonds_60";

    private ActivityController<MyActivity> app;
    private StandInServer server;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start();
        // Every test starts from a fresh process. Tests that need a restart call start() again.
        start();
    }

    /** Starts the app in a new process: NewsFlash's singletons and the engine front's wrappers start empty. */
    private void start() throws Exception {
        AppHost.newProcess();
        // Clearing the recorded requests makes requests() cover only this launch.
        server.requests.clear();
        app = AppHost.start();
        AppHost.takeEngineLog();
    }

    private static boolean engineSaid(String line) {
        return AppHost.engineLog().contains(line);
    }

    private List<String> requests(String prefix) {
        return server.requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * The engine grants consent and fetches mediation, whose NewsFlash network inits NewsFlash (the
     * first fetch after consent re-runs onCreate, which may leave the NewsFlash network not ready
     * until the next fetch inits it).
     */
    private void startNewsFlash() throws Exception {
        BBBMediator.giveDataTrackingConsent(true);
        for (int fetch = 0; fetch < 2; fetch++) {
            // Draining before each fetch makes the wait below match this fetch's
            // mediationSucceeded and not one left from the previous pass.
            AppHost.takeEngineLog();
            BBBMediator.getMediationData("player-7", "platform=android&lang=en", true);
            AppHost.until(() -> engineSaid("BBBAds.mediationSucceeded()"));
            shadowOf(Looper.getMainLooper()).idle();	// the consent grant the fetch posted re-inits NewsFlash
        }
        AppHost.until(() -> NewsFlash.getInstance().isConfigured());
        // Lets the asset downloads started by init finish, then drains the log so tests see only
        // their own callbacks.
        AppHost.completeDownloads();
        AppHost.takeEngineLog();
    }

    private void load(String placement) throws Exception {
        BBBNewsFlash.loadNewsFlash(placement, "");
        // The placement name appears in the url= field of the image-complete line.
        AppHost.until(() -> engineSaid("BBBAds.newsFlashImageDataDownloadComplete(url=" + placement + ")"));
    }

    private void show(String placement, String layout) throws Exception {
        BBBNewsFlash.showNewsFlash(placement);
        AppHost.until(() -> view(layout + "_native") != null);
        // Runs the layout work still queued on the main looper, so text, visibility and
        // backgrounds are final before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String name) {
        Activity activity = app.get();
        // Looks the view up by resource name. The lookup returns null once the ad's layout is
        // removed, which the assertNull checks rely on.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void awaitPost(String path, String... parts) throws Exception {
        // Reports are sent in the background, so this waits for a POST to the path whose line
        // contains every given part.
        AppHost.until(() -> requests("POST " + path).stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains)));
    }

    @Test
    public void initDownloadsTheAssetsIntoTheCache() throws Exception {
        startNewsFlash();
        String init = requests("GET /prod/native/init").get(0);
        // The init query carries placement=init and mv=3, the platform and lang from the mediation
        // parameters, plus news_created and game.
        assertTrue(init, init.contains("placement=init&mv=3&platform=android&lang=en&news_created=") && init.contains("&game="));
        // The count uses distinct requests, so a file requested more than once still counts as
        // one.
        assertEquals(4, requests("GET /newsflash/").stream().distinct().count());
        // The cached file keeps its source name with the first eight characters of its checksum
        // appended.
        assertEquals("nav_button__e5ce9bf8.png", new File(LocalFileManager.Instance().getFilePath("e5ce9bf8dbf90a46c686de15d6a702c4")).getName());
    }

    @Test
    public void loadsOnePlacementAtATimeJsonThenImages() throws Exception {
        startNewsFlash();
        BBBNewsFlash.loadNewsFlash("nf_plain", "");
        // The second load is issued before the first finishes. The expected log shows it runs only
        // after the first placement's JSON and images are complete.
        BBBNewsFlash.loadNewsFlash("nf_carousel", "");
        AppHost.until(() -> engineSaid("BBBAds.newsFlashImageDataDownloadComplete(url=nf_carousel)"));
        assertEquals(List.of(
                "BBBAds.newsFlashJsonDataDownloaded(json=nf_plain)",
                "BBBAds.newsFlashImageDataDownloaded(url=nf_plain, size=0)",
                "BBBAds.newsFlashImageDataDownloadComplete(url=nf_plain)",
                "BBBAds.newsFlashJsonDataDownloaded(json=nf_carousel)",
                "BBBAds.newsFlashImageDataDownloaded(url=nf_carousel, size=0)",
                "BBBAds.newsFlashImageDataDownloaded(url=nf_carousel, size=1)",
                "BBBAds.newsFlashImageDataDownloadComplete(url=nf_carousel)"), AppHost.engineLog());
        List<String> gets = requests("GET /");
        int carousel = gets.indexOf(requests("GET /prod/native/ad?placement=nf_carousel&load_images=true").get(0));
        // The carousel's ad request comes after nf_plain's last image, so the two placements were
        // not fetched side by side.
        assertTrue(gets.toString(), carousel > gets.indexOf("GET /newsflash/plain_icon.png"));
        // The extra_data icon_image is fetched by its url.
        assertEquals(List.of("GET /newsflash/car1_main.png", "GET /newsflash/car1_icon.png", "GET /newsflash/car2_main.png"),
                gets.subList(carousel + 1, gets.size()));
    }

    @Test
    public void showsAFullScreenAdThatItsCloseButtonDismisses() throws Exception {
        startNewsFlash();
        load("nf_plain");
        show("nf_plain", "fullscreenview");
        // Background drawables on the main image and close button show that the cached images were
        // applied.
        assertTrue(view("fullscreenview_mainImg").getBackground() != null && view("fullscreenview_closeBtn").getBackground() != null);
        assertTrue(engineSaid("BBBAds.adDidShow(placement=nf_plain, network=NewsFlash)"));
        awaitPost("/prod/native/report", "ad=101", "action=impression");
        view("fullscreenview_closeBtn").performClick();
        // Closing the ad removes its root view.
        assertNull(view("fullscreenview_native"));
        // With no ad up, back goes to the game.
        app.get().onBackPressed();
        AppHost.runQueued(app.get());
        // Back is forwarded to the game as a key-up with keyCode 4, Android's KEYCODE_BACK.
        assertTrue(engineSaid("HydraGame.sendMsgKeyUp(keyCode=4)"));
    }

    @Test
    public void showsTheCarouselWithPagesTimerButtonsAndPrice() throws Exception {
        HydraStore.getInstance().checkInventory(new String[] {DIAMONDS});
        // Waits for the store price first, so the carousel button can show it and not a
        // placeholder.
        AppHost.until(() -> !HydraStore.getInstance().requestPrice(DIAMONDS).isEmpty());
        startNewsFlash();
        load("nf_carousel");
        show("nf_carousel", "fullscreencarousel");
        assertEquals("Rare Monsters", text("fullscreencarousel_title"));
        assertEquals("-50%", text("fullscreencarousel_saleStickerText"));
        // Only the prefix is checked, because the seconds change while the test runs.
        assertTrue(text("fullscreencarousel_timer"), text("fullscreencarousel_timer").startsWith("Ends in 01:01:"));
        assertEquals("$4.99", text("fullscreencarousel_actionBtn1Text"));
        assertEquals("More", text("fullscreencarousel_actionBtn3Text"));
        assertEquals("1/2", text("fullscreencarousel_pageCounterText"));
        // On page 1 of 2, the previous-page button is gone.
        assertEquals(View.GONE, view("fullscreencarousel_prevBtn").getVisibility());

        view("fullscreencarousel_nextBtn").performClick();
        assertEquals("Epic Wubbox", text("fullscreencarousel_title"));
        assertEquals("2/2", text("fullscreencarousel_pageCounterText"));
        assertEquals(View.GONE, view("fullscreencarousel_nextBtn").getVisibility());
        // Moving to the second page reports an impression for its own ad, 202.
        awaitPost("/prod/native/report", "ad=202", "action=impression");
        view("fullscreencarousel_prevBtn").performClick();
        assertEquals("Rare Monsters", text("fullscreencarousel_title"));
    }

    @Test
    public void playsTheVideoThenShowsItsEndCard() throws Exception {
        startNewsFlash();
        load("nf_video");
        assertTrue(BBBNewsFlash.isNewsFlashVideo("nf_video"));
        BBBNewsFlash.showNewsFlash("nf_video");
        AppHost.until(() -> view("yt_frameLayout") != null && view("yt_frameLayout").getVisibility() == View.VISIBLE);
        // The close button is enabled as soon as the player frame is visible.
        assertTrue(view("yt_closeBtn").isEnabled());
        assertTrue(engineSaid("BBBAds.adDidShow(placement=nf_video, network=NewsFlash)"));
        awaitPost("/prod/native/report", "ad=301", "action=impression");

        view("yt_playBtn").performClick();
        AppHost.until(() -> view("fullscreenview_native") != null);
        // Pressing play ends here with the player frame removed and the full-screen end card shown
        // in its place.
        assertNull(view("yt_frameLayout"));
        assertTrue(view("fullscreenview_mainImg").getBackground() != null);
    }

    @Test
    public void clicksReportAndOpenTheBrowserOrTheDeepLink() throws Exception {
        startNewsFlash();
        load("nf_plain");
        show("nf_plain", "fullscreenview");
        view("fullscreenview_actionBtn").performClick();
        assertNull(view("fullscreenview_native"));
        // The action button closes the ad and opens the ad's URL with ACTION_VIEW.
        Intent browser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://studio.example/island", browser.getDataString());
        // The click report names the first button with button_index=0.
        awaitPost("/prod/native/report", "ad=101", "action=click", "button_index=0");

        load("nf_carousel");
        show("nf_carousel", "fullscreencarousel");
        view("fullscreencarousel_actionBtn1Img").performClick();
        // A carousel button whose action is "market" goes to the deep-link wrapper, not the
        // browser.
        assertTrue(engineSaid("BBBDeepLinkWrapper.handleDeepLink(action=market)"));
        awaitPost("/prod/native/report", "ad=201", "action=click");

        BBBNewsFlash.reportNativeAdDelete(101, "nf_plain");
        // A delete report goes to the hide endpoint with action=delete.
        awaitPost("/prod/native/hide", "ad=101", "action=delete");
    }

    @Test
    public void withoutConsentNothingLoads() throws Exception {
        // The new process has no consent, because startNewsFlash is not called.
        BBBNewsFlash.loadNewsFlash("nf_plain", "");
        AppHost.until(() -> engineSaid("BBBAds.newsFlashJsonDataFailed(url=nf_plain, error=NewsFlash does not have data consent)"));
        // Gives any stray request time to reach the server before the test asserts that none was
        // made.
        Thread.sleep(100);
        assertEquals(List.of(), requests("GET /prod/native"));
    }

    @Test
    public void answersPlacementJsonAndShowsAdsByIndexAndId() throws Exception {
        startNewsFlash();
        load("nf_carousel");
        JSONObject json = new JSONObject(BBBNewsFlash.getNativePlacementJson("nf_carousel"));
        assertEquals("nf_carousel", json.getString("placement_name"));
        // ad_list keeps the ads in carousel order, each with its id and the path of its cached
        // icon.
        JSONArray ads = json.getJSONArray("ad_list");
        assertEquals("201", ads.getJSONObject(0).getString("id"));
        assertEquals("202", ads.getJSONObject(1).getString("id"));
        assertTrue(new File(ads.getJSONObject(0).getString("icon_path")).getName().startsWith("car1_icon__"));

        // Index 1 is the second ad (202), while id 201 is the first. Closing between shows makes
        // each wait find the new layout and not the one already up.
        BBBNewsFlash.showNewsFlashByIndex("nf_carousel", 1);
        AppHost.until(() -> view("fullscreencarousel_native") != null);
        assertEquals("Epic Wubbox", text("fullscreencarousel_title"));
        view("fullscreencarousel_closeBtn").performClick();
        BBBNewsFlash.showNewsFlashById("nf_carousel", 201);
        AppHost.until(() -> view("fullscreencarousel_native") != null);
        assertEquals("Rare Monsters", text("fullscreencarousel_title"));

        // a wrapper named apart from its NewsFlash placement id finds the ads under that id
        view("fullscreencarousel_closeBtn").performClick();
        BBBNewsFlash box = new BBBNewsFlash();
        // The wrapper's own placement name differs from the NewsFlash placement_id passed in its
        // parameters, which are wrapped in a HashMap copy of the Map.of literal.
        box.init("NewsFlash", "carousel_box", -1, 0, 1, "0", "INTERSTITIAL", new HashMap<>(Map.of("placement_id", "nf_carousel")));
        box.showAtIndex(1);
        AppHost.until(() -> view("fullscreencarousel_native") != null);
        assertEquals("Epic Wubbox", text("fullscreencarousel_title"));
        view("fullscreencarousel_closeBtn").performClick();
        box.showByID(201);
        AppHost.until(() -> view("fullscreencarousel_native") != null);
        assertEquals("Rare Monsters", text("fullscreencarousel_title"));
    }

    @Test
    public void mediatorLoadsAndShowsNewsFlash() throws Exception {
        startNewsFlash();
        BBBMediator.loadPlacement("nf_plain", "");
        AppHost.until(() -> engineSaid("BBBAds.adDidLoad(placement=nf_plain, network=NewsFlash)"));
        BBBMediator.showPlacement("nf_plain", "", true, false);
        AppHost.until(() -> engineSaid("BBBAds.adDidShow(placement=nf_plain, network=NewsFlash)"));
        view("fullscreenview_closeBtn").performClick();
        // The mediator path produces load, show and dismiss callbacks with network=NewsFlash.
        AppHost.until(() -> engineSaid("BBBAds.adDidDismiss(placement=nf_plain, network=NewsFlash)"));
    }

    @Test
    public void crossPromoReportsToItsDelegate() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy records every delegate call as its method name followed by its arguments, and
        // returns null.
        CrossPromoDelegate delegate = (CrossPromoDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CrossPromoDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        BBBMediator.giveDataTrackingConsent(true);
        // The game and platform passed here appear in the ad request checked below.
        CrossPromo.init(app.get(), "monsters", "android", delegate);
        AppHost.until(() -> NewsFlash.getInstance().isConfigured());
        CrossPromo.load("nf_plain", "");
        AppHost.until(() -> calls.contains("onLoadComplete[nf_plain]"));
        // The delegate hears data success, then load success with 0, then load complete, in that
        // order.
        assertEquals(List.of("onDataSucceeded[nf_plain]", "onLoadSucceeded[nf_plain, 0]", "onLoadComplete[nf_plain]"), calls);
        assertEquals(1, requests("GET /prod/native/ad?placement=nf_plain&game=monsters&platform=android&load_images=true").size());
        assertTrue(CrossPromo.isLoaded("nf_plain"));
        assertTrue(new File(CrossPromo.getIconFilePath("nf_plain")).getName().startsWith("plain_icon__"));

        CrossPromo.show("nf_plain");
        AppHost.until(() -> calls.size() == 4);
        // The show callback carries the ad's JSON, starting with its id, 101.
        assertTrue(calls.get(3), calls.get(3).startsWith("onShowSucceeded[NETWORK_SHOW, {\"id\":\"101\""));
        view("fullscreenview_closeBtn").performClick();
        // The dismiss callback is read right after the click without waiting, so it has already
        // arrived when the click returns.
        assertTrue(calls.get(4), calls.get(4).startsWith("onDismissed[NATIVEAD_DISMISS"));
    }

    @Test
    public void cachedImagesOutliveARestartUntilTheyExpire() throws Exception {
        startNewsFlash();
        load("nf_plain");
        // The icon was last used eight days ago.
        File journal = new File(app.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NewsFlash/LocalFileManager.db-journal");
        // In multiline mode, each journal line that starts with plain_icon__ and ends in a comma
        // and a number has 8 taken off that number.
        String aged = Pattern.compile("(?m)^(plain_icon__.*,)(\\d+)$").matcher(new String(Files.readAllBytes(journal.toPath())))
                .replaceAll(line -> line.group(1) + (Integer.parseInt(line.group(2)) - 8));
        Files.write(journal.toPath(), aged.getBytes());
        // Tearing the app down means the changed journal is read by the next launch.
        app.pause().stop().destroy();

        start();
        startNewsFlash();
        load("nf_plain");
        // After the restart, only the aged icon is downloaded again. The other files in the
        // /newsflash/ path come from the cache.
        assertEquals(List.of("GET /newsflash/plain_icon.png"), requests("GET /newsflash/"));
    }

    /** Back closes the ad up, then the one that waited behind it, then the video and its end card. */
    @Test
    public void backClosesEachAdInTurnWithoutReachingTheGame() throws Exception {
        startNewsFlash();
        load("nf_plain");
        load("nf_carousel");
        show("nf_plain", "fullscreenview");
        // The carousel is shown while nf_plain is still up. The first back closes nf_plain and
        // brings the carousel up, and the second back closes the carousel.
        BBBNewsFlash.showNewsFlash("nf_carousel");
        app.get().onBackPressed();
        AppHost.until(() -> view("fullscreencarousel_native") != null);
        app.get().onBackPressed();
        assertNull(view("fullscreencarousel_native"));

        load("nf_video");
        BBBNewsFlash.showNewsFlash("nf_video");
        AppHost.until(() -> view("yt_frameLayout") != null && view("yt_frameLayout").getVisibility() == View.VISIBLE);
        // Back on the playing video removes the player and shows the end card. The next back
        // closes the end card, and no back key reaches the game.
        app.get().onBackPressed();
        AppHost.until(() -> view("fullscreenview_native") != null);
        assertNull(view("yt_frameLayout"));
        app.get().onBackPressed();
        AppHost.runQueued(app.get());
        assertNull(view("fullscreenview_native"));
        assertFalse(engineSaid("HydraGame.sendMsgKeyUp(keyCode=4)"));
    }

    // Faults in loading, requests and downloads, each seen through a job.

    @Test
    public void downloadsLandAtTheirOwnTargetPaths() throws Exception {
        startNewsFlash();
        load("nf_plain");
        // Downloads land in a lowercase newsflash/tmp folder under the downloads directory, apart
        // from the NewsFlash folder that holds the journal.
        File tmp = new File(app.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "newsflash/tmp");
        for (String name : List.of("nav_button.png", "plain_main.png", "plain_icon.png"))
            assertTrue(name, new File(tmp, name).isFile());
    }

    @Test
    public void initSendsTheSessionCountUnderOneKey() throws Exception {
        startNewsFlash();
        String init = requests("GET /prod/native/init").get(0);
        // The init request carries the session count under news_sessions.
        assertTrue(init, init.contains("&news_sessions="));
    }

    @Test
    public void loadsWithAParamThatHasNoValue() throws Exception {
        startNewsFlash();
        // A parameter string with no "=" still loads the placement and its image.
        BBBNewsFlash.loadNewsFlash("nf_plain", "fresh");
        AppHost.until(() -> engineSaid("BBBAds.newsFlashImageDataDownloadComplete(url=nf_plain)"));
        assertTrue(engineSaid("BBBAds.newsFlashImageDataDownloaded(url=nf_plain, size=0)"));
    }

    @Test
    public void aFailedPlacementIsReportedOnceAndTheNextLoadRuns() throws Exception {
        startNewsFlash();
        BBBNewsFlash.loadNewsFlash("nf_missing", "");
        load("nf_plain");
        // The missing placement fails exactly once, and nf_plain, loaded after it, still
        // completes.
        assertEquals(1, AppHost.engineLog().stream().filter(l -> l.startsWith("BBBAds.newsFlashJsonDataFailed(url=nf_missing,")).count());
    }

    // Failures in the layouts and the video player.

    private boolean showFailed(String placement) {
        // Matches the start of an adDidFailShow line for the placement, whatever error follows it.
        return AppHost.engineLog().stream().anyMatch(line -> line.startsWith("BBBAds.adDidFailShow(placement=" + placement + ","));
    }

    /** Back while the player is still starting stops the video and shows its end card. */
    @Test
    public void backBeforeThePlayerIsReadyClosesTheVideo() throws Exception {
        startNewsFlash();
        load("nf_video");
        BBBNewsFlash.showNewsFlash("nf_video");
        // The player frame exists as soon as show returns, before the player reports that it is
        // ready.
        assertTrue(view("yt_frameLayout") != null);
        app.get().onBackPressed();
        AppHost.runQueued(app.get());
        AppHost.until(() -> view("fullscreenview_native") != null);
        assertNull(view("yt_frameLayout"));
        assertFalse(engineSaid("HydraGame.sendMsgKeyUp(keyCode=4)"));
    }

    @Test
    public void aVideoShownWithoutAnAdReportsTheFailure() throws Exception {
        startNewsFlash();
        load("nf_video");
        // Showing with no ad reports a failed show and adds no player.
        new YouTubeWrapper("nf_video").show(null);
        AppHost.until(() -> showFailed("nf_video"));
        assertNull(view("yt_frameLayout"));
    }

    /** An icon or sticker image that does not decode is hidden; the ad stays up and back closes it. */
    @Test
    public void anImageThatDoesNotDecodeIsHiddenAndTheAdStaysUp() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);	// as on a device, a file that is no image decodes to null
        startNewsFlash();
        load("nf_carousel");
        String sticker = "9c8e36dfd8e0a9cdbf1ab3598e17293f";
        // Overwrites the cached file for this checksum with bytes that are not an image.
        Files.write(new File(LocalFileManager.Instance().getFilePath(sticker)).toPath(), "not a png".getBytes());
        NativeAd ad = NewsFlash.getInstance().getNativeAd("nf_carousel", 0);
        JSONObject extra = new JSONObject(ad.getExtraData());
        // Points the second action button's icon at the corrupted file.
        extra.getJSONArray("action_buttons").getJSONObject(1).put("icon", new JSONObject().put("icon_url", "newsflash/sticker.png").put("icon_checksum", sticker));
        ad.setExtraData(extra.toString());
        show("nf_carousel", "fullscreencarousel");
        assertEquals(View.GONE, view("fullscreencarousel_saleSticker").getVisibility());
        assertEquals(View.GONE, view("fullscreencarousel_actionBtn3Icon").getVisibility());
        // The sticker and the button icon are hidden, while the button text stays.
        assertEquals("More", text("fullscreencarousel_actionBtn3Text"));
        assertFalse(showFailed("nf_carousel"));
        app.get().onBackPressed();
        AppHost.runQueued(app.get());
        assertNull(view("fullscreencarousel_native"));
        assertFalse(engineSaid("HydraGame.sendMsgKeyUp(keyCode=4)"));
    }

    @Test
    public void aCarouselWithMalformedExtraDataReportsTheFailure() throws Exception {
        startNewsFlash();
        load("nf_carousel");
        NativeAd ad = NewsFlash.getInstance().getNativeAd("nf_carousel", 0);
        // Extra data that is not valid JSON makes the carousel layout report a failed show, and no
        // layout stays up.
        ad.setExtraData("{");
        DisplayManager.getInstance().getLayoutFromName("fullscreencarousel", "nf_carousel").show(ad);
        AppHost.until(() -> showFailed("nf_carousel"));
        assertNull(view("fullscreencarousel_native"));
    }
}
