/*
 * Checks how the messaging service turns an incoming push into a notification posted under id 2.
 * Each test builds a message the way the device delivers it, hands it to the service and reads the
 * result back from the shadowed notification manager. JUnit makes a new test instance per method,
 * so every test gets its own service and an empty manager.
 */
package com.cynolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
  Fcm fcm = Robolectric.setupService(Fcm.class);
  NotificationManager nm = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);

  /**
   * A message as the device delivers it: data fields, and "gcm.n.*" for the notification block,
   * which "gcm.n.e" marks.
   */
  static RemoteMessage message(String... keyValues) {
    Bundle b = new Bundle();
    // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException when the
    // last key is read.
    for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
    return new RemoteMessage(b);
  }

  String posted(String key) {
    // Throws NullPointerException if nothing was posted under id 2 or the extra is absent. The
    // test that expects no notification checks getNotification directly instead.
    return shadowOf(nm).getNotification(2).extras.getCharSequence(key).toString();
  }

  @Test
  public void dataFieldsWinOverTheNotificationBlock() {
    // The data "title" and the block's "gcm.n.title" both exist, and the data one is expected to
    // win. The body has no data field, so it must come from "gcm.n.body".
    fcm.onMessageReceived(message("title", "عنوان البيانات", "gcm.n.e", "1", "gcm.n.title", "عنوان الإشعار",
        "gcm.n.body", "نص الإشعار"));
    assertEquals("daily_verse", shadowOf(nm).getNotification(2).getChannelId());
    assertEquals("عنوان البيانات", posted(Notification.EXTRA_TITLE));
    assertEquals("نص الإشعار", posted(Notification.EXTRA_TEXT));
  }

  @Test
  public void noTitleGivesTheAppNameAndNoBodyPostsNothing() {
    // A notification block with a title but no body anywhere must post nothing.
    fcm.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "عنوان"));
    assertNull(shadowOf(nm).getNotification(2));
    // A data body without any title must still post, with the fixed fallback title.
    fcm.onMessageReceived(message("body", "نص"));
    assertEquals("سبحوه", posted(Notification.EXTRA_TITLE));
  }
}
