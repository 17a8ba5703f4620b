/*
 * Hosts the app's bundled HTML pages in a WebView and exposes a JavaScript bridge named
 * SirajNative. Through it the page can share and copy text, set the reminder, open settings
 * screens, read notification status, sign in with Google, make POST requests and manage the home
 * screen widget. Results that arrive later (sign-in tokens, HTTP responses, chosen files) come
 * back through onActivityResult or a worker thread and reach the page by evaluating JavaScript
 * callbacks on the UI thread. onCreate creates the WebView, the notification channels and the
 * permission prompt before the first page loads.
 */
package com.cynolio.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
  /**
   * Created in onCreate; every callback that evaluates JavaScript checks it for null first.
   */
  WebView webView;
  /**
   * Holds at most one pending callback from the page's file input, which must be answered exactly
   * once: in onActivityResult or when a newer chooser replaces it.
   */
  ValueCallback<Uri[]> fileCallback;
  /**
   * Request codes 77 and 9001 let onActivityResult tell file picks from sign-in results.
   */
  static final int RC_FILE = 77;

  static final int RC_GOOGLE = 9001;
  /**
   * Routes results by request code. Sign-in goes to window.onGoogleToken, a file pick goes to the
   * pending callback, and anything else goes to the superclass.
   */
  protected void onActivityResult(int rc, int res, Intent data) {
    if (rc == RC_GOOGLE) {
      // Empty strings instead of null, so the JS call always gets two string arguments: a token
      // and an empty error on success, an empty token and a message on failure.
      String idToken = "", errMessage = "";
      try {
        com.google.android.gms.tasks.Task<com.google.android.gms.auth.api.signin.GoogleSignInAccount> t
            = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
        com.google.android.gms.auth.api.signin.GoogleSignInAccount acct =
            t.getResult(com.google.android.gms.common.api.ApiException.class);
        idToken = acct.getIdToken() == null ? "" : acct.getIdToken();
      } catch (Throwable e) { errMessage = "" + e.getMessage(); }
      // Single quotes become spaces so the message cannot close the JS string literal it is pasted
      // into.
      final String tk = idToken, er = errMessage.replace("'", " ");
      runOnUiThread(new Runnable() { public void run() {
        if (webView != null) webView.evaluateJavascript(
          "window.onGoogleToken&&window.onGoogleToken('" + tk + "','" + er + "')", null);
      }});
      return;
    }
    if (rc == RC_FILE && fileCallback != null) {
      // parseResult yields null for a cancelled pick, telling the page no file was chosen;
      // clearing the field afterwards lets the next chooser start fresh.
      fileCallback.onReceiveValue(
          WebChromeClient.FileChooserParams.parseResult(res, data));
      fileCallback = null;
      return;
    }
    super.onActivityResult(rc, res, data);
  }

  public class Bridge {
    // Opens the system share sheet for the given text.
    @JavascriptInterface
    public void share(String text) {
      Intent in = new Intent(Intent.ACTION_SEND);
      in.setType("text/plain");
      in.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(Intent.createChooser(in, "مشاركة"));
    }
    @JavascriptInterface
    public void copy(String text) {
      ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      cb.setPrimaryClip(ClipData.newPlainText("v", text));
    }
    @JavascriptInterface
    public void setReminder(int h, int m, boolean on) {
      // The preference is saved and the alarm armed before, and regardless of, the permission
      // answer.
      Sched.set(MainActivity.this, h, m, on);
      // Only when turning ON, request the permission (Android 13+ shows the dialog).
      if (on && Build.VERSION.SDK_INT >= 33) {
        runOnUiThread(new Runnable() { public void run() {
          ApiCompat.requestPermissions(MainActivity.this,
              new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }});
      }
    }
    // Opens this app's notification settings page.
    @JavascriptInterface
    public void openNotifSettings() {
      // The notification settings screen reads the package from EXTRA_APP_PACKAGE, while the app
      // details screen reads it from the package: URI. Both are set so either action finds this
      // app.
      Intent i = new Intent(Build.VERSION.SDK_INT >= 26
          ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
          : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
      i.setData(Uri.parse("package:" + getPackageName()));
      // A device without this settings screen just ignores the call instead of throwing back into
      // JavaScript.
      try { startActivity(i); } catch (Throwable e) {}
    }
    @JavascriptInterface
    public void openBattery() {
      // Tries the general battery optimization list and falls back to this app's details page when
      // no activity handles it.
      try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
      catch (Throwable e) {
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()))); } catch (Throwable e2) {}
      }
    }
    @JavascriptInterface
    public void openAppInfo() {
      try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName()))); } catch (Throwable e) {}
    }
    @JavascriptInterface
    public void testNotify() {
      // Id 3 keeps the test apart from the daily reminder (1) and push messages (2), so it never
      // replaces either.
      Sched.show(MainActivity.this, "سبحوه",
          "هذا إشعار تجريبي. لو وصلك، فإشعار آية اليوم سيعمل.", 3);
    }
    // Notification permission, enablement, battery exemption and reminder state as JSON.
    @JavascriptInterface
    public String status() {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Below Android 13 notifications need no runtime permission, so the permission counts as
      // granted.
      boolean perm = Build.VERSION.SDK_INT < 33
          || ApiCompat.checkPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
             == android.content.pm.PackageManager.PERMISSION_GRANTED;
      // Checked separately because the user can switch notifications off in settings even when the
      // permission is granted.
      boolean enabled = nm.areNotificationsEnabled();
      // Reports false below API 23, where isIgnoringBatteryOptimizations is not available.
      boolean batOk = Build.VERSION.SDK_INT >= 23 &&
          ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
      // Reads the same "rem"/"on" flag that Sched.set writes.
      boolean on = getSharedPreferences("rem", MODE_PRIVATE).getBoolean("on", false);
      // Every value is a boolean, so plain concatenation gives valid JSON, e.g.
      // {"perm":true,"enabled":true,"battery":false,"on":true}.
      return "{\"perm\":" + perm + ",\"enabled\":" + enabled + ",\"battery\":" + batOk + ",\"on\":" + on + "}";
    }
    // Asks the system to exempt the app from battery optimization.
    @JavascriptInterface
    public void allowBattery() {
      runOnUiThread(new Runnable() { public void run() {
        try {
          if (Build.VERSION.SDK_INT >= 23) {
            // Opens the direct exemption dialog for this package. Below 23 nothing happens and no
            // fallback runs, because no exception is thrown.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
          }
        } catch (Throwable e) {
          // Fall back to the optimization list, then app info.
          try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
          catch (Throwable e2) {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))); } catch (Throwable e3) {}
          }
        }
      }});
    }
    // Native Google Sign-In; the ID token or error goes back to the page via window.onGoogleToken.
    @JavascriptInterface
    public void googleSignIn() {
      runOnUiThread(new Runnable() { public void run() {
        try {
          com.google.android.gms.auth.api.signin.GoogleSignInOptions gso =
              new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(
                  com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                  .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                  .requestEmail()
                  .build();
          com.google.android.gms.auth.api.signin.GoogleSignInClient client =
              com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(MainActivity.this, gso);
          client.signOut(); // always show the account picker
          // The picker's outcome returns through onActivityResult under RC_GOOGLE.
          startActivityForResult(client.getSignInIntent(), RC_GOOGLE);
        } catch (Throwable e) {
          // Failures before the picker opens use the same callback with an empty token.
          // String.valueOf turns a null message into "null".
          if (webView != null) webView.evaluateJavascript(
              "window.onGoogleToken&&window.onGoogleToken('','" + String.valueOf(e.getMessage()).replace("'"," ") + "')", null);
        }
      }});
    }
    // Native POST on behalf of the page. The response JSON is returned as Base64 so awkward
    // characters can't break the JS string.
    @JavascriptInterface
    public void authCall(final String id, final String url, final String body) {
      // Each call runs on its own new thread because network I/O cannot run on the main thread.
      // The page matches each reply to its request by id.
      new Thread(new Runnable() { public void run() {
        // -1 is the status reported when an exception occurs.
        String json; int code = -1;
        java.net.HttpURLConnection cn = null;
        try {
          cn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
          cn.setRequestMethod("POST");
          // Connecting may take up to 20 s and each read up to 25 s before a timeout exception
          // ends in the catch below.
          cn.setConnectTimeout(20000);
          cn.setReadTimeout(25000);
          cn.setDoOutput(true);
          cn.setRequestProperty("Content-Type", "application/json");
          // Identifies the app for Android-restricted API keys.
          cn.setRequestProperty("X-Android-Package", "com.cynolio.app");
          // The colon-separated value is sent with its colons removed.
          cn.setRequestProperty("X-Android-Cert",
              "85:65:E6:DA:6A:D6:F1:8C:5F:72:30:A8:C5:E3:41:6B:72:02:8F:E1".replace(":", ""));
          java.io.OutputStream os = cn.getOutputStream();
          // The body goes out as UTF-8 before getResponseCode, which completes the request and
          // reads the status.
          os.write(body.getBytes("UTF-8")); os.close();
          code = cn.getResponseCode();
          // For status 400 and above the body is on the error stream. That stream can be null, in
          // which case json ends up as an empty string.
          java.io.InputStream is = (code >= 400) ? cn.getErrorStream() : cn.getInputStream();
          java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
          byte[] buf = new byte[4096]; int k;
          while (is != null && (k = is.read(buf)) > 0) bo.write(buf, 0, k);
          if (is != null) is.close();
          json = bo.toString("UTF-8");
        } catch (Throwable e) {
          // Any exception becomes a small JSON error naming only the exception class, e.g.
          // {"error":{"message":"SocketTimeoutException"}}, with quotes stripped and status -1.
          json = "{\"error\":{\"message\":\"" + e.getClass().getSimpleName().replace("\"", "") + "\"}}";
          code = -1;
        } finally {
          // Releases the socket and any stream left open by a failure.
          if (cn != null) cn.disconnect();
        }
        // NO_WRAP Base64 is a single line of letters, digits, +, / and =, none of which can end
        // the quoted JS argument.
        final String b64 = android.util.Base64.encodeToString(json.getBytes(), android.util.Base64.NO_WRAP);
        final int statusCode = code;
        // Delivers window.__authCb(id, status, base64) on the UI thread, where evaluateJavascript
        // must be called.
        runOnUiThread(new Runnable() { public void run() {
          if (webView != null) webView.evaluateJavascript(
              "window.__authCb&&window.__authCb('" + id + "'," + statusCode + ",'" + b64 + "')", null);
        }});
      }}).start();
    }
    // Home screen widget
    @JavascriptInterface
    public void setWidget(String json) { Widget.save(MainActivity.this, json); }
    @JavascriptInterface
    public void pinWidget() {
      try {
        // Pinning needs API 26 and a launcher that supports it; otherwise the call does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
          AppWidgetManager m = AppWidgetManager.getInstance(MainActivity.this);
          if (m.isRequestPinAppWidgetSupported())
            m.requestPinAppWidget(new ComponentName(MainActivity.this, Widget.class), null, null);
        }
      } catch (Throwable e) {}
    }
  }

  /**
   * The channels are created before any notification can be posted, and the bridge is attached
   * before loadUrl so the first page's scripts can see SirajNative.
   */
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    Sched.channel(this);
    // Subscribe to the daily verse topic (no-op unless the Firebase project values are set).
    try {
      if (!com.google.firebase.FirebaseApp.getApps(this).isEmpty()) {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("daily-verse");
      }
    } catch (Throwable e) {}
    // On Android 13+ ask for the notification permission when it isn't granted yet.
    if (Build.VERSION.SDK_INT >= 33 && ApiCompat.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      // Request code 2 separates this startup prompt from the one setReminder raises with code 1.
      ApiCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
    }
    Window w = getWindow();
    w.setStatusBarColor(Color.parseColor("#17382a"));
    w.setNavigationBarColor(Color.parseColor("#ffffff"));

    webView = new WebView(this);
    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setAllowFileAccess(true);
    // A fixed 100% text zoom stops the page layout from scaling with the system font size.
    ws.setTextZoom(100);
    webView.addJavascriptInterface(new Bridge(), "SirajNative");
    // The app's own pages stay in this WebView; any other link opens in the browser, so no remote
    // page gets the SirajNative bridge.
    webView.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // Returning true for every other URL cancels the load in the WebView after handing the URL
        // to another app. URLs no app can open are simply dropped.
        if (url.startsWith("file:///android_asset/")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable e) {}
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A pending callback is answered with null before being replaced, since the WebView
        // expects each callback to receive a value once.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        try { startActivityForResult(p.createIntent(), RC_FILE); }
        catch (Throwable e) { fileCallback = null; return false; }
        return true;
      }
    });
    webView.setBackgroundColor(Color.parseColor("#faf6ee"));
    setContentView(webView);
    webView.loadUrl("file:///android_asset/www/index.html");
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView history first; only on the first page does it close the activity.
    if (webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }
}
