/*
 * Replaces the static parseResult of WebView's file chooser params in tests that list this class
 * in @Config. A result Intent becomes a one-element Uri array.
 */
package com.cynolio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the device's WebView provider, which Robolectric lacks: parses a file
 * chooser's result as the provider does for a single pick, null when cancelled or empty.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    // A non-OK code, a missing Intent or an Intent without data all give null.
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[]{data.getData()};
  }
}
