package com.cynolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchLoadsThePageWithTheBridge() throws Exception {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    assertEquals("file:///android_asset/www/index.html", shadowOf(a.webView).getLastLoadedUrl());
    a.getAssets().open("www/index.html").close();
    assertTrue(shadowOf(a.webView).getJavascriptInterface("SirajNative") instanceof MainActivity.Bridge);
    WebSettings ws = a.webView.getSettings();
    assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && ws.getAllowFileAccess());
    assertEquals(100, ws.getTextZoom());
    assertEquals(Color.parseColor("#17382a"), a.getWindow().getStatusBarColor());

    NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(nm.getNotificationChannel("daily_verse"));
    assertNotNull(nm.getNotificationChannel("khalwa2"));
    ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
    assertEquals(2, req.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
  }
}
