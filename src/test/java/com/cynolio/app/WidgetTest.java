/*
 * Checks the home-screen widget's rendering and behaviour. Each test reads back the bitmap the
 * widget provider puts into its ImageView. Data and theme changes arrive through the bridge's
 * setWidget, which stores the JSON in the "wd" preferences and redraws. Pixel colours at the left
 * edge stand for the background, and bitmap sizes follow the widget's reported options.
 */
package com.cynolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
  Application app = RuntimeEnvironment.getApplication();
  AppWidgetManager mgr = AppWidgetManager.getInstance(app);
  /**
   * Creates a widget instance for the provider and layout. The tests read its rendered view right
   * away.
   */
  int id = shadowOf(mgr).createWidget(Widget.class, R.layout.widget);

  Bitmap drawn() {
    // Throws if the provider has not put a bitmap into R.id.wimg.
    ImageView img = shadowOf(mgr).getViewFor(id).findViewById(R.id.wimg);
    return ((BitmapDrawable) img.getDrawable()).getBitmap();
  }

  static String today() {
    // Locale.US keeps the digits ASCII, so the key matches the yyyy-MM-dd format used for each
    // day's entry.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  /** A pixel at the left edge, half way down: the background, outside the frame and the text. */
  int background() {
    Bitmap b = drawn();
    return b.getPixel(2, b.getHeight() / 2);
  }

  @Test
  public void setWidgetRedrawsWithTodaysEntryThemeAndPhoto() throws Exception {
    // Setting up the activity provides a bridge; only its setWidget is used here.
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(
        Robolectric.setupActivity(MainActivity.class).webView).getJavascriptInterface("SirajNative");
    Bitmap fallback = drawn();
    // An entry for today holds three strings under "days".
    String json = "{\"days\":{\"" + today() + "\":[\"سبحان الله\",\"المصدر\",\"العنوان\"]}}";
    bridge.setWidget(json);
    assertEquals(json, app.getSharedPreferences("wd", Context.MODE_PRIVATE).getString("j", ""));
    // Today's entry must change the drawing compared with the fallback drawn before any data.
    assertFalse(drawn().sameAs(fallback));
    // The default theme's background has a red channel below 0x40.
    assertTrue(Color.red(background()) < 0x40);

    bridge.setWidget("{\"theme\":4}");
    // Theme 4 must move the background's red channel above 0xD0.
    assertTrue(Color.red(background()) > 0xD0);

    // A solid red 8×8 PNG in Base64 serves as the photo, so the background colour shows the photo
    // shining through.
    Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    red.compress(Bitmap.CompressFormat.PNG, 100, png);
    String photo = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    bridge.setWidget("{\"theme\":7,\"dim\":0,\"photo\":\"" + photo + "\"}");
    int dimmed = background();
    // With dim 0 the background stays clearly red: red above 0x90, green below 0x20.
    assertTrue(Color.red(dimmed) > 0x90 && Color.green(dimmed) < 0x20);
    bridge.setWidget("{\"theme\":7,\"dim\":2,\"photo\":\"" + photo + "\"}");
    // Dim 2 must lower the red compared with dim 0.
    assertTrue(Color.red(background()) < Color.red(dimmed));
  }

  @Test
  public void hostUpdatesDrawAtTheWidgetsSizeAndATapOpensTheApp() {
    // Without size options the widget draws at 250×110.
    assertEquals(250, drawn().getWidth());
    assertEquals(110, drawn().getHeight());

    Bundle o = new Bundle();
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 1200);
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 330);
    // Storing the options alone does not redraw, so the provider's callback is invoked directly.
    mgr.updateAppWidgetOptions(id, o);
    new Widget().onAppWidgetOptionsChanged(app, mgr, id, o);
    // Both expected sides are three quarters of the reported minimums: 1200 becomes 900, and 330
    // becomes 247.5, kept as 247.
    assertEquals(900, drawn().getWidth());
    assertEquals(247, drawn().getHeight());

    // A tap on the root view must start MainActivity.
    shadowOf(mgr).getViewFor(id).findViewById(R.id.wroot).performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }
}
