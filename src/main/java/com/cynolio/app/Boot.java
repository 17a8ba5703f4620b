/*
 * Receives a broadcast and, only if the saved "on" flag in the "rem" preferences is set, re-arms
 * the daily reminder at the saved hour and minute (default 07:30).
 */
package com.cynolio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Boot extends BroadcastReceiver {
  public void onReceive(Context c, Intent i) {
    SharedPreferences p = c.getSharedPreferences("rem", Context.MODE_PRIVATE);
    if (p.getBoolean("on", false)) {
      Sched.set(c, p.getInt("h", 7), p.getInt("m", 30), true);
    }
  }
}
