/*
 * Draws a home-screen widget as one bitmap from JSON settings kept in private preferences "wd"
 * under key "j". save stores new JSON and calls refresh, which redraws every placed instance; the
 * system callbacks onUpdate and onAppWidgetOptionsChanged take the same upd path. upd turns the
 * widget's reported size into pixels, has render paint the bitmap, and attaches a tap that opens
 * MainActivity. render looks up today's entry in the "days" map by local date, then paints
 * background, frame, header, verse text and footer in that order.
 */
package com.cynolio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing is cached: every redraw reparses the stored JSON, so a change shows only after save,
 * refresh or a system callback reaches upd.
 */
public class Widget extends AppWidgetProvider {

    // لوحات الخلفية للقوالب (تدرّج ثنائي)
    static final int[][] THEMES = {
        {0xFF17382A, 0xFF0E281D},
        {0xFF2A1D12, 0xFF140D08},
        {0xFF1C2A4A, 0xFF0A1020},
        {0xFF2D3F66, 0xFF9A5B4A},
        {0xFFF4ECD8, 0xFFE8DCC0}, // فاتح
        {0xFF2A3A2A, 0xFF161F16},
        {0xFF5A1A24, 0xFF2C0A10},
        {0xFF17382A, 0xFF0E281D}  // صورة (يُستبدل بالصورة عند وجودها)
    };

    /** يحفظ بيانات الويدجت ثم يعيد رسمها */
    public static void save(Context ctx, String json) {
        // apply updates the in-memory preferences before writing to disk, so the render started by
        // refresh already reads the new JSON.
        ctx.getSharedPreferences("wd", Context.MODE_PRIVATE)
           .edit().putString("j", json).apply();
        refresh(ctx);
    }

    public static void refresh(Context ctx) {
        // Any failure is swallowed so callers are never interrupted; with no placed widgets the id
        // array is empty and nothing is drawn.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, Widget.class));
            for (int id : ids) upd(ctx, mgr, id);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) upd(ctx, mgr, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle o) {
        upd(ctx, mgr, id);
    }

    static void upd(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        // Drawing errors are caught here, before the click intent is set, so the widget is still
        // updated with its tap target even when no bitmap was made.
        try {
            Bundle opts = mgr.getAppWidgetOptions(id);
            float dens = ctx.getResources().getDisplayMetrics().density;
            // Options are in dp, defaulting to 250x110 with floors of 150 and 80, then converted
            // to pixels; 320 dp at density 2.75 gives 880 px.
            int w = (int) (Math.max(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250), 150) * dens);
            int h = (int) (Math.max(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110), 80) * dens);
            // Caps width at 900 px and scales height to keep the ratio, with integer division:
            // 1100x550 becomes 900x450.
            if (w > 900) {
                h = h * 900 / w;
                w = 900;
            }
            views.setImageViewBitmap(R.id.wimg, render(ctx, w, h));
        } catch (Throwable ignored) {}
        Intent open = new Intent(ctx, MainActivity.class);
        // Request code 0 means every instance shares one PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes its intent.
        views.setOnClickPendingIntent(R.id.wroot, PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mgr.updateAppWidget(id, views);
    }

    static Bitmap render(Context ctx, int w, int h) throws Exception {
        // With nothing stored the "{}" default leaves every setting at its default and shows the
        // placeholder text; malformed JSON throws into upd's catch.
        JSONObject st = new JSONObject(ctx.getSharedPreferences("wd", Context.MODE_PRIVATE)
                .getString("j", "{}"));
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps ASCII digits in the zero-padded yyyy-MM-dd key whatever the device
        // locale.
        String key = String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        JSONArray day = st.optJSONObject("days") == null ? null
                : st.optJSONObject("days").optJSONArray(key);
        // Entry layout: index 0 is the verse, 1 the footer, optional 2 an extra header part; an
        // entry shorter than two items makes getString throw and the whole render fail.
        String text = day != null ? day.getString(0) : "افتح تطبيق سبحوه لعرض آية اليوم";
        String foot = day != null ? day.getString(1) : "";
        String copt = day != null && day.length() > 2 ? day.getString(2) : "";

        // Clamped to 0..7, the rows of THEMES.
        int theme = Math.max(0, Math.min(7, st.optInt("theme", 0)));
        int fsize = st.optInt("fs", 1); // 0 صغير 1 عادي 2 كبير
        int dim = st.optInt("dim", 1);  // 0 خفيف 1 متوسط 2 عالي
        boolean showCop = st.optBoolean("cop", true);
        boolean showGre = st.optBoolean("gre", true);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint bgp = new Paint(Paint.ANTI_ALIAS_FLAG);

        // مسار بحواف دائرية للويدجت كاملاً
        float corner = Math.min(w, h) * 0.08f;
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, w, h), corner, corner, Path.Direction.CW);
        // Everything drawn after this is clipped to the rounded rectangle; the radius is 8% of the
        // shorter side, 36 px for 900x450.
        canvas.clipPath(clip);

        // خلفية: صورة مع طبقة خفوت، أو تدرّج سمة
        Bitmap photo = null;
        String pb64 = st.optString("photo", "");
        // The photo is used only for theme 7. A failed decode falls back to THEMES[7].
        if (theme == 7 && pb64.length() > 10) {
            try {
                byte[] bytes = Base64.decode(pb64, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Throwable ignored) {}
        }
        if (photo != null) {
            // Center-crop: the larger ratio makes the photo cover both sides; a 1000x1000 photo on
            // 900x450 scales by 0.9 to 900x900 and shifts up 225 px.
            float sc = Math.max(w / (float) photo.getWidth(), h / (float) photo.getHeight());
            Matrix m = new Matrix();
            m.postScale(sc, sc);
            m.postTranslate((w - photo.getWidth() * sc) / 2f, (h - photo.getHeight() * sc) / 2f);
            canvas.drawBitmap(photo, m, bgp);
            // Black overlay alpha out of 255, chosen by the clamped dim level.
            int[] dimAlpha = {70, 130, 190};
            bgp.setColor(Color.argb(dimAlpha[Math.max(0, Math.min(2, dim))], 0, 0, 0));
            canvas.drawRect(0, 0, w, h, bgp);
        } else {
            int[] tg = THEMES[theme];
            bgp.setShader(new LinearGradient(0, 0, w, h, tg[0], tg[1], Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, bgp);
            bgp.setShader(null);
        }

        // ألوان الخطوط تراعي الخلفية الفاتحة (القالب 4)
        boolean lightTheme = theme == 4;
        // Theme 4 has a light background, so it gets dark body text and a darker gold.
        int textMain = lightTheme ? 0xFF1F3A2C : 0xFFFFFFFF;
        int textGold = lightTheme ? 0xFF8A6A1F : 0xFFE3C36E;

        // إطار ذهبي رقيق
        bgp.setStyle(Paint.Style.STROKE);
        // Stroke is at least 2 px; the inset uses the width for both the horizontal and vertical
        // margins.
        bgp.setStrokeWidth(Math.max(2f, w / 300f));
        // Keeps the gold's RGB with alpha 0x66.
        bgp.setColor(0x66000000 | (textGold & 0x00FFFFFF));
        canvas.drawRoundRect(new RectF(w * 0.02f, w * 0.02f, w * 0.98f, h - w * 0.02f),
                corner * 0.8f, corner * 0.8f, bgp);
        bgp.setStyle(Paint.Style.FILL);

        // Every text block is w minus twice this padding wide.
        float pad = w * 0.07f;

        // السطر العلوي: العنوان + التاريخ
        StringBuilder top = new StringBuilder("آية اليوم");
        if (showCop && copt.length() > 0) top.append("  •  ").append(copt);
        // The date part shows as day/month.
        if (showGre) top.append("  •  ").append(cal.get(Calendar.DAY_OF_MONTH))
                        .append("/").append(cal.get(Calendar.MONTH) + 1);
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(textGold);
        tp.setTextSize(h * 0.09f);
        tp.setFakeBoldText(true);
        StaticLayout topLayout = new StaticLayout(top.toString(), tp, (int) (w - pad * 2),
                Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
        canvas.save();
        canvas.translate(pad, h * 0.08f);
        topLayout.draw(canvas);
        canvas.restore();

        // نص الآية — حجم حسب اختيار المستخدم
        int[] textPerMille = {85, 100, 120}; // نسب من الارتفاع: صغير، عادي، كبير
        // For h=450 and the normal size this starts at 45 px.
        float tsize = h * (textPerMille[Math.max(0, Math.min(2, fsize))] / 1000f);
        TextPaint body = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        body.setColor(textMain);
        // Shrinks the verse by 8% per try until it fits the band from 20% to 78% of the height, or
        // until the size drops below 4.5% of h, where it is drawn as is; with h=450 the floor is
        // 20.25 px.
        while (true) {
            body.setTextSize(tsize);
            StaticLayout lay = new StaticLayout("«" + text + "»", body, (int) (w - pad * 2),
                    Layout.Alignment.ALIGN_CENTER, 1.25f, 0f, false);
            if (lay.getHeight() <= h * 0.58f || tsize < h * 0.045f) {
                canvas.save();
                // Centers the layout vertically inside that band.
                canvas.translate(pad, h * 0.20f + (h * 0.58f - lay.getHeight()) / 2f);
                lay.draw(canvas);
                canvas.restore();
                break;
            }
            tsize *= 0.92f;
        }

        // تذييل: مصدر الآية
        TextPaint fp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(textGold);
        fp.setTextSize(h * 0.085f);
        fp.setFakeBoldText(true);
        StaticLayout footLayout = new StaticLayout(foot, fp, (int) (w - pad * 2),
                Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
        canvas.save();
        // Places the footer's bottom 7% of the height above the widget's bottom edge; an empty
        // footer draws nothing.
        canvas.translate(pad, h - footLayout.getHeight() - h * 0.07f);
        footLayout.draw(canvas);
        canvas.restore();

        return bmp;
    }
}
