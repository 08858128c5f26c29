package com.pellelix.bbm.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the settings tests share: tapping a preference row as a user would, and saving a screen as a PNG. */
final class SettingsScreens {
    private SettingsScreens() {}

    /** What the manifest's androidx-startup provider does on a device; Robolectric runs no providers. */
    static void startWorkManager(Context c) {
        try {
            WorkManager.initialize(c, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStartedByAnEarlierTest) {
        }
    }

    static PreferenceFragment fragment(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key in the fragment's list. */
    static Preference tap(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(getMainLooper()).idle();
                return p;
            }
        throw new AssertionError("no row for " + key);
    }

    /** Draws a view (a screen's decor view or a dialog's) into target/screens/NAME.png. */
    static void png(View v, String name) throws Exception {
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
