/*
 * Runs the recommend SDK's public calls against ValdelixAdServer, an HTTP server shared by the
 * whole class. The calls cover ad screens and interstitials, movies in a view or in
 * ValdelixVideoActivity, status and count lookups, own-ad impressions and touches, and native ad
 * areas. Before each test, ready sets the server's answers back, closes leftover ad views,
 * rebuilds the native ad data and waits for its files in the cache. Listener callbacks are read in
 * order through Events.next. Page loads, taps and movie playback are driven by calling the
 * WebViewClient and the shadow VideoView's listeners directly.
 */
package jp.valdelix.sdk.recommend;

import static jp.valdelix.sdk.valdelix.ValdelixNetworkTest.await;
import static jp.valdelix.sdk.valdelix.ValdelixNetworkTest.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.URLEncoder;

import adserver.ValdelixAdServer;
import jp.obririx.android.common.Valdelix;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConsts.ExternalAdDisplayFlg;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.adview.ValdelixVideoActivity;
import jp.valdelix.sdk.common.adview.ValdelixVideoView;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.valdelix.ValdelixNetworkTest.Events;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendNetworkTest {

    public static ValdelixAdServer server;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server outlives each test, so answers a test changes stay in place until ready sets
        // them back.
        server = ValdelixAdServer.shared();
    }

    @Before
    public void setUp() {
        // Initializes the SDK for SANDBOX at the server's URL inside ready, so the wait for
        // templates covers the first build.
        ready(() -> initialize(server.url, Environment.SANDBOX));
        // A created and resumed Activity that hosts ad views and starts the video activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Installs Play services, closes the ad views that earlier tests left, sets the server's answers
    // back, drops the native ad data that an earlier server gave, runs start, which builds it
    // anew, and waits for its templates and movie.
    public static void ready(Runnable start) {
        install("com.google.android.gms");
        // Views from earlier tests stay in the SDK's static stack. Closing them without callbacks
        // keeps stray events out of this test's listeners.
        for (ValdelixAdViewCore left : ValdelixAdViewUtils.getAllAdViewStack()) {
            left.closeWithoutCallback();
        }
        // display_status 1 lets ads open; tests that set 0 get 1 back here.
        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":1,\"expire\":600}");
        server.json("/recommend/app/unread_count", "{" + ValdelixAdServer.OK + ",\"unread_count\":3}");
        server.json("/recommend/ad/data", server.l14());
        server.json("/recommend/app/read_regist", "{" + ValdelixAdServer.OK + "}");
        // The clearing only runs once the own-ad data exists, so on the first test nothing is
        // cleared.
        if (ValdelixAdViewOwn.IsInitialize()) {
            ValdelixAdViewOwn.clearAllData();
            ValdelixAdViewOwn.removeJsonCache();
        }
        start.run();
        // Waits until the own-ad data is built and three templates plus the 204 movie are on disk,
        // because later openings read them from the cache.
        await(() -> ValdelixAdViewOwn.IsInitialize() && cached("template_2.html") && cached("template_3.html")
                && cached("template_5.html") && cached("movie/movie_204.mp4"));
    }

    // the device has the package (the SDK needs Play services for the advertising id)
    static void install(String packageName) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    static boolean cached(String name) {
        // The name is relative to the SDK's cache directory, for example movie/movie_204.mp4.
        return new File(StorageFileManager.getCacheDirPath(), name).exists();
    }

    static void reload(JSONObject l14) {
        // Serves l14 as the ad data and then builds the native ad cache from it; ready returns
        // only once the files are there.
        ready(() -> {
            server.json("/recommend/ad/data", l14.toString());
            RecommendNetwork.makeNativeAdDataCache(new Events());
        });
    }

    public static <T extends ValdelixAdViewCore> T opened(Class<T> type) {
        // Waits until the recommend SDK's stack holds a view of the type, then returns it cast.
        await(() -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type) != null);
        return type.cast(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, type));
    }

    // the page finishing loading, and a tap on one of its links, as the WebView reports them
    public static void loaded(ValdelixAdViewCore view) {
        // Calling onPageFinished directly is what makes the SDK report opened, since the page is
        // not really loaded in this environment.
        view.getWebViewClient().onPageFinished(view, view.getUrl());
    }

    public static void tap(ValdelixAdViewCore view, String link) {
        // The return value, which says whether the SDK took the link, is ignored; its effect shows
        // in listener events.
        view.getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    /**
     * Adds the two sound callbacks to the event log, so movie tests can check when sound starts
     * and stops.
     */
    static class Events3 extends Events implements ValdelixWebViewListener3 {
        public void onSoundUseStarted(ValdelixListenerContainer c) { log.add("soundStarted"); }
        public void onSoundUseFinished(ValdelixListenerContainer c) { log.add("soundFinished"); }
    }

    static ErrorCode code(Object error) {
        // Casts a failure taken from the event log and reads its SDK error code.
        return ((ValdelixException) error).getErrorCode();
    }

    // the player that the SDK put over the activity or in its own
    static ValdelixVideoView player(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // The last child of the content view is taken as the layer the SDK added, and that layer's
        // first child as the player.
        View layer = content.getChildAt(content.getChildCount() - 1);
        return (ValdelixVideoView) ((ViewGroup) layer).getChildAt(0);
    }

    static String source(ValdelixVideoView view) {
        ShadowVideoView v = shadowOf(view);
        // The player is given a file path when the movie is cached and a URI otherwise, and
        // whichever was set is returned.
        return v.getVideoPath() != null ? v.getVideoPath() : v.getVideoURIString();
    }

    ValdelixVideoActivity videoActivity(IntentForResult started) {
        // Launches the video activity by hand with the intent the SDK asked to start for a result.
        return Robolectric.buildActivity(ValdelixVideoActivity.class, started.intent).setup().get();
    }

    @Test
    public void adScreenOpensInBothFormsAndReportsNoAd() {
        Events l = new Events();
        RecommendNetwork.openAdScreen(activity, AdModel.LIST, "ADL_OTHER", (ValdelixWebViewListener) l);
        ValdelixAdViewScreen screen = opened(ValdelixAdViewScreen.class);
        assertTrue(screen.getUrl().startsWith(server.url + "/recommend/app/index?"));
        loaded(screen);
        assertEquals("opened", l.next());
        // without close-on-back-key, Back on its layer leaves it open
        screen.setCloseOnBackKey(false);
        ((View) screen.getParent()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(l.log.isEmpty());
        // The SDK's close link, handled through shouldOverrideUrlLoading, closes the screen.
        tap(screen, "valdelix://ext-app:80/close");
        assertEquals("closed", l.next());

        // With a request id the view is found by that id, and INTERSTITIAL shows up as ad_model=5
        // in the /ad/view URL.
        RecommendNetwork.openAdScreen(activity, "REQ3", AdModel.INTERSTITIAL, "ADL_RESULT", (ValdelixWebViewListener2) l);
        await(() -> ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_RECOMMEND, "REQ3") != null);
        screen = (ValdelixAdViewScreen) ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_RECOMMEND, "REQ3");
        // an SDK type that never had a view finds none
        assertNull(ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_UNKNOWN, "REQ3"));
        assertNull(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_UNKNOWN, (ValdelixAdViewCore) screen));
        assertTrue(screen.getUrl().startsWith(server.url + "/ad/view?"));
        assertTrue(screen.getUrl().contains("&ad_model=5&ad_location=ADL_RESULT"));
        screen.close();
        assertEquals("closed", l.next());

        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":0,\"expire\":600}");
        // display_status 0 takes effect only once the status cache is cleared. The next open then
        // fails with VALDELIX_NO_AD_CONTENT instead of opening.
        RecommendNetwork.clearAdStatusCache();
        RecommendNetwork.openAdScreen(activity, AdModel.LIST, "ADL_OTHER", (ValdelixWebViewListener) l);
        assertEquals("closedWithError " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), l.next());
    }

    @Test
    public void interstitialAndItsMovieCloseByCloseInterstitial() throws Exception {
        Events l = new Events();
        RecommendNetwork.openInterstitial(activity, "ADL_RESULT", (ValdelixWebViewListener2) l);
        ValdelixAdViewInterstitial inter = opened(ValdelixAdViewInterstitial.class);
        // The page is the cached interstitial template, whose URL ends in _template_5.html.
        assertTrue(inter.getUrl().endsWith("/_template_5.html"));
        // without a position, the 608x844 ad is fitted into the whole display
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(display);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) inter.getLayoutParams();
        int w = display.x - lp.leftMargin - lp.rightMargin;
        int h = display.y - lp.topMargin - lp.bottomMargin;
        // The margins leave a w by h box whose ratio must match 608/844, about 0.72, within 0.01.
        assertEquals(608.0 / 844, (double) w / h, 0.01);
        loaded(inter);
        assertEquals("opened", l.next());
        // Interstitials report loaded right after opened, both from the one page-finished call.
        assertEquals("loaded", l.next());
        RecommendNetwork.closeInterstitial(activity);
        assertEquals("closed", l.next());

        // two movies, of which the lottery draws the second: it is the one played
        JSONObject l14 = new JSONObject(server.l14());
        JSONArray list = l14.getJSONArray("list");
        JSONObject movie = list.getJSONObject(3);
        // Copies the fourth list entry as ad 205 with movie_205. Its spec is copied from spec 1
        // before spec 1's priority is set to 0, so the copy keeps spec 1's original priority.
        list.put(new JSONObject(movie.toString()).put("ad_id", 205).put("movie_url", movie.getString("movie_url").replace("204", "205")));
        JSONArray specs = l14.getJSONObject("interstitial_spec_list").getJSONArray("ad_display_spec");
        specs.put(new JSONObject(specs.getJSONObject(1).toString()).put("ad_id_to", 205));
        specs.getJSONObject(1).put("priority", 0);
        reload(l14);

        Events3 m = new Events3();
        RecommendNetwork.openInterstitialMovie(activity, "ADL_RESULT", m);
        // Movie interstitials start ValdelixVideoActivity for a result, and the started intent is
        // read from the shadow.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ValdelixVideoActivity video = videoActivity(started);
        ValdelixVideoView player = player(video);
        assertTrue(source(player), source(player).endsWith("movie_205.mp4"));
        // Firing onPrepared is what produces opened and soundStarted.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals("opened", m.next());
        assertEquals("soundStarted", m.next());
        RecommendNetwork.closeInterstitial(activity);
        assertEquals("soundFinished", m.next());
        assertTrue(video.isFinishing());
        // Valdelix.onActivityResult passes the result back to the SDK. closed is reported only
        // then, not when the activity finishes.
        Valdelix.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals("closed", m.next());

        // no interstitial has a priority: neither form opens
        for (int i = 0; i < specs.length(); i++) {
            specs.getJSONObject(i).put("priority", 0);
        }
        reload(l14);
        RecommendNetwork.openInterstitial(activity, "ADL_RESULT", (ValdelixWebViewListener2) l);
        // With every priority at 0 the draw has nothing to choose, and both calls fail at once.
        assertEquals(ErrorCode.VALDELIX_PARAMETER_ERROR, code(l.next()));
        RecommendNetwork.openInterstitialMovie(activity, "ADL_RESULT", m);
        assertEquals(ErrorCode.VALDELIX_PARAMETER_ERROR, code(m.next()));
    }

    @Test
    public void statusCountsCacheAndInstalledAnswerWhatTheServerSays() {
        Events h = new Events();
        RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h);
        // Each call answers once through the shared handler, and next reads the answers in order.
        assertEquals(1, h.next());
        RecommendNetwork.getUnreadCount(AdModel.LIST, "ADL_OTHER", h);
        assertEquals(3, h.next());
        RecommendNetwork.getAdDisplayStatus(AdModel.INTERSTITIAL, "ADL_RESULT", h);
        RecommendNetwork.AdDisplayStatus status = (RecommendNetwork.AdDisplayStatus) h.next();
        assertEquals(1, status.getBannerDisplayStatus());
        assertEquals(3, status.getUnreadCount());
        RecommendNetwork.getExternalAdStatus(h);
        // Reported from the native ad data that ready built; without that data the call fails, as
        // checked further down.
        assertEquals(ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue(), h.next());
        assertTrue(RecommendNetwork.isInstalledAppli(activity.getPackageName()));
        assertFalse(RecommendNetwork.isInstalledAppli("jp.example.none"));

        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":0,\"expire\":600}");
        RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h);
        // The server now says 0, but the cached 1 is still answered until clearAdStatusCache.
        assertEquals(1, h.next());
        RecommendNetwork.clearAdStatusCache();
        RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h);
        assertEquals(0, h.next());
        // A false status with an error code reaches the handler as a ValdelixException.
        server.json("/recommend/app/unread_count", "{\"status\":false,\"error_code\":\"999999999\"}");
        RecommendNetwork.getUnreadCount(AdModel.LIST, "ADL_OTHER", h);
        assertTrue(h.next() instanceof ValdelixException);

        // the native ad data cache is built again from the server, and not when the server says no
        server.json("/recommend/ad/data", "{\"status\":false,\"error_code\":\"999999999\"}");
        ValdelixAdViewOwn.clearAllData();
        // Counts requests before the call, so the wait ends on this call's request and not an
        // earlier one.
        int asked = server.count("/recommend/ad/data");
        RecommendNetwork.makeNativeAdDataCache(h);
        await(() -> server.count("/recommend/ad/data") > asked);
        assertFalse(ValdelixAdViewOwn.IsInitialize());
        RecommendNetwork.getExternalAdStatus(h);
        // Without native data, the external status call fails with VALDELIX_NEED_TO_INITIALIZE.
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, code(h.next()));
        server.json("/recommend/ad/data", server.l14());
        // Restores the good data, so the SDK ends the test initialized.
        RecommendNetwork.makeNativeAdDataCache(h);
        await(() -> ValdelixAdViewOwn.IsInitialize());
    }

    @Test
    public void videoPlaysTheQuerysMovieInAViewOrItsActivity() throws Exception {
        // The query gives the movie's URL-encoded address plus an impression id.
        String query = "movie_url=" + URLEncoder.encode(server.url + "/movie/movie_204.mp4", "UTF-8") + "&impression_id=1";
        Events3 l = new Events3();
        RecommendNetwork.openVideoView(activity, query, l);
        ValdelixVideoView player = player(activity);
        // ready already cached this movie, so the player gets the cache file path rather than the
        // URL.
        assertEquals(StorageFileManager.getCacheDirPath() + "/movie/movie_204.mp4", source(player));
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals("opened", l.next());
        assertEquals("soundStarted", l.next());
        // Completion ends the sound, reports closed and detaches the player's layer from the
        // activity.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals("soundFinished", l.next());
        assertEquals("closed", l.next());
        assertNull(player.getParent().getParent());

        // An uncached movie is played from its URL. A playback error is reported as
        // VALDELIX_NETWORK_ERROR and nothing else.
        RecommendNetwork.openVideoView(activity, "movie_url=" + URLEncoder.encode(server.url + "/movie/none.mp4", "UTF-8"), l);
        assertEquals(server.url + "/movie/none.mp4", source(player(activity)));
        shadowOf(player(activity)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(ErrorCode.VALDELIX_NETWORK_ERROR, code(l.next()));
        assertTrue(l.log.isEmpty());

        // in its activity: back closes it and the activity's result tells the listener; a failure
        // while it plays is told alone
        for (boolean fails : new boolean[] {false, true}) {
            RecommendNetwork.openVideoActivty(activity, query, l);
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            ValdelixVideoActivity video = videoActivity(started);
            shadowOf(player(video)).getOnPreparedListener().onPrepared(null);
            assertEquals("opened", l.next());
            assertEquals("soundStarted", l.next());
            if (fails) {
                shadowOf(player(video)).getOnErrorListener().onError(null, 1, 0);
            } else {
                video.onBackPressed();
            }
            assertEquals("soundFinished", l.next());
            assertTrue(video.isFinishing());
            // In both passes the outcome is reported only after onActivityResult: closed after
            // Back, the network error after a failure.
            Valdelix.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
            if (fails) {
                assertEquals(ErrorCode.VALDELIX_NETWORK_ERROR, code(l.next()));
            } else {
                assertEquals("closed", l.next());
            }
            assertTrue(l.log.isEmpty());
        }
    }

    // the player's buttons, by the control whose image each shows (the stand-in gives each control its colour)
    static Map<String, View> buttons(ValdelixVideoView player) {
        Map<String, View> buttons = new HashMap<>();
        ViewGroup layer = (ViewGroup) player.getParent();
        // Child 0 of the layer is the player, and the remaining children are the control buttons.
        for (int i = 1; i < layer.getChildCount(); i++) {
            ImageView button = (ImageView) layer.getChildAt(i);
            // The top-left pixel of each button's bitmap is matched against
            // ValdelixAdServer.PART_COLOURS.
            int colour = ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(0, 0);
            for (Map.Entry<String, Integer> part : ValdelixAdServer.PART_COLOURS.entrySet()) {
                // The Integer is unboxed against the int, so == compares colour values.
                if (part.getValue() == colour) {
                    buttons.put(part.getKey(), button);
                }
            }
        }
        return buttons;
    }

    @Test
    public void movieControlsPauseMuteAndClickTheAd() throws Exception {
        // the six control images in the cache, written whole
        await(() -> Stream.of(ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY,
                ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_OFF, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_ON)
                .allMatch(part -> new File(StorageFileManager.getCacheDirPath(), part).length() > 0));
        Events3 m = new Events3();
        RecommendNetwork.openInterstitialMovie(activity, "ADL_RESULT", m);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The query the SDK put in the intent, compared later with the click post's fields.
        String query = started.intent.getStringExtra("videoQuery");
        ValdelixVideoActivity video = videoActivity(started);
        ValdelixVideoView player = player(video);
        // A real MediaPlayer is handed to onPrepared so that the mute button's volume change can
        // be read from its shadow.
        MediaPlayer mp = new MediaPlayer();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        assertEquals("opened", m.next());
        assertEquals("soundStarted", m.next());
        Map<String, View> buttons = buttons(player);
        // Four buttons show; play and sound_on stay hidden until their toggle is pressed.
        assertEquals(Set.of("back", "dl", "stop", "sound_off"), buttons.keySet());

        // each toggle shows the image of what it does next
        buttons.get("stop").performClick();
        assertFalse(player.isPlaying());
        assertEquals(Set.of("back", "dl", "play", "sound_off"), buttons(player).keySet());
        buttons.get("stop").performClick();
        assertTrue(player.isPlaying());
        buttons.get("sound_off").performClick();
        // Muting sets the left volume to 0 and reports soundFinished.
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        assertEquals("soundFinished", m.next());
        assertEquals(Set.of("back", "dl", "stop", "sound_on"), buttons(player).keySet());

        // the download is the movie ad's click: one AN-3 with the query's click fields, then the ad's page
        int clicks = server.count("/analysis/click_regist");
        // The download button sends one click post, opens the click page and finishes the video
        // activity.
        buttons.get("dl").performClick();
        ValdelixAdViewScreen page = opened(ValdelixAdViewScreen.class);
        await(() -> page.getUrl() != null && page.getUrl().startsWith(server.url + "/recommend/app/click_regist?"));
        assertEquals(clicks + 1, server.count("/analysis/click_regist"));
        // Requests are logged as method, path and body separated by spaces. The last click post is
        // taken, and split with a limit of 3 keeps its body whole.
        String click = server.requests.stream().filter(r -> r.startsWith("POST /analysis/click_regist ")).reduce((a, b) -> b).get();
        for (String field : new String[] {"impression_id", "ad_model", "ad_location", "creative_id", "display_number", "install_flg"}) {
            // Each click field must equal the one in the video query, and the field name serves as
            // the assertion message.
            assertEquals(field, ValdelixAdServer.param(query, field), ValdelixAdServer.param(click.split(" ", 3)[2], field));
        }
        assertTrue(video.isFinishing());
        Valdelix.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals("closed", m.next());
        assertTrue(m.log.isEmpty());
        page.close();
    }

    @Test
    public void ownAdImpressionAndTouchReachTheServer() {
        // Counts before the calls, so the wait targets exactly these two impression posts.
        int shows = server.count("/analysis/display_regist");
        RecommendNetwork.showOwnAd("ADL_TOP", "2001", "banner_201.png");
        RecommendNetwork.showOwnAd("ADL_RESULT", AdModel.INTERSTITIAL, "2003", "inter_203.png");
        await(() -> server.count("/analysis/display_regist") == shows + 2);
        // The interstitial impression carries its appli id 2003 as a GET parameter.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /analysis/display_regist") && r.contains("=2003&")));

        // a touch posts the click (AN-3) and opens the store page (L-5), or the start page (L-6) of an installed app
        Events l = new Events();
        int clicks = server.count("/analysis/click_regist");
        RecommendNetwork.touchOwnAd(activity, "ADL_TOP", "2001", "banner_201.png", l);
        ValdelixAdViewScreen screen = opened(ValdelixAdViewScreen.class);
        // The screen's URL is set only after the click post, so it is awaited before the count is
        // checked.
        await(() -> screen.getUrl() != null && screen.getUrl().startsWith(server.url + "/recommend/app/click_regist?"));
        assertEquals(clicks + 1, server.count("/analysis/click_regist"));
        screen.close();
        assertEquals("closed", l.next());

        install("jp.example.app202");
        RecommendNetwork.touchOwnAd(activity, "ADL_OTHER", AdModel.LIST, "2002", "icon_202.png", l);
        ValdelixAdViewScreen start = opened(ValdelixAdViewScreen.class);
        await(() -> start.getUrl() != null && start.getUrl().startsWith(server.url + "/recommend/app/start_app?"));
        start.close();
        assertEquals("closed", l.next());

        // An appli id absent from the ad data fails with VALDELIX_PARAMETER_ERROR.
        RecommendNetwork.touchOwnAd(activity, "ADL_TOP", "9999", "x.png", l);
        assertEquals(ErrorCode.VALDELIX_PARAMETER_ERROR, code(l.next()));
    }

    // the ad area's page, with the apps that the SDK filled in
    static JSONArray apps(ValdelixAdViewArea area) throws Exception {
        // The area's URL is a file URI of the page the SDK wrote. The apps array sits between "var
        // apps=" (9 characters) and ";apps.forEach".
        String page = new String(Files.readAllBytes(Paths.get(URI.create(area.getUrl()))), StandardCharsets.UTF_8);
        return new JSONArray(page.substring(page.indexOf("var apps=") + 9, page.indexOf(";apps.forEach")));
    }

    @Test
    public void nativeAdAreaKeepsTheAdTextTheOptionalPartsAndDuplicateIcons() throws Exception {
        JSONObject l14 = new JSONObject(server.l14());
        JSONArray list = l14.getJSONArray("list");
        // A title with a pipe, quotes, a dollar sign and a backslash, and a newline in the
        // description, must reach the page unchanged.
        list.getJSONObject(0).put("title", "Best|\"Game\" $1 \\").put("description", "one\ntwo");
        // an interstitial without a movie link
        list.getJSONObject(2).remove("movie_url");
        // Duplicates entry 1, so the list area holds the same icon twice.
        list.put(new JSONObject(list.getJSONObject(1).toString()));
        // Ad 206 with appli 2006 copies entry 0 without external_ad_disp_mng, and is used for an
        // impression further down.
        JSONObject bare = new JSONObject(list.getJSONObject(0).toString()).put("ad_id", 206).put("appli_id", "2006");
        bare.remove("external_ad_disp_mng");
        list.put(bare);
        reload(l14);
        // the L-12 read post fails with no JSON to show
        server.answers.remove("/recommend/app/read_regist");
        // Even with its answer removed, the read post is still sent, as the count below shows.
        int reads = server.count("/recommend/app/read_regist");

        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        Events l = new Events();
        RecommendNetwork.openAdArea(activity, frame, "REQ4", new Rect(), AdModel.AREA_RECTANGLE, "ADL_TOP", AdVerticalAlign.MIDDLE, l);
        JSONObject banner = apps(opened(ValdelixAdViewArea.class)).getJSONObject(0);
        assertEquals("Best|\"Game\" $1 \\", banner.getString("title"));
        assertEquals("one\ntwo", banner.getString("description"));
        // Closes the first area so that opened finds the second one.
        RecommendNetwork.closeAdArea(activity, frame);
        RecommendNetwork.openAdArea(activity, frame, "REQ5", new Rect(), AdModel.LIST, "ADL_OTHER", AdVerticalAlign.MIDDLE, l);
        assertEquals(2, apps(opened(ValdelixAdViewArea.class)).length());
        // Both openings together make two read posts.
        await(() -> server.count("/recommend/app/read_regist") == reads + 2);
        // Gives the failed read posts time to return, then runs what they queued on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        int shows = server.count("/analysis/display_regist");
        // Ad 2006 lacks external_ad_disp_mng, yet its impression still reaches the server.
        RecommendNetwork.showOwnAd("ADL_TOP", "2006", "banner_201.png");
        await(() -> server.count("/analysis/display_regist") > shows);

        await(() -> cached("res/banner_201.png"));
        // deleteAllResource removes the downloaded images from the cache.
        ValdelixAdViewOwn.deleteAllResource();
        assertFalse(cached("res/banner_201.png"));
    }
}
