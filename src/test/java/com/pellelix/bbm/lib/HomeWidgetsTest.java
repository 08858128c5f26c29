/*
 * Widget tests with native graphics. Four widgets of three providers are created over a sticky 73%
 * battery, and each creation starts the service. Size options are given to the two big widgets,
 * and the service is then started so that it renders them. The test checks the percent text in the
 * big and circle layouts and that the four text fields of each big widget get a positive width
 * once laid out at its size. Each view is also saved as a PNG.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellelix.bbm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/** A widget update starts the service, and the service draws the widgets with the battery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWidgetsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @Test
    public void widgetUpdateStartsServiceWhichDrawsPercentIntoBigAndCircleWidgets() throws Exception {
        // Sticky before the widgets exist, so each provider's update already sees 73%.
        app.sendStickyBroadcast(battery(73, 0));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two big widgets, at ids big and big300, are laid out later at different widths.
        int big = widgets.createWidget(AppWidgetProviderBig.class, R.layout.app_widget_big);
        int circle = widgets.createWidget(AppWidgetProviderBigCircle.class, R.layout.app_widget_big_circle);
        int small = widgets.createWidget(AppWidgetProvider.class, R.layout.app_widget);
        int big300 = widgets.createWidget(AppWidgetProviderBig.class, R.layout.app_widget_big);
        // createWidget runs each provider's onUpdate, which asks for the service.
        for (int i = 0; i < 4; i++) {
            assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        // Pairs of widget id and minimum width in dp; both get a maximum height of 110, so 220×110
        // and 300×110 are covered.
        int[][] sizes = {{big, 220}, {big300, 300}};
        for (int[] size : sizes) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size[1]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(size[0], options);
        }
        // Starting the service after the options are set lets it draw each widget at its own size.
        startService(app, battery(73, 0));

        View bigView = widgets.getViewFor(big);
        View circleView = widgets.getViewFor(circle);
        assertEquals("73%", ((TextView) bigView.findViewById(R.id.idPercentChargedText)).getText().toString());
        assertEquals("73%", ((TextView) circleView.findViewById(R.id.idPercentChargedText)).getText().toString());
        // The texts lie over the bar the service draws as wide and high as the widget.
        for (int[] size : sizes) {
            View view = widgets.getViewFor(size[0]);
            savePng(view, size[1], 110, "widget_big_" + size[1] + ".png");
            // A zero width here would mean the text was squeezed out of the layout at that width.
            for (int id : new int[] {R.id.idPercentChargedText, R.id.timeLeftText, R.id.idTempText, R.id.idVoltageText}) {
                assertTrue(size[1] + "dp", view.findViewById(id).getWidth() > 0);
            }
        }
        savePng(circleView, 300, 300, "widget_circle.png");
        savePng(widgets.getViewFor(small), 120, 120, "widget_small.png");
    }

    /**
     * Measures the view at exactly w by h pixels, lays it out and draws it onto a new bitmap. The
     * bitmap is filled with an opaque color first, so the PNG has no transparent background.
     */
    private static void savePng(View view, int w, int h, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF455A64);
        view.draw(canvas);
        // Written under target relative to the working directory; FileOutputStream throws if that
        // directory is missing.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
