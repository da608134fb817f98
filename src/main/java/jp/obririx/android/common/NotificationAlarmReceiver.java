/*
 * A thin broadcast entry point: all of the work is done by NotificationSender.onReceive with the
 * same context and intent.
 */
package jp.obririx.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** NotificationSender.sendAfterward のアラームを受け取り、通知を送信する */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationSender.onReceive(context, intent);
    }
}
