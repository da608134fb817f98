/*
 * Robolectric tests drive the reward SDK's public calls against a shared local ad server: the
 * install record, the full-screen ad, the ad area and the status calls. Before each test, setUp
 * turns reward use on and sets the status answer to display_status 1. It also initializes the SDK
 * in sandbox, clears the status cache so no earlier answer is reused, and builds a fresh activity.
 * The tests find the views the SDK opens on its ad view stack and call their WebViewClient and key
 * listener directly, as the WebView would. Callbacks land in Events, whose next() runs the main
 * looper until one arrives.
 */
package jp.valdelix.sdk.reward;

import static jp.valdelix.sdk.valdelix.ValdelixNetworkTest.await;
import static jp.valdelix.sdk.valdelix.ValdelixNetworkTest.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import adserver.ValdelixAdServer;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.valdelix.ValdelixNetworkTest.Events;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RewardNetworkTest {

    /**
     * One server instance is shared with the other test class, so its flags and answers persist
     * between tests; setUp and the tests put back what they change.
     */
    static ValdelixAdServer server;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ValdelixAdServer.shared();
    }

    @Before
    public void setUp() {
        // Reset to "1" on every run because initializeRecordsTheInstallOnce turns it to "0".
        server.rewardUseFlg = "1";
        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":1,\"expire\":600}");
        // The helper gives the first callback: the udid String on success, a Throwable on failure.
        assertTrue(initialize(server.url, Environment.SANDBOX) instanceof String);
        RewardNetwork.clearAdStatusCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // the ad view that the SDK opened, once its page is asked for
    static <T extends ValdelixAdViewCore> T opened(Class<T> type) {
        // The view is added from a worker thread's answer, so the stack is polled until it
        // appears, then searched once more to return it.
        await(() -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_REWARD, type) != null);
        return type.cast(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_REWARD, type));
    }

    // the page finishing loading, as the WebView reports it
    static void loaded(ValdelixAdViewCore view) {
        // No page really loads under Robolectric, so onPageFinished is called by hand; this is
        // what produces the "opened" callback.
        view.getWebViewClient().onPageFinished(view, view.getUrl());
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void initializeRecordsTheInstallOnce() {
        // The flag reads "1" in memory, while the value stored under its preference key is
        // something other than "1".
        assertEquals("1", RewardNetwork.getInitializeFlg());
        String stored = Utils.getSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
        assertNotEquals("1", stored);
        int posts = server.count("/reward/app/install");
        assertTrue(posts > 0);
        // A repeat initialize must not post the install again, so the count stays at the value
        // taken after setUp.
        initialize(server.url, Environment.SANDBOX);
        assertEquals(posts, server.count("/reward/app/install"));

        // With every reward preference cleared and use turned off, initialize still succeeds but
        // posts no install and leaves the flag null.
        Utils.getSDKSharedPreferences(SdkType.SDK_REWARD).edit().clear().commit();
        server.rewardUseFlg = "0";
        assertTrue(initialize(server.url, Environment.SANDBOX) instanceof String);
        assertEquals(posts, server.count("/reward/app/install"));
        assertNull(RewardNetwork.getInitializeFlg());
    }

    @Test
    public void adScreenOpensOverTheActivityAndClosesByLinkOrBack() {
        Events l = new Events();
        RewardNetwork.openAdScreen(activity, "ADL_REWARD", l);
        ValdelixAdViewScreen screen = opened(ValdelixAdViewScreen.class);
        assertTrue(screen.getUrl().startsWith(server.url + "/ad/view?"));
        assertTrue(screen.getUrl().contains("&ad_model=3&ad_location=ADL_REWARD"));
        View content = activity.findViewById(android.R.id.content);
        // Walks up the parents from the screen to the content view; a break in the chain fails on
        // assertNotNull before the cast can hit null.
        for (View p = screen; p != content; p = (View) p.getParent()) {
            assertNotNull(p.getParent());
        }
        loaded(screen);
        assertEquals("opened", l.next());
        // a tap on an ad: its click record fails (404), the landing page opens all the same
        server.answers.remove("/analysis/click_regist");
        String landing = server.url + "/recommend/app/click_regist";
        // The url value is the landing page and suburl is the click record URL; its parameters are
        // encoded separately and appended after the encoded base.
        screen.getWebViewClient().shouldOverrideUrlLoading(screen, "valdelix://ext-app:80/send?url=" + enc(landing) + "&suburl="
                + enc(server.url + "/analysis/click_regist") + enc("&ad_id_from=100&ad_id_to=201&is_sdk=1&ad_type=2&ad_model=3&system=ad"
                + "&impression_id=i1&ad_location=ADL_REWARD&appli_id_to=2001&creative_id=c&display_number=1&incentive_type=0&install_flg=0"));
        // Copied because screen is reassigned below, and the lambda needs an effectively final
        // variable.
        ValdelixAdViewScreen tapped = screen;
        // The landing URL is expected to carry only ad_id_from, ad_id_to, is_sdk, ad_type and
        // ad_model from the click parameters.
        await(() -> (landing + "?ad_id_from=100&ad_id_to=201&is_sdk=1&ad_type=2&ad_model=3").equals(tapped.getUrl()));
        // Exactly one click request despite the 404, so the failure is not retried.
        assertEquals(1, server.count("/analysis/click_regist"));
        // Restores the answer removed above, since the server outlives this test.
        server.json("/analysis/click_regist", "{" + ValdelixAdServer.OK + "}");
        // the landing page's store link opens the store and closes the ad
        screen.getWebViewClient().shouldOverrideUrlLoading(screen, "valdelix://ext-app:80/" + enc("market://details?id=jp.example.app")
                + "?default_package=jp.example.app&ad_type=2");
        // The encoded market URI after ext-app:80/ becomes the data of the started activity.
        assertEquals(Uri.parse("market://details?id=jp.example.app"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("closed", l.next());
        assertNull(screen.getParent());

        Events l2 = new Events();
        // With a request id, the screen is kept on the stack under "REQ1".
        RewardNetwork.openAdScreen(activity, "REQ1", "ADL_REWARD", l2);
        screen = opened(ValdelixAdViewScreen.class);
        assertSame(screen, ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_REWARD, "REQ1"));
        // the back key as the WebView hands it to its key listener
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mListenerInfo"), "mOnKeyListener");
        // View has no getter for its key listener, so it is read through View's internal listener
        // fields; only the ACTION_UP event is sent.
        keys.onKey(screen, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("closed", l2.next());
        // Closing by back also removes the "REQ1" entry.
        assertNull(ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_REWARD, "REQ1"));

        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":0,\"expire\":600}");
        RewardNetwork.clearAdStatusCache();
        RewardNetwork.openAdScreen(activity, "ADL_REWARD", l);
        // After the cache is cleared, display_status 0 makes the open end at once with
        // VALDELIX_NO_AD_CONTENT; l can be reused because next() has emptied its log.
        assertEquals("closedWithError " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), l.next());

        // without the reward initialize flag: the failure alone, no status answer after it
        Utils.getSDKSharedPreferences(SdkType.SDK_REWARD).edit().remove(RewardNetworkConsts.getSharedPrefKeyInitializeFlg()).commit();
        RewardNetwork.openAdScreen(activity, "ADL_REWARD", l);
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((ValdelixException) l.log.remove(0)).getErrorCode());
        // An empty log proves no status answer followed the failure.
        assertTrue(l.log.isEmpty());
    }

    @Test
    public void adAreaIsPlacedShownHiddenAndClosed() {
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        Events l = new Events();
        // The Rect becomes margins, not a position: left 10, top 20, right 30 and bottom 40.
        RewardNetwork.openAdArea(activity, frame, new Rect(10, 20, 30, 40), "ADL_AREA", l);
        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) area.getLayoutParams();
        assertEquals(new Rect(10, 20, 30, 40), new Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
        // The area is wrapped in a RelativeLayout that sits inside frame, which is why the margins
        // are RelativeLayout params.
        assertSame(frame, area.getParent().getParent());
        loaded(area);
        assertEquals("opened", l.next());

        RewardNetwork.setAdAreaVisible(activity, frame, false);
        // Hiding uses INVISIBLE, not GONE, so the area keeps its space in the layout.
        assertEquals(View.INVISIBLE, area.getVisibility());
        RewardNetwork.setAdAreaVisible(activity, frame, true);
        assertEquals(View.VISIBLE, area.getVisibility());
        RewardNetwork.closeAdArea(activity, frame);
        assertEquals("closed", l.next());
        // Closing removes the wrapper too, leaving frame empty.
        assertEquals(0, frame.getChildCount());

        // An empty Rect gives zero margins; the area is found by its request id, not by type.
        RewardNetwork.openAdArea(activity, frame, "REQ2", new Rect(), "ADL_AREA", new Events());
        await(() -> ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_REWARD, "REQ2") != null);
        area = (ValdelixAdViewArea) ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_REWARD, "REQ2");
        assertSame(frame, area.getParent().getParent());
        // A close link closes the area even though its page was never reported loaded.
        area.getWebViewClient().shouldOverrideUrlLoading(area, "valdelix://ext-app:80/close");
        assertEquals(0, frame.getChildCount());

        // without the reward initialize flag: the failure alone, no area
        Utils.getSDKSharedPreferences(SdkType.SDK_REWARD).edit().remove(RewardNetworkConsts.getSharedPrefKeyInitializeFlg()).commit();
        RewardNetwork.openAdArea(activity, frame, new Rect(), "ADL_AREA", l);
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((ValdelixException) l.log.remove(0)).getErrorCode());
        // No wrapper is added when the open fails.
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void statusAnswersComeFromTheServerThroughTheLogin() {
        Events h = new Events();
        RewardNetwork.getAdStatus(h);
        // The first status request reaches the server and gets display_status 1.
        assertEquals(1, h.next());
        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":0,\"expire\":600}");
        RewardNetwork.getAdStatus(h);
        // The new server answer is ignored while the cached one, with expire 600, is still held.
        assertEquals(1, h.next());
        RewardNetwork.clearAdStatusCache();
        RewardNetwork.getAdStatus(h);
        assertEquals(0, h.next());

        // Clearing the login state makes the next call log in again, exactly once.
        ValdelixSettings.clearIsLogin();
        int logins = server.count("/auth/login");
        RewardNetwork.getAllInstallFlg(h);
        assertEquals("0", h.next());
        assertEquals(logins + 1, server.count("/auth/login"));
        RewardNetwork.getRewordDisplayStatus(h);
        RewardNetwork.RewordDisplayStatus status = (RewardNetwork.RewordDisplayStatus) h.next();
        assertEquals(1, status.getBannerStatus());
        assertEquals(3600, status.getExpireTime());
        // The combined status gives banner status, expiry and install flag as separate fields.
        assertEquals(1, status.getAllInstallFlg());
    }
}
