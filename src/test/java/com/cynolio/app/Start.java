/*
 * Launches the main activity once under Robolectric and prints the loaded page, the bridge's class
 * and its status JSON, so the app's startup can be inspected. It asserts nothing.
 */
package com.cynolio.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host. Robolectric stands in for Android: it launches MainActivity as the
 * launcher would and prints what the screen loaded. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    // The same interface name the page uses to reach native code.
    Object bridge = shadowOf(a.webView).getJavascriptInterface("SirajNative");
    System.out.println("page: " + shadowOf(a.webView).getLastLoadedUrl());
    System.out.println("bridge: SirajNative = " + bridge.getClass().getName());
    // Calls status() directly, the way the page would through the bridge.
    System.out.println("status: " + ((MainActivity.Bridge) bridge).status());
  }
}
