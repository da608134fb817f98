/*
 * Posts local notifications, either at once or later through an AlarmManager broadcast, and can
 * cancel all of them. onCreate makes the notification channel that newer Android versions need
 * before anything is posted. sendAfterward schedules a broadcast to NotificationAlarmReceiver that
 * carries the message, and onReceive turns such an intent into a call to sendImmediately.
 * Notification ids and alarm request codes come from static counters that cycle through 0–19 and
 * start at 0 again in each new process. cancelAll relies on that range when it rebuilds the alarm
 * PendingIntents.
 */
package jp.obririx.android.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.epicgames.ue4.GameActivity;

import java.util.Calendar;
import java.util.Locale;

/** ローカル通知の送信 */
public final class NotificationSender {
    //====================================================================================================
    // Constants
    //====================================================================================================
    public static final void Log(String log) {
    }

    /**
     * cancelAll builds its intent with this same action, so its PendingIntents match the ones that
     * sendAfterward scheduled.
     */
    public static final String ACTION = "jp.obririx.pesactionmobile.NOTIFICATION";
    /** 送信遅延のとき、MESSAGE を添付する際のキー */
    private static final String SEND_DELAY_INTENT_NAME = "message";
    /** チャンネルID */
    private static final String CHANNEL_ID = "ChannelId";

    /** 管理する NotificationId の数 */
    private static final int NOTIFICATION_ID_MAX = 20;
    /** 次に消費する Notification Id */
    private static int s_notificationId = 0;
    /** 管理する Alarm の数 */
    private static final int ALARM_REQUEST_CODE_MAX = 20;
    /** 次に消費する AlarmRequestCode */
    private static int s_alarmRequestCode = 0;


    /** .APPからOnCreateで呼んで欲しい */
    public static void onCreate(Context context){
        // Must run before notifications are posted on Android 8.0 and later, because the builder
        // names CHANNEL_ID. On a repeat call, the system only updates the name of an existing
        // channel.
        createNotificationChannel(context);

    }


    /**
     * チャンネル作成
     * OS8以降はいるらしい
     */
    private static void createNotificationChannel(Context context){
        // 8.0以前は作成しない
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            Log("通知チャンネル作成せず(OSバージョンが8.0より低いため)");
            return;
        }

        // With default importance the notification plays a sound but does not pop up on screen.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);

        // 8.0用
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later, sound settings can only be set on the channel.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)          // CONTENT_TYPE_SONIFICATION 通知用
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)                       // USAGE_NOTIFICATION おんなじく通知用
                .build();
        channel.setSound(uri, audioAttributes);

        //  Register the channel with the system.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        Log("通知チャンネル作成(更新)した");
    }

    /** チャンネルの名前 */
    private static String getChannelName(){
        // Locale.toString gives strings such as "ja_JP", so each test checks the start of the
        // string. For example, "ko_KR" gives "알림", and any locale not listed falls through to
        // "Notifications".
        String Lang = Locale.getDefault().toString();
        if (Lang.indexOf("ko") == 0) {
            return "알림";
        } else if (Lang.indexOf("ja") == 0) {
            return "通知";
        } else if (Lang.indexOf("it") == 0) {
            return "Notifiche";
        } else if (Lang.indexOf("de") == 0) {
            return "Benachrichtig.";
        } else if (Lang.indexOf("fr") == 0) {
            return "Notifications";
        } else if (Lang.indexOf("es") == 0) {
            return "Notificaciones";
        } else if (Lang.indexOf("es_MX") == 0) {
            return "Notificaciones";
        } else if (Lang.indexOf("pt") == 0) {
            return "Notificações";
        } else if (Lang.indexOf("pt_BR") == 0) {
            return "Notificações";
        } else if ((Lang.indexOf("en") == 0) || (Lang.indexOf("en_US") == 0) || (Lang.indexOf("en_GB") == 0)) {
            return "Notifications";
        } else if ((Lang.indexOf("zh") == 0)
                || (Lang.indexOf("zh_TW") == 0)
                || (Lang.indexOf("zh_HK") == 0)
                || (Lang.indexOf("zh_SG") == 0)
                || (Lang.indexOf("zh_CN") == 0)) {
            return "通知";
        }
        return "Notifications";
    }
    /**
     * 通知を送信する
     * @param context コンテキスト
     * @param message メッセージ
     */
    public static void sendImmediately(Context context, String message) {

        // Resources are looked up by name. getIdentifier returns 0 when a name is missing, and
        // getString(0) throws, so an app_name string must exist. The large icon is optional and is
        // checked against 0 below.
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        String title = res.getString(res.getIdentifier("app_name", "string", packageName));
        int icon = res.getIdentifier("notify_icon", "drawable", packageName);
        int icon_large = res.getIdentifier("icon", "drawable", packageName);


        Notification.Builder mBuilder;
        // From Android 8.0 on, the builder needs the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mBuilder = new Notification.Builder(context, CHANNEL_ID);
        }else {
            mBuilder = new Notification.Builder(context);
        }

        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new Notification.BigTextStyle().bigText(message));    //   ←これを入れておくと、通知バーで改行もばっちり
        if (icon_large != 0) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon_large));
        }

        // Android8.0未満はサウンド等を既定値にする (8.0以上はチャンネルで設定)
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            mBuilder.setDefaults(Notification.DEFAULT_ALL);    // 音・バイブ・ライトを既定値に
        }


        // ノチのアクション
        Intent resultIntent = new Intent(context, GameActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing GameActivity to the front instead
        // of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		// StartActivityのFlagもここに書く必要が有る


        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // 通知を送信
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is still shown replaces that notification.
        mNotifyMgr.notify(s_notificationId, mBuilder.build());

        Log("通知を NotificationManager に伝えた(notification id = " + s_notificationId + ")");

        // notification Id 順送り
        s_notificationId++;
        // The id goes 0, 1, …, 19, then back to 0, so a 21st notification replaces the first one
        // if it is still shown.
        if (s_notificationId >= NOTIFICATION_ID_MAX) {
            s_notificationId = 0;
        }
    }

    /**
     * AlarmManagerを使ってdelaySec秒後に、notificationを送信する
     * @param context コンテキスト
     * @param message メッセージ
     * @param delaySec 送信までの遅延時間 (秒)
     */
    public static void sendAfterward(Context context, String message, int delaySec) {
        // 発行時刻
        Calendar calendar = Calendar.getInstance();
        // A zero or negative delaySec gives a time that is now or already past, and AlarmManager
        // fires such alarms at once.
        calendar.add(Calendar.SECOND, delaySec);

        // alarm が発火した際に受け取るインテント
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(SEND_DELAY_INTENT_NAME, message);
        // If this request code is still in use by a pending alarm, FLAG_UPDATE_CURRENT swaps in
        // the new message. set with the same PendingIntent then replaces the older alarm, so at
        // most 20 alarms are pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, s_alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log("通知を AlarmManager にセットした(request code = " + s_alarmRequestCode + ")");
        s_alarmRequestCode++;
        if (s_alarmRequestCode >= ALARM_REQUEST_CODE_MAX) {
            s_alarmRequestCode = 0;
        }

        // alarm manager に予約
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. On newer Android versions, set may
        // deliver the alarm somewhat late.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * 通知を受け取った際の処理 (AlarmManager 経由でブロードキャストを拾った際)
     * @param context コンテキスト
     * @param intent インテント
     */
    public static void onReceive(Context context, Intent intent) {
        // The message is null if the intent has no such extra.
        String message = intent.getStringExtra(SEND_DELAY_INTENT_NAME);
        NotificationSender.sendImmediately(context, message);
    }


    /**
     * すべてのローカル通知をキャンセルする
     * @param context コンテキスト
     */
    public static void cancelAll(Context context) {
        // 表示されたnotificationの消去
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears only notifications that are already shown; pending alarms are cancelled below.
        mNotifyMgr.cancelAll();

        // 発行済みAlarmの予約の解除
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.setAction(ACTION);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // alarm manager に予約されているもののキャンセル
        for(int i = 0; i < ALARM_REQUEST_CODE_MAX; i++ ) {
            // Extras are ignored when PendingIntents are matched, so this intent without a message
            // matches each alarm, and codes 0–19 cover every code sendAfterward can use.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);
        }

        Log("キャンセルした");
    }
}
