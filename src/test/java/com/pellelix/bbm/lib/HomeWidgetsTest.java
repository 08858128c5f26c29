package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/** J22: a widget update starts the service, and the service draws the widgets with the battery. */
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
        app.sendStickyBroadcast(battery(73, 0));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int big = widgets.createWidget(AppWidgetProviderBig.class, R.layout.app_widget_big);
        int circle = widgets.createWidget(AppWidgetProviderBigCircle.class, R.layout.app_widget_big_circle);
        int small = widgets.createWidget(AppWidgetProvider.class, R.layout.app_widget);
        // createWidget runs each provider's onUpdate, which asks for the service.
        for (int i = 0; i < 3; i++) {
            assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        startService(app, battery(73, 0));

        View bigView = widgets.getViewFor(big);
        View circleView = widgets.getViewFor(circle);
        assertEquals("73%", ((TextView) bigView.findViewById(R.id.idPercentChargedText)).getText().toString());
        assertEquals("73%", ((TextView) circleView.findViewById(R.id.idPercentChargedText)).getText().toString());
        savePng(bigView, 600, 300, "widget_big.png");
        savePng(circleView, 300, 300, "widget_circle.png");
        savePng(widgets.getViewFor(small), 120, 120, "widget_small.png");
    }

    private static void savePng(View view, int w, int h, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF455A64);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
