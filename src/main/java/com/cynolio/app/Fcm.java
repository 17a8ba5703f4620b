/*
 * Turns an incoming push message into a notification on the "daily_verse" channel. Title and body
 * from the data payload take precedence, and the notification payload fills any gap. A message
 * with no body is dropped, and a missing title gets a fixed default. Tapping the notification
 * opens MainActivity and dismisses it.
 */
package com.cynolio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Fcm extends FirebaseMessagingService {
  public void onMessageReceived(RemoteMessage msg) {
    String title = msg.getData().get("title");
    String body = msg.getData().get("body");
    if (msg.getNotification() != null) {
      if (title == null) title = msg.getNotification().getTitle();
      if (body == null) body = msg.getNotification().getBody();
    }
    if (body == null) return;
    if (title == null) title = "سبحوه";

    // Creates the channels first so the "daily_verse" id given to the builder exists on Android
    // 8+.
    Sched.channel(this);
    NotificationManager nm =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? ApiCompat.newBuilder(this, "daily_verse")
        : new Notification.Builder(this);
    int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    PendingIntent pi = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), flags);
    b.setSmallIcon(R.drawable.ic_stat)
     .setContentTitle(title)
     .setContentText(body)
     .setStyle(new Notification.BigTextStyle().bigText(body))
     .setContentIntent(pi)
     .setAutoCancel(true);
    // Fixed id 2 means each new push replaces the previous one, while the reminder (id 1) and the
    // test notification (id 3) stay separate.
    nm.notify(2, b.build());
  }
}
