package com.cynolio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires on the daily alarm. */
public class Remind extends BroadcastReceiver {
  public void onReceive(Context c, Intent i) {
    // The finally block re-arms even if posting throws, so one failure doesn't stop the following
    // days.
    try {
      Sched.show(c, "سبحوه", "حان وقت خلوتك اليوم: آية وتأمل وصلاة", 1);
    } finally {
      Sched.next(c); // re-arm the next day's alarm
    }
  }
}
