/*
 * Checks, under Robolectric, the notification helper's three entry points against the game
 * activity: posting now, posting later through an alarm, and cancelling both. Each test builds a
 * fresh GameActivity in startGame and reads results through the shadows of its NotificationManager
 * and AlarmManager, so the helper must reach those services through that same context. shownTexts
 * turns the notifications the shadow holds into their body texts, so tests assert on message
 * content rather than on ids.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.pesrtsobt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationSenderTest {
    private GameActivity activity;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Collects the EXTRA_TEXT of each notification the shadow currently holds, in the shadow's
     * order.
     */
    private List<String> shownTexts() {
        List<String> texts = new ArrayList<String>();
        for (Notification n : notifications.getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void sendImmediatelyPostsOnTheGameChannelOpensGameAndRotatesTwentyIds() {
        NotificationSender.sendImmediately(activity, "msg0");
        Notification n = notifications.getAllNotifications().get(0);
        // The channel must be registered on the manager, not only named on the notification.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("ChannelId"));
        assertEquals("ChannelId", n.getChannelId());
        assertEquals(activity.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("msg0", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notify_icon, n.getSmallIcon().getResId());
        // The tap intent is unwrapped from the PendingIntent through its shadow, so the check is
        // on the component it would launch.
        assertEquals(GameActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Twenty more sends make 21 in all, yet only 20 remain, with msg20 shown and msg0 gone,
        // which holds when the 21st post takes the first one's id.
        for (int i = 1; i <= 20; i++) {
            NotificationSender.sendImmediately(activity, "msg" + i);
        }
        assertEquals(20, notifications.size());
        assertTrue(shownTexts().contains("msg20"));
        assertTrue(!shownTexts().contains("msg0"));
    }

    @Test
    public void sendAfterwardSetsAlarmWhoseReceiverPostsTheMessage() {
        long before = System.currentTimeMillis();
        NotificationSender.sendAfterward(activity, "later", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is given in seconds: 3600 becomes 3,600,000 ms, and the trigger must fall
        // between that offset from the time before the call and from now, so a slow run still
        // passes.
        assertTrue(alarm.triggerAtTime >= before + 3600_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000L);
        assertEquals(0, notifications.size());

        // Firing the alarm delivers its broadcast, but the receiver runs on the main looper, which
        // must be idled before the notification appears.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("later"), shownTexts());
    }

    @Test
    public void cancelAllRemovesShownNotificationsAndEveryPendingAlarm() {
        NotificationSender.sendImmediately(activity, "now");
        // 21 delayed sends leave only 20 scheduled alarms, matching the twenty notifications kept
        // by immediate sends; cancelAll must then clear both the shown notification and every
        // remaining alarm.
        for (int i = 0; i < 21; i++) {
            NotificationSender.sendAfterward(activity, "later" + i, 60 + i);
        }
        assertEquals(20, alarms.getScheduledAlarms().size());
        NotificationSender.cancelAll(activity);
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
