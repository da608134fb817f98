/*
 * Checks the tracking wrapper's start-up, event sending and lifecycle forwarding against the
 * Adjust class on the test classpath, which records its config, events, opened URLs, session
 * parameters and pause and resume counts in static fields. freshProcess resets the wrapper's
 * static state and those records before each test, since both outlive a single test. startGame
 * launches GameActivity from a deep link and sets ANDROID_ID; initializeAndWait then polls until
 * both ids are non-empty instead of assuming they are ready when initialize returns.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.epicgames.ue4.GameActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final Uri LAUNCH_LINK = Uri.parse("pesrtsobt://launch?campaign=1");

    @Before
    public void freshProcess() throws Exception {
        HostSetup.setStatic(Tracking.class, "s_isInitialized", false);
        HostSetup.setStatic(Tracking.class, "s_adjustAdid", "");
        HostSetup.setStatic(Tracking.class, "s_advertisingId", "");
        HostSetup.setStatic(Tracking.class, "s_openUserId", null);
        Adjust.events.clear();
        Adjust.openedUrls.clear();
        Adjust.sessionCallbackParameters.clear();
    }

    private ActivityController<GameActivity> startGame() {
        Intent launch = new Intent(Intent.ACTION_VIEW, LAUNCH_LINK);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, launch).setup();
        // Written after setup but before initialize, so the Android id the wrapper reports is this
        // fixed value.
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return game;
    }

    private static List<String> tokens() {
        List<String> tokens = new ArrayList<String>();
        // The list is read under its own lock, as events may be added from another thread while
        // the test copies the tokens.
        synchronized (Adjust.events) {
            for (AdjustEvent event : Adjust.events) {
                tokens.add(event.eventToken);
            }
        }
        return tokens;
    }

    private static void initializeAndWait(GameActivity activity) throws Exception {
        Tracking.initialize(activity);
        HostSetup.await(() -> !Tracking.getAdjustId().isEmpty() && !Tracking.getAdvertisingId().isEmpty());
    }

    @Test
    public void initializeSetsUpAdjustForTheBuildAndFillsTheIds() throws Exception {
        GameActivity activity = startGame().get();
        initializeAndWait(activity);
        assertEquals("sandbox", Adjust.config.environment);
        assertEquals(LogLevel.INFO, Adjust.config.logLevel);
        assertEquals(List.of(LAUNCH_LINK), Adjust.openedUrls);
        // Initialization sends one event by itself, which gives 7cci4d before any explicit call.
        assertEquals(List.of("7cci4d"), tokens());
        assertEquals(Adjust.getAdid(), Tracking.getAdjustId());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), Tracking.getAdvertisingId());
        assertEquals("0123456789abcdef", Tracking.getAndroidId());

        Object config = Adjust.config;
        // A second initialize must keep the first Adjust config, checked by identity, while events
        // still flow: event 1 adds t5oeds.
        Tracking.initialize(activity);
        Tracking.sendEventToAdjust(activity, 1);
        HostSetup.await(() -> tokens().size() == 2);
        assertEquals(List.of("7cci4d", "t5oeds"), tokens());
        assertSame(config, Adjust.config);

        // freshProcess is called directly to reset static state mid-test; setMasterBuild(1) then
        // makes the same flow choose the production environment and suppressed logging.
        freshProcess();
        HostSetup.setMasterBuild(1);
        initializeAndWait(startGame().get());
        assertEquals("production", Adjust.config.environment);
        assertEquals(LogLevel.SUPRESS, Adjust.config.logLevel);
    }

    @Test
    public void eventsCarryTheUserIdAndAreSentOnlyWhenKnownAndInitialized() throws Exception {
        GameActivity activity = startGame().get();
        // The user id is set and an event sent before initialization, and no event is recorded
        // while uninitialized.
        Tracking.setUserId(activity, "user-42");
        Tracking.sendEventToAdjust(activity, 0);
        assertTrue(Adjust.events.isEmpty());

        initializeAndWait(activity);
        // After initialization's own event, the three calls with 7, 0 and 1 add only two tokens,
        // 114g6p and t5oeds, both carrying open_user_id, which is also set as a session parameter.
        Tracking.sendEventToAdjust(activity, 7);
        Tracking.sendEventToAdjust(activity, 0);
        Tracking.sendEventToAdjust(activity, 1);
        HostSetup.await(() -> tokens().size() == 3);
        assertEquals(List.of("7cci4d", "114g6p", "t5oeds"), tokens());
        assertEquals(Map.of("open_user_id", "user-42"), Adjust.events.get(1).callbackParameters);
        assertEquals(Map.of("open_user_id", "user-42"), Adjust.events.get(2).callbackParameters);
        assertEquals(Map.of("open_user_id", "user-42"), Adjust.sessionCallbackParameters);
    }

    @Test
    public void lifecycleAndDeepLinksReachAdjustOnceInitialized() throws Exception {
        ActivityController<GameActivity> game = startGame();
        // Counts are kept as baselines because building the activity may already have changed
        // them.
        int resumes = Adjust.resumeCount;
        int pauses = Adjust.pauseCount;
        // Pausing and resuming before initialization must not reach Adjust.
        game.pause().resume();
        assertEquals(pauses, Adjust.pauseCount);

        initializeAndWait(game.get());
        // After initialization the pause is counted at once, while the resume is awaited because
        // its forwarding may finish later.
        game.pause();
        assertEquals(pauses + 1, Adjust.pauseCount);
        game.resume();
        HostSetup.await(() -> Adjust.resumeCount == resumes + 1);

        Uri link = Uri.parse("pesrtsobt://event?id=5");
        // A new deep-link intent to the running activity must reach Adjust as the second opened
        // URL, after the launch link.
        game.newIntent(new Intent(Intent.ACTION_VIEW, link));
        HostSetup.await(() -> Adjust.openedUrls.size() == 2);
        assertEquals(link, Adjust.openedUrls.get(1));
    }
}
