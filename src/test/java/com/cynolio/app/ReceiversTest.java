/*
 * Exercises the reminder and boot receivers directly against the application context. Both read
 * the reminder time and on flag from the "rem" preferences. The checks go through the shadowed
 * alarm and notification managers.
 */
package com.cynolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  Context c = RuntimeEnvironment.getApplication();
  AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

  /**
   * Stores a reminder at 23:59, which has not passed for most of any day. apply() updates the
   * in-memory preferences at once, so the receiver called next sees the values.
   */
  void saveReminder(boolean on) {
    c.getSharedPreferences("rem", Context.MODE_PRIVATE).edit()
        .putInt("h", 23).putInt("m", 59).putBoolean("on", on).apply();
  }

  @Test
  public void remindPostsAndArmsTheNextDay() {
    saveReminder(true);
    // Firing the reminder must post notification 1 and also arm the next alarm.
    new Remind().onReceive(c, new Intent(c, Remind.class));
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(1);
    assertEquals("khalwa2", n.getChannelId());
    assertEquals("سبحوه", n.extras.getString(Notification.EXTRA_TITLE));
    long next = am.getNextAlarmClock().getTriggerTime();
    // Whether 23:59 is still ahead today or already passed, the next trigger lies within the
    // coming 24 hours (86,400,000 ms).
    assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 86400000L);
  }

  @Test
  public void bootRearmsOnlyWhenOn() {
    // With the reminder off, boot must leave no alarm clock set.
    saveReminder(false);
    new Boot().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(am.getNextAlarmClock());
    saveReminder(true);
    // Once it is on, boot schedules exactly one alarm.
    new Boot().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
  }
}
