/*
 * Drives the main activity under Robolectric through its WebView. It covers page loading, back
 * handling, link routing and the file chooser. It also covers the JavaScript bridge's native
 * calls: sign-in, share and copy, reminders, settings screens, authenticated HTTP calls and widget
 * pinning. Results that go back to the page are read from the last script the WebView evaluated.
 * Launch-time side effects, such as started activities and permission requests, stay queued on the
 * shadow, so some tests clear them first.
 */
package com.cynolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  MainActivity a;
  MainActivity.Bridge bridge;

  @Before
  public void launch() {
    // Rebuilt before every test, so each test starts from a freshly launched activity and a fresh
    // bridge.
    a = Robolectric.setupActivity(MainActivity.class);
    // The bridge is the object the activity registered under the JavaScript name "SirajNative".
    // The cast fails if another type was registered.
    bridge = (MainActivity.Bridge) shadowOf(a.webView).getJavascriptInterface("SirajNative");
  }

  String lastJs() {
    // Native answers to the page are script strings passed to evaluateJavascript, so only the most
    // recent one is visible here.
    return shadowOf(a.webView).getLastEvaluatedJavascript();
  }

  @Test
  public void launchLoadsThePageWithTheBridge() throws Exception {
    assertEquals("file:///android_asset/www/index.html", shadowOf(a.webView).getLastLoadedUrl());
    // Opening the asset proves the page is actually packaged; a missing file throws here.
    a.getAssets().open("www/index.html").close();
    assertNotNull(bridge);
    WebSettings ws = a.webView.getSettings();
    assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && ws.getAllowFileAccess());
    // A text zoom of 100 means the system font scale does not resize the page's text.
    assertEquals(100, ws.getTextZoom());
    assertEquals(Color.parseColor("#17382a"), a.getWindow().getStatusBarColor());

    NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(nm.getNotificationChannel("daily_verse"));
    assertNotNull(nm.getNotificationChannel("khalwa2"));
    // Launch asks for the notification permission with request code 2. The reminder test expects
    // code 1 for its own request.
    ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
    assertEquals(2, req.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
  }

  @Test
  public void backStepsThroughHistoryThenLeaves() {
    // With history available, back must go back once and keep the activity. Without history it
    // must finish.
    shadowOf(a.webView).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(a.webView).setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void remoteLinksOpenInTheBrowser() {
    // Drops activities started during launch, so started() sees only what this test starts.
    shadowOf(a).clearNextStartedActivities();
    WebViewClient client = shadowOf(a.webView).getWebViewClient();
    // Local asset URLs stay in the WebView, so false is returned and no activity starts.
    assertFalse(client.shouldOverrideUrlLoading(a.webView, "file:///android_asset/www/index.html"));
    assertNull(started());
    // Any remote URL is claimed (true) and handed to an ACTION_VIEW intent instead.
    assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://example.com/"));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/"), view.getData());
  }

  @Test
  @Config(shadows = ShadowFileChooserParams.class)
  public void filePickReachesThePage() {
    WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
    // FileChooserParams is abstract, so this subclass supplies an image picker intent. The static
    // parseResult comes from ShadowFileChooserParams through @Config.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
    };
    List<Uri[]> got = new ArrayList<>();
    // Every value the page callback receives, null included, is appended so that count and order
    // can be checked.
    ValueCallback<Uri[]> cb = got::add;

    // The first chooser stays pending until a result arrives.
    assertTrue(chrome.onShowFileChooser(a.webView, cb, params));
    // A second chooser answers the pending one with null first.
    assertTrue(chrome.onShowFileChooser(a.webView, cb, params));
    assertEquals(1, got.size());
    assertNull(got.get(0));
    // Pops the next queued request from the shadow and checks that it carries the file request
    // code.
    assertEquals(MainActivity.RC_FILE, shadowOf(a).getNextStartedActivityForResult().requestCode);

    Uri pick = Uri.parse("content://media/photo/1");
    // An OK result with a URI reaches the callback as a one-element array, the second entry in
    // got.
    a.onActivityResult(MainActivity.RC_FILE, Activity.RESULT_OK, new Intent().setData(pick));
    assertArrayEquals(new Uri[]{pick}, got.get(1));

    chrome.onShowFileChooser(a.webView, cb, params);
    // A cancelled result with no data answers null, which makes three callback values in all.
    a.onActivityResult(MainActivity.RC_FILE, Activity.RESULT_CANCELED, null);
    assertEquals(3, got.size());
    assertNull(got.get(2));
  }

  @Test
  public void googleSignInAnswersThePage() throws Exception {
    // Sign-in is started for a result under RC_GOOGLE; the answer only comes through
    // onActivityResult.
    bridge.googleSignIn();
    assertEquals(MainActivity.RC_GOOGLE, shadowOf(a).getNextStartedActivityForResult().requestCode);

    // The result as Play services' picker returns it: a status and the signed-in account.
    GoogleSignInAccount acct = GoogleSignInAccount.zab("{\"tokenId\":\"tok-1\",\"expirationTime\":0,"
        + "\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
    Intent ok = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        .putExtra("googleSignInAccount", acct);
    a.onActivityResult(MainActivity.RC_GOOGLE, Activity.RESULT_OK, ok);
    // Success passes the token first and an empty second argument.
    assertEquals("window.onGoogleToken&&window.onGoogleToken('tok-1','')", lastJs());

    a.onActivityResult(MainActivity.RC_GOOGLE, Activity.RESULT_CANCELED, null);
    // Failure passes an empty token and a non-empty second argument.
    assertTrue(lastJs(), lastJs().matches("window.onGoogleToken&&window.onGoogleToken\\('','.+'\\)"));
  }

  @Test
  public void shareAndCopyTheText() {
    // Sharing wraps an ACTION_SEND text intent inside a chooser intent.
    bridge.share("سبحان الله");
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("سبحان الله", send.getStringExtra(Intent.EXTRA_TEXT));

    bridge.copy("الحمد لله");
    ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("الحمد لله", cb.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void reminderForTomorrowWhenPastShowsInStatusThenOff() {
    // 00:00 has normally already passed today, so the alarm is expected tomorrow at midnight.
    bridge.setReminder(0, 0, true);
    assertTrue(a.getSharedPreferences("rem", Context.MODE_PRIVATE).getBoolean("on", false));
    // Expected trigger time: today with every time field zeroed, plus one day. For example, a run
    // at 15:20 expects the next day at 00:00:00.000.
    Calendar t = Calendar.getInstance();
    t.set(Calendar.HOUR_OF_DAY, 0);
    t.set(Calendar.MINUTE, 0);
    t.set(Calendar.SECOND, 0);
    t.set(Calendar.MILLISECOND, 0);
    t.add(Calendar.DATE, 1);
    AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
    assertEquals(t.getTimeInMillis(), am.getNextAlarmClock().getTriggerTime());
    // The reminder's permission request uses code 1, separate from launch's code 2.
    assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
    // The exact key order and the values of status() are pinned here.
    assertEquals("{\"perm\":false,\"enabled\":true,\"battery\":false,\"on\":true}", bridge.status());

    // Turning the reminder off must cancel the alarm and flip "on" in status.
    bridge.setReminder(0, 0, false);
    assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    assertTrue(bridge.status().endsWith("\"on\":false}"));
  }

  @Test
  public void testNotifyPostsId3() {
    bridge.testNotify();
    NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("khalwa2", shadowOf(nm).getNotification(3).getChannelId());
  }

  /**
   * Pops the next started activity. It returns null when none was started, which lets a test
   * assert that nothing launched.
   */
  String started() {
    Intent i = shadowOf(a).getNextStartedActivity();
    return i == null ? null : i.getAction();
  }

  @Test
  public void settingsScreensAndTheirFallbacks() {
    // Clears activities queued during launch so each started() call below sees only what the
    // bridge started.
    shadowOf(a).clearNextStartedActivities();
    bridge.openNotifSettings();
    Intent n = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, n.getAction());
    // The notification settings intent must name this app's package.
    assertEquals("com.cynolio.app", n.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    bridge.openBattery();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started());
    bridge.openAppInfo();
    assertEquals("package:com.cynolio.app", shadowOf(a).getNextStartedActivity().getDataString());
    bridge.allowBattery();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started());

    // Only app info exists: the battery screens fall back to it.
    shadowOf(a.getApplication()).checkActivities(true);
    Intent info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.cynolio.app"));
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.android.settings";
    ri.activityInfo.name = "Details";
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(info, ri);
    bridge.openBattery();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
    bridge.allowBattery();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
    bridge.openNotifSettings();
    assertNull(started());
  }

  String authCall(String url) throws Exception {
    // Call id "7" and an Arabic JSON body check that non-ASCII text survives the round trip.
    bridge.authCall("7", url, "{\"q\":\"آية\"}");
    // The answer arrives asynchronously. Up to 200 rounds of 25 ms (about 5 s) let the main looper
    // run until the callback for id '7' is evaluated.
    for (int i = 0; i < 200 && (lastJs() == null || !lastJs().contains("__authCb('7'")); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    String js = lastJs();
    // Evaluating an empty script resets the last evaluated script. Without it, the next authCall
    // would see this call's answer and return at once.
    a.webView.evaluateJavascript("", null);
    return js;
  }

  static String decode(String js) {
    // Takes the text between the last ",'" and the last "')", the Base64 payload argument, and
    // decodes it as UTF-8.
    String b64 = js.substring(js.lastIndexOf(",'") + 2, js.lastIndexOf("')"));
    return new String(Base64.decode(b64, Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8);
  }

  @Test
  public void authCallPostsAndAnswersThePage() throws Exception {
    // Port 0 lets the system choose a free port, which is read back for the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> seen = new CopyOnWriteArrayList<>();
    server.createContext("/", ex -> {
      // Records each request's method, content type, package header, cert header and body, so the
      // exact request the bridge sends can be compared.
      seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
          + ex.getRequestHeaders().getFirst("X-Android-Package") + " "
          + ex.getRequestHeaders().getFirst("X-Android-Cert") + " "
          + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
      // The path "/bad" answers 400 with an error body; every other path answers 200.
      boolean bad = ex.getRequestURI().getPath().equals("/bad");
      byte[] out = (bad ? "{\"error\":\"لا\"}" : "{\"ok\":\"نعم\"}").getBytes("UTF-8");
      // The length is in bytes, not characters. The body {"ok":"نعم"} is 12 characters but 15
      // UTF-8 bytes, since each Arabic letter takes two.
      ex.sendResponseHeaders(bad ? 400 : 200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      String ok = authCall(base + "/ok");
      assertEquals("POST application/json com.cynolio.app 8565E6DA6AD6F18C5F7230A8C5E3416B72028FE1 {\"q\":\"آية\"}",
          seen.get(0));
      assertTrue(ok, ok.startsWith("window.__authCb&&window.__authCb('7',200,'"));
      assertEquals("{\"ok\":\"نعم\"}", decode(ok));
      String bad = authCall(base + "/bad");
      assertTrue(bad.contains("('7',400,'"));
      assertEquals("{\"error\":\"لا\"}", decode(bad));
    } finally {
      server.stop(0);
    }
    // Nothing listens on port 1, so the connection fails. The page then gets status -1 and an
    // error whose message is the exception's simple class name.
    String down = authCall("http://127.0.0.1:1/");
    assertTrue(down.contains("('7',-1,'"));
    assertEquals("{\"error\":{\"message\":\"ConnectException\"}}", decode(down));
  }

  @Test
  public void pinWidgetAsksTheLauncher() {
    AppWidgetManager m = AppWidgetManager.getInstance(a);
    // Pin requests are only honoured when the launcher reports support. The shadow then creates
    // exactly one widget for the provider.
    shadowOf(m).setRequestPinAppWidgetSupported(true);
    bridge.pinWidget();
    assertEquals(1, m.getAppWidgetIds(new ComponentName(a, Widget.class)).length);
  }
}
