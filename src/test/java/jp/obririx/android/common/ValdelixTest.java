/*
 * Exercises the ad wrapper end to end against the local HTTP server started once for the class,
 * covering initialization, the app list screen, the popup ad area, the interstitial and the status
 * bytes. setUp resets the wrapper's static flags, points the SDK at the server and waits for
 * getAllData()[10] to go from 0 to 1, which the tests treat as the initialized flag. Views are
 * found with opened and driven with loaded and tap, and callbacks are confirmed through the
 * wrapper's log lines, which logged waits for.
 */
package jp.obririx.android.common;

import static jp.valdelix.sdk.valdelix.ValdelixNetworkTest.await;
import static jp.valdelix.sdk.recommend.RecommendNetworkTest.loaded;
import static jp.valdelix.sdk.recommend.RecommendNetworkTest.opened;
import static jp.valdelix.sdk.recommend.RecommendNetworkTest.ready;
import static jp.valdelix.sdk.recommend.RecommendNetworkTest.server;
import static jp.valdelix.sdk.recommend.RecommendNetworkTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import adserver.ValdelixAdServer;
import engine.ShadowLogger;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ValdelixTest {

    Activity activity;
    Valdelix valdelix;

    @BeforeClass
    public static void startServer() throws Exception {
        RecommendNetworkTest.startServer();
    }

    // the game's start: the wrapper made and initialized against the stand-in, its native ad data ready
    @Before
    public void setUp() {
        // The log is cleared under its own lock because background threads may still be writing
        // lines from an earlier test.
        synchronized (ShadowLogger.log) {
            ShadowLogger.log.clear();
        }
        // Each test starts the wrapper's static state as a fresh process would.
        ReflectionHelpers.setStaticField(Valdelix.class, "s_isInitialized", new AtomicBoolean(false));
        // Logging is forced on, since the logged checks depend on the wrapper's log lines.
        ReflectionHelpers.setStaticField(Valdelix.class, "s_outputLog", true);
        ValdelixSettings.setBaseUrl(server.url);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Valdelix.onCreate(activity);
        valdelix = new Valdelix();
        assertEquals(0, valdelix.getAllData()[10]);
        ready(() -> valdelix.initialize(activity));
        await(() -> valdelix.getAllData()[10] == 1);
        // Clearing the cached ad status makes each test's first status request go to the server.
        RecommendNetwork.clearAdStatusCache();
    }

    /**
     * Waits for a log line ending in "Valdelix / " plus the message, so whatever precedes it on
     * the line does not matter.
     */
    static void logged(String message) {
        await(() -> ShadowLogger.take(line -> line.endsWith("Valdelix / " + message)));
    }

    @Test
    public void initializeMarksTheWrapperReadyAndTheUserIdGoesWithTheNextLogin() {
        // Requests are counted before the call so that only those made after setUserId are
        // searched.
        int from = server.requests.size();
        valdelix.setUserId(42);
        valdelix.startUpdateInformation(activity);
        // Index 1 is the update's busy flag; waiting for 0 means the update has finished.
        await(() -> valdelix.getAllData()[1] == 0);
        // other SDK types may log in meanwhile; the login after setUserId carries the id
        assertTrue(new ArrayList<>(server.requests).subList(from, server.requests.size()).stream().anyMatch(r -> r.startsWith("POST /auth/login")
                && "42".equals(ValdelixAdServer.param(r.split(" ")[2], "user_id"))));

        // The second half forces a failed start: the flag is reset and the base URL points at port
        // 1 on the loopback address, the failure is logged as a refused connection, and index 10
        // stays 0.
        ReflectionHelpers.setStaticField(Valdelix.class, "s_isInitialized", new AtomicBoolean(false));
        ValdelixSettings.setBaseUrl("http://127.0.0.1:1");
        valdelix.initialize(activity);
        logged("Initialize failed. (Connection refused)");
        assertEquals(0, valdelix.getAllData()[10]);
    }

    @Test
    public void appListOpensItsScreenAndClosesByItsLink() {
        valdelix.openAppList(activity, "ADL_OTHER");
        ValdelixAdViewScreen screen = opened(ValdelixAdViewScreen.class);
        // The screen's URL is built on the base URL, so it must begin with the app list path on
        // the test server.
        assertTrue(screen.getUrl().startsWith(server.url + "/recommend/app/index?"));
        loaded(screen);
        logged("openAppList - onLoaded");
        // Tapping the close link ends the screen and removes it from its parent.
        tap(screen, "valdelix://ext-app:80/close");
        logged("openAppList - onClosed");
        assertNull(screen.getParent());
    }

    @Test
    public void adAreaShowsInItsPopupOnceHidesShowsAndCloses() throws Exception {
        valdelix.openAdArea(activity, 10, 20, 300, 250);
        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);
        LinearLayout layout = ReflectionHelpers.getField(valdelix, "m_linearLayoutForAdArea");
        PopupWindow popup = ReflectionHelpers.getField(valdelix, "m_popupWindowForAdArea");
        // The ad view sits in a container whose parent is the wrapper's layout, and the popup
        // shows it at the given width of 300.
        assertSame(layout, area.getParent().getParent());
        assertTrue(popup.isShowing());
        assertEquals(300, popup.getWidth());
        // The area's URL is a file URI to a generated page; reading it shows the page carries the
        // model and location attributes and the app data served by the server.
        String page = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(java.net.URI.create(area.getUrl()))), "UTF-8");
        assertTrue(page.contains("data-model=\"2\" data-location=\"ADL_TOP\""));
        assertTrue(page.contains("\"title\":\"App 201\""));
        // Index 8 is 1 while the area is open and returns to 0 on close.
        assertEquals(1, valdelix.getAllData()[8]);
        // Opening again with the same arguments, after the main looper runs any posted work, keeps
        // the same layout and one ad view on the stack instead of adding a second.
        valdelix.openAdArea(activity, 10, 20, 300, 250);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(layout, ReflectionHelpers.getField(valdelix, "m_linearLayoutForAdArea"));
        assertEquals(1, ValdelixAdViewUtils.getAllAdViewStack().size());

        loaded(area);
        // Hiding makes the view invisible and the popup untouchable, so a hidden area takes no
        // taps; showing restores both.
        valdelix.setAdAreaVisible(activity, false);
        assertEquals(View.INVISIBLE, area.getVisibility());
        assertFalse(popup.isTouchable());
        valdelix.setAdAreaVisible(activity, true);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertTrue(popup.isTouchable());
        valdelix.closeAdArea(activity);
        assertNull(area.getParent());
        assertFalse(popup.isShowing());
        assertEquals(0, valdelix.getAllData()[8]);
    }

    @Test
    public void interstitialOpensAndClosesByItsLink() {
        valdelix.openInterstitial(activity, 10, 20, 300);
        ValdelixAdViewInterstitial inter = opened(ValdelixAdViewInterstitial.class);
        // Passing the URL as the message shows the actual URL if the assertion fails.
        assertTrue(inter.getUrl(), inter.getUrl().endsWith("/_template_5.html"));
        loaded(inter);
        logged("openInterstitial - onLoaded");
        // Index 9 is 1 while the interstitial is open and 0 after its close link.
        assertEquals(1, valdelix.getAllData()[9]);
        tap(inter, "valdelix://ext-app:80/close");
        logged("openInterstitial - onClosed");
        assertEquals(0, valdelix.getAllData()[9]);
    }

    @Test
    public void statusCarriesTheServersFlagsAndCappedCounts() {
        // An unread count of 200 does not fit a signed byte, so indices 5 to 7 hold the capped
        // 127; the first byte is 11, the array's length.
        server.json("/recommend/app/unread_count", "{" + ValdelixAdServer.OK + ",\"unread_count\":200}");
        valdelix.startUpdateInformation(activity);
        // Index 1 reads 1 as soon as the call returns, so the update is still running then and the
        // test waits for it to clear.
        assertEquals(1, valdelix.getAllData()[1]);
        await(() -> valdelix.getAllData()[1] == 0);
        assertArrayEquals(new byte[] {11, 0, 1, 1, 1, 127, 127, 127, 0, 0, 1}, valdelix.getAllData());

        // With display_status 0, indices 2 to 4 drop to 0, and the count of 5 fits and appears
        // unchanged; the cache is cleared so this new status is fetched rather than the earlier
        // reply reused.
        server.json("/ad/status", "{" + ValdelixAdServer.OK + ",\"display_status\":0,\"expire\":600}");
        server.json("/recommend/app/unread_count", "{" + ValdelixAdServer.OK + ",\"unread_count\":5}");
        RecommendNetwork.clearAdStatusCache();
        valdelix.startUpdateInformation(activity);
        await(() -> valdelix.getAllData()[1] == 0);
        assertArrayEquals(new byte[] {11, 0, 0, 0, 0, 5, 5, 5, 0, 0, 1}, valdelix.getAllData());
    }
}
