/*
 * Exercises the Firebase messaging helpers on a GameActivity started with Play services available
 * or not, as set through HostSetup. It covers the instance id token read at start and on refresh,
 * topic subscription, notifications posted from message bodies, and Crashlytics keys and logs.
 * Mid-test, HostSetup.install with false followed by a pause and resume switches the game to no
 * Play services. After that, token refreshes and messages are ignored.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.crashlytics.android.Crashlytics;
import com.epicgames.ue4.GameActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceDerivedTest {
    private static final String GMS = "com.google.android.gms";

    private ActivityController<GameActivity> startGame(boolean playServices) {
        // Set before the activity is built, so the game starts with that availability.
        HostSetup.install(GMS, playServices);
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void tokenIsReadOnCreateAndReplacedOnRefreshOnlyWhilePlayServicesAvailable() {
        // Seeded with a stale value, so the assert shows that starting the game replaced it with
        // the current token.
        FirebaseMessagingServiceDerived.setInstanceIdToken("stale");
        ActivityController<GameActivity> game = startGame(true);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, FirebaseMessagingServiceDerived.getInstanceIdToken());

        FirebaseInstanceIdServiceDerived service = Robolectric.setupService(FirebaseInstanceIdServiceDerived.class);
        FirebaseMessagingServiceDerived.setInstanceIdToken("stale");
        service.onTokenRefresh();
        // While services are available, a refresh replaces the stale value.
        assertEquals(token, FirebaseMessagingServiceDerived.getInstanceIdToken());

        HostSetup.install(GMS, false);
        game.pause().resume();
        FirebaseMessagingServiceDerived.setInstanceIdToken("stale");
        service.onTokenRefresh();
        // With services gone, the refresh leaves the stale value in place.
        assertEquals("stale", FirebaseMessagingServiceDerived.getInstanceIdToken());
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        startGame(true);
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        // Cleared first so that only this test's subscriptions are counted.
        topics.clear();
        FirebaseMessagingServiceDerived.subscribeToTopic("news");
        FirebaseMessagingServiceDerived.subscribeToTopic("events");
        FirebaseMessagingServiceDerived.unsubscribeFromTopic("news");
        // Subscribing to news and events and then dropping news leaves only events.
        assertEquals(Set.of("events"), topics);
    }

    @Test
    public void onlyANotificationBodyPostsANotificationAndOnlyWhilePlayServicesAvailable() {
        ActivityController<GameActivity> game = startGame(true);
        ShadowNotificationManager shown = shadowOf(game.get().getSystemService(NotificationManager.class));
        FirebaseMessagingServiceDerived service = Robolectric.setupService(FirebaseMessagingServiceDerived.class);

        service.onMessageReceived(new RemoteMessage("sender", Map.of("key", "value"), null));
        // A data-only message with no body posts nothing.
        assertEquals(0, shown.size());
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), "Hello"));
        assertEquals(1, shown.size());
        // The message body becomes the notification's text.
        assertEquals("Hello", shown.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        HostSetup.install(GMS, false);
        game.pause().resume();
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), "Again"));
        // Still one notification: with services gone, the new message is not shown.
        assertEquals(1, shown.size());
    }

    @Test
    public void customLoggingReachesCrashlyticsOnlyInMasterBuildAfterEnabling() throws Exception {
        // Both flags and the recorded keys and logs are reset, so nothing from an earlier test
        // leaks into this one.
        HostSetup.setStatic(FirebaseMessagingServiceDerived.class, "s_isInitializedCrashlytics", false);
        HostSetup.setStatic(FirebaseMessagingServiceDerived.class, "s_isValidCustomLogging", false);
        Crashlytics.keys.clear();
        Crashlytics.logs.clear();
        startGame(true);
        FirebaseMessagingServiceDerived.enableCustomLogging();
        FirebaseMessagingServiceDerived.setCustomKeyString("stage", "0");
        FirebaseMessagingServiceDerived.setCustomLog("zero");
        // With MasterBuild at 0, enabling has no effect and neither key nor log is recorded.
        assertTrue(Crashlytics.keys.isEmpty() && Crashlytics.logs.isEmpty());

        HostSetup.setStatic(FirebaseMessagingServiceDerived.class, "s_isValidCustomLogging", false);
        HostSetup.setMasterBuild(1);
        // MasterBuild 1 and a fresh start, but custom logging stays off until it is enabled.
        startGame(true);
        FirebaseMessagingServiceDerived.setCustomKeyString("stage", "1");
        FirebaseMessagingServiceDerived.setCustomLog("before");
        assertTrue(Crashlytics.keys.isEmpty() && Crashlytics.logs.isEmpty());

        FirebaseMessagingServiceDerived.enableCustomLogging();
        FirebaseMessagingServiceDerived.setCustomKeyString("stage", "2");
        FirebaseMessagingServiceDerived.setCustomLog("after");
        // Only the entries made after enabling are recorded; stage 1 and "before" were dropped.
        assertEquals(Map.of("stage", "2"), Crashlytics.keys);
        assertEquals(java.util.List.of("after"), Crashlytics.logs);
        // forceCrash surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, FirebaseMessagingServiceDerived::forceCrash);
    }
}
