/*
 * Receives Firebase Cloud Messaging data messages and routes them by whether the app's activity is
 * visible. When AppActivity is absent or in the background, it posts a system notification that
 * opens AppActivity on tap. Otherwise it hands the text to the running activity: to the
 * party-started handler when a "name" key is present, else to the in-game handler. Messages
 * without a non-empty "message" value are dropped on both paths.
 */
package com.mellatix.chanrio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmListener extends FirebaseMessagingService
{
    /**
     * Keys read from the data payload; "message" is required and "url" is not read in this class.
     */
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_URL = "url";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String,String > data = remoteMessage.getData();
        Log.d("star", "onMessageReceived"+data.get(EXTRA_MESSAGE));
        // TextUtils.isEmpty treats both a missing key (null) and an empty string as empty, so such
        // messages neither notify nor reach the activity.
        if(TextUtils.isEmpty(data.get(EXTRA_MESSAGE))) {
            return;
        }
        // A null activity means the process is running without a live AppActivity, so the only way
        // to show the message is a system notification.
        if(AppActivity.getActivity() == null || AppActivity.getActivity().isInBackGround()) {
            sendNotification(data);
        } else {
            if(data.get("name") != null) {
                // When "name" is present, "party_theme" must hold a decimal integer string,
                // because Integer.parseInt throws on null or non-numeric text.
                AppActivity.getActivity().onReceivePartyStartedNotification(data.get(EXTRA_MESSAGE), data.get("name"), data.get("avatar_coordinates"), Integer.parseInt(data.get("party_theme")));
            } else {
                AppActivity.getActivity().onReceiveInGameNotification(data.get(EXTRA_MESSAGE));
            }
        }
    }

    private void sendNotification(Map<String,String > data) {
        // Notificationのタップイベントに割り込む
        Intent intent = new Intent(this, AppActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing AppActivity
        // instead of piling a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT every notification reuses one PendingIntent;
        // the intent carries no extras, so the tapped message text is not passed to the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 画像を取得する。
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);


        // On Android 8.0 and later the channel's settings govern sound, so this builder sound only
        // takes effect on older versions.
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // ビルダー（ここにいろいろ定義）
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                // スモールアイコン設定
                .setSmallIcon(R.mipmap.icon_small)
                // ラージアイコン設定
                .setLargeIcon(bmp)
                // コンテンツタイトル
                .setContentTitle(getString(R.string.app_name))
                // コンテンツテキスト
                .setContentText(data.get(EXTRA_MESSAGE))
                // 通知直後のみ表示されるテキスト（受信時にステータスバーに表示されます。
                .setTicker(getString(R.string.app_name))
                // BigTextStyle の設定
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get(EXTRA_MESSAGE)))
                // タップしたら消える
                .setAutoCancel(true)
                // 通知音
                .setSound(notificationUri)
                // タップ時に起動するIntent
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification を作成
        // Android 8.0対応
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification Channel 作成
            NotificationChannel notificationChannel = new NotificationChannel("notification_cannel",
                    "notice",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            // Creating a channel whose id already exists does not change its importance, so the
            // settings above apply only on first creation.
            notificationManager.createNotificationChannel(notificationChannel);
            // Notification に Channel を設定
            notificationBuilder.setChannelId("notification_cannel");
        }
        // The notify call below uses the message text as tag with fixed id 0, so an identical
        // message replaces the earlier one while different texts stack.
        Notification notification = notificationBuilder.build();

        // 通知ID
        int notificationId = 0;

        // 通知を表示
        notificationManager.notify(data.get(EXTRA_MESSAGE), notificationId, notification);
    }
}
