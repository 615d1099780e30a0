/*
 * Turns a broadcast carrying "notification_id", "title" and "content" extras into a system
 * notification that opens AppActivity on tap. An id of 0, which is also the value when the extra
 * is missing, means nothing is posted. The id doubles as the notification ID, so a broadcast
 * reusing an id that is still shown replaces that notification. A missing or empty title falls
 * back to the app name, which also serves as ticker text.
 */
package com.mellatix.chanrio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {

    public LocalNotificationReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // ID
        int id = intent.getIntExtra("notification_id", 0);
        // 0 is the getIntExtra default, so it marks a missing id; senders must use non-zero ids.
        if (id == 0) {
            return;
        }

        // Intent
        Intent intent2 = new Intent(context, AppActivity.class); //起動したいActivityを選択
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing AppActivity in the task forward
        // instead of starting a second instance.
        intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title
        String title = intent.getStringExtra("title");
        if (title == null || title.isEmpty()) {
            // Example: a broadcast with title "" shows the app name as both title and ticker.
            title = context.getResources().getString(R.string.app_name);
        }

        // Message
        String text = intent.getStringExtra("content");

        // Icon
        int smallIconId = R.mipmap.icon_small;

        // 画像を取得する。
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                // アイコン
                .setSmallIcon(smallIconId)
                .setLargeIcon(bmp)
                // タイトル
                .setContentTitle(title)
                // 本文
                .setContentText(text)
                // 通知直後のみ表示されるテキスト（受信時にステータスバーに表示されます。
                .setTicker(title)
                // BigTextStyle の設定
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                // タップ時に起動するIntent
                .setContentIntent(pendingIntent)
                // タップしたら消える
                .setAutoCancel(true)
                // 通知音
                .setSound(notificationUri);

        // Notification Manager
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 通知ID
        int notificationId = id;
        // 通知を表示
        manager.notify(notificationId, builder.build());
    }
}
