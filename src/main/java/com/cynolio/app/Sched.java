/*
 * Stores the reminder hour, minute and on-flag in the "rem" preferences and keeps a single pending
 * alarm for the next occurrence of that time. set saves and cancels, then next computes the
 * upcoming time and arms it. Remind calls next after each alarm and Boot calls set, so the chain
 * continues day by day. The class also creates both notification channels and posts the reminder
 * notification.
 */
package com.cynolio.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/** Schedules the daily Khalwa reminder with an EXACT clock-time alarm (setAlarmClock). */
public class Sched {
  /**
   * The same request code 7 and the same explicit Intent yield the same PendingIntent each time,
   * so the cancel in set matches the alarm armed by next.
   */
  static PendingIntent reminderIntent(Context c) {
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    return PendingIntent.getBroadcast(c, 7, new Intent(c, Remind.class), fl);
  }

  public static void set(Context c, int h, int m, boolean on) {
    SharedPreferences p = c.getSharedPreferences("rem", Context.MODE_PRIVATE);
    p.edit().putInt("h", h).putInt("m", m).putBoolean("on", on).apply();
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Cancelling first means turning the reminder off leaves no alarm, and a new time replaces the
    // old alarm rather than adding a second one.
    am.cancel(reminderIntent(c));
    if (on) next(c);
  }

  public static void next(Context c) {
    SharedPreferences p = c.getSharedPreferences("rem", Context.MODE_PRIVATE);
    // Does nothing when the reminder is off, so a late call from Remind cannot re-arm a disabled
    // reminder.
    if (!p.getBoolean("on", false)) return;
    Calendar t = Calendar.getInstance();
    t.set(Calendar.HOUR_OF_DAY, p.getInt("h", 7));
    t.set(Calendar.MINUTE, p.getInt("m", 30));
    t.set(Calendar.SECOND, 0);
    t.set(Calendar.MILLISECOND, 0);
    // Today at the saved time, unless that is already past or within 5 s, then tomorrow. At
    // 07:29:58 a 07:30 reminder moves to tomorrow; at 07:29:50 it stays today.
    if (t.getTimeInMillis() <= System.currentTimeMillis() + 5000) t.add(Calendar.DATE, 1);
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    int fl = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    // This intent opens MainActivity when the user taps the alarm shown in the system's alarm UI.
    PendingIntent show = PendingIntent.getActivity(c, 8, new Intent(c, MainActivity.class), fl);
    try {
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(t.getTimeInMillis(), show), reminderIntent(c));
    } catch (Throwable e) {
      // Fallback when setAlarmClock is refused.
      try {
        if (Build.VERSION.SDK_INT >= 23) {
          // The fallback still wakes the device, even in idle mode on API 23+, at the same time
          // with the same PendingIntent.
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), reminderIntent(c));
        } else {
          am.set(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), reminderIntent(c));
        }
      } catch (Throwable e2) {}
    }
  }

  /**
   * Creating a channel whose id already exists is harmless, which is why this runs before every
   * notification.
   */
  public static void channel(Context c) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // IMPORTANCE_HIGH on the channel so the notification can show as a heads-up banner.
      nm.createNotificationChannel(ApiCompat.newChannel("daily_verse", "آية اليوم",
        NotificationManager.IMPORTANCE_HIGH));
      nm.createNotificationChannel(ApiCompat.newChannel("khalwa2", "تذكير الخلوة",
        NotificationManager.IMPORTANCE_HIGH));
    }
  }

  public static void show(Context c, String title, String text, int id) {
    channel(c);
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? ApiCompat.newBuilder(c, "khalwa2")
        : new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH); // pre-O: heads-up
    int fl = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), fl);
    b.setSmallIcon(R.drawable.ic_stat)
     .setContentTitle(title)
     .setContentText(text)
     .setStyle(new Notification.BigTextStyle().bigText(text))
     .setContentIntent(pi)
     .setAutoCancel(true);
    // The id decides what gets replaced: the daily reminder always uses 1, so each day's
    // notification overwrites the last one.
    nm.notify(id, b.build());
  }
}
