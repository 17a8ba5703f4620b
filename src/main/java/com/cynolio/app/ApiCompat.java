/*
 * Wraps four platform calls in one-line static delegations: checking and requesting a runtime
 * permission, creating a notification channel, and creating a notification builder bound to a
 * channel id. MainActivity, Sched and Fcm call them only inside branches that have already tested
 * the SDK level.
 */
package com.cynolio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/** Calls to newer platform APIs, kept in their own class; callers check the SDK level. */
final class ApiCompat {
  @SuppressWarnings({"deprecation", "NewApi"})
  static int checkPermission(MainActivity a, String p) {
    return a.checkSelfPermission(p);
  }
  @SuppressWarnings({"deprecation", "NewApi"})
  static void requestPermissions(MainActivity a, String[] p, int r) {
    a.requestPermissions(p, r);
  }
  @SuppressWarnings({"NewApi", "deprecation"})
  static NotificationChannel newChannel(String id, CharSequence name, int imp) {
    return new NotificationChannel(id, name, imp);
  }
  @SuppressWarnings({"NewApi", "deprecation"})
  static Notification.Builder newBuilder(Context c, String channelId) {
    return new Notification.Builder(c, channelId);
  }
}
