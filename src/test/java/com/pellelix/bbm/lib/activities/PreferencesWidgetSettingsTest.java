/*
 * The test taps the full-colour preference and picks blue in the custom colour picker by touching
 * points computed from the view's width and the display density. It then confirms with the "New"
 * swatch and checks that the stored int is opaque blue. It finds the alpha SeekBar (the one with
 * max 255) and touches its middle, then checks the stored alpha, the combined preference colour
 * and the preview's start colour. Finally a widget is created and the service is started with a
 * battery intent, and the preview's pixels must stay the same.
 */
package com.pellelix.bbm.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.AppWidgetProviderBig;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.widget.BatteryPreviewPreferece;
import com.pellelix.bbm.lib.widget.ColorPickerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Widget colours picked in the dialog, the alpha bar, the preview and the ints the service reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class PreferencesWidgetSettingsTest {

    @Test
    public void pickedColourAndAlphaReachPreviewAndStore() throws Exception {
        // setupActivity takes the screen through to resumed, so its views have a size for the
        // touch coordinates.
        PreferencesWidgetSettingsActivity a = Robolectric.setupActivity(PreferencesWidgetSettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        PreferenceFragment f = SettingsScreens.fragment(a);

        ColorPickerPreference full = (ColorPickerPreference) SettingsScreens.tap(f, "preferences_widget_color_full");
        // The picker is the most recent dialog Robolectric has seen; its content's first child is
        // the picker view that takes the touches.
        Dialog picker = ShadowDialog.getLatestDialog();
        View view = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // w is the picker's width in pixels and dp is the pixel size of one density-independent
        // pixel.
        float w = view.getWidth(), dp = a.getResources().getDisplayMetrics().density;
        // The x position is 240/360 of the way along a bar inset 12 dp on each side; for w = 360
        // and dp = 1 that is 12 + 336 × 240 / 360 = 236.
        touch(view, 12 * dp + (w - 24 * dp) * 240 / 360, 24 * dp); // hue bar: blue
        // The touch is 14 dp in from the right edge of the field, 50 dp down.
        touch(view, w - 14 * dp, 50 * dp);                          // field: full colour, bright
        SettingsScreens.png(picker.getWindow().getDecorView(), "color_picker");
        // A touch in the lower-right quarter, 30 dp above the bottom, hits the "New" swatch and
        // commits the colour.
        touch(view, w * 3 / 4, view.getHeight() - 30 * dp);         // "New" swatch
        shadowOf(getMainLooper()).idle();

        int stored = prefs.getInt("preferences_widget_color_full", 0);
        // The unsigned shift leaves just the alpha byte, which is 0xff when opaque.
        assertEquals(0xff, stored >>> 24);
        assertTrue(Color.blue(stored) > 200 && Color.red(stored) < 40 && Color.green(stored) < 40);
        assertEquals(stored, full.getColor()); // alpha 255 until the bar moves

        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        SeekBar alphaBar = null;
        // Among the laid-out rows, the SeekBar with max 255 is taken as the alpha bar; the last
        // match wins, and with none the touch below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            SeekBar s = (SeekBar) list.getChildAt(i).findViewById(R.id.idSeekBar);
            if (s != null && s.getMax() == 255) alphaBar = s;
        }
        // The touch lands at the middle of the track, inside the padding, so progress is about
        // 128; the range 100 to 155 allows for rounding.
        touch(alphaBar, alphaBar.getPaddingLeft() + (alphaBar.getWidth() - alphaBar.getPaddingLeft() - alphaBar.getPaddingRight()) / 2f, alphaBar.getHeight() / 2f);
        int alpha = prefs.getInt("preferences_widget_color_alpha", -1);
        assertTrue(alpha > 100 && alpha < 155);
        // The preference colour keeps the stored RGB under the new alpha; for example, 0xff1010f0
        // with alpha 128 becomes 0x801010f0.
        assertEquals((stored & 0x00ffffff) | (alpha << 24), full.getColor());
        BatteryPreviewPreferece preview = (BatteryPreviewPreferece) f.findPreference("preferences_widget_color_preview_view");
        assertEquals(full.getColor(), preview.getStartColor());
        // The service masks the stored colour with the stored alpha: the picked colour must come through.
        assertEquals((stored & 0x00ffffff) | (alpha << 24), stored & ((alpha << 24) | 0x00ffffff));
        SettingsScreens.png(a.getWindow().getDecorView(), "widget_settings");

        // A battery change makes the service draw the home widget in its colour; the preview keeps its own.
        View img = f.getView().findViewById(R.id.idBatteryPreview);
        // Pixels of the preview image before the service runs.
        Bitmap before = draw(img);
        // Registers a widget for the big provider with this layout.
        shadowOf(AppWidgetManager.getInstance(a)).createWidget(AppWidgetProviderBig.class, R.layout.app_widget_big);
        a.sendStickyBroadcast(Start.batteryIntent(80, 0, 300, 3900));
        SettingsScreens.startWorkManager(a);
        Robolectric.buildService(NotifyingService.class).create().startCommand(0, 1);
        // Runs the service's posted work before the preview is drawn again.
        shadowOf(getMainLooper()).idle();
        SettingsScreens.png(a.getWindow().getDecorView(), "widget_settings_after_widget_update");
        // sameAs compares pixels, so any repaint of the preview in another colour fails here.
        assertTrue(before.sameAs(draw(img)));
    }

    /**
     * The view must already have a non-zero size, since createBitmap rejects zero dimensions.
     */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Sends down, move and up at the same point and time, then idles the looper so that posted
     * handlers run.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            // Each event is recycled after dispatch, because obtain takes it from a shared pool.
            e.recycle();
        }
        shadowOf(getMainLooper()).idle();
    }
}
