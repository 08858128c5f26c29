/*
 * Lets the user view and edit the per-component power values held by BatteryAveragePowerStats and
 * save them as a custom power profile. createEditFields builds one table row per value. Each row's
 * label shows the manufacturer-default figure, its field holds the figure for the currently
 * selected stat type, and the field is recorded in mValueHash under a fixed key. The spinner
 * switches the shared stats object between MFG_DEFAULT and CUSTOM and rebuilds the table when the
 * choice changes. saveValues reads the fields back through those same keys and writes them to the
 * "custom_power_profile_preferences" file, and the Save handler then reloads the stats instance
 * and closes the screen.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;

public class AdvancedViewActivity extends AppCompatActivity {
    /**
     * Spinner positions are compared with these ordinals, so the entries of
     * R.array.pwer_profiles_text must be in the same order: position 0 for MFG_DEFAULT and
     * position 1 for CUSTOM.
     */
    enum LoadBasedOnValues {
        MFG_DEFAULT,
        CUSTOM
    }

    /**
     * Last mode applied by the spinner listener. It starts as MFG_DEFAULT, so the CUSTOM selection
     * made in onCreate counts as a change and causes a rebuild when the listener reports it.
     */
    private LoadBasedOnValues mLoadBasedOn = LoadBasedOnValues.MFG_DEFAULT;
    /**
     * Maps each value's key to the EditText holding it. createEditFields writes it and saveValues
     * reads it, so the two must build identical keys, e.g. "cpu.active - 1 - 2" for cluster 1,
     * level index 2. A rebuild puts new EditTexts over the existing entries; the map itself is
     * never cleared.
     */
    private final Hashtable<String, EditText> mValueHash = new Hashtable<>();

    @Override
    protected void onCreate(Bundle icicle) {
        final String theme = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preferences_app_theme", "");
        ColorPreference.ColorPreferenceValue value =
                new ColorPreference.ColorPreferenceValue(this, theme);
        value.isDarkAppTheme();
        // setTheme has to come before super.onCreate and setContentView, or the views already
        // inflated would keep the previous theme.
        setTheme(Utilities.getTheme(this, value));
        super.onCreate(icicle);
        setTitle(R.string.preferences_power_profiles_edit_title);
        setContentView(R.layout.advanced_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner loadBasedOnSpinner = (Spinner) findViewById(R.id.profedit_loadbasedon);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.pwer_profiles_text, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadBasedOnSpinner.setAdapter(adapter);
        loadBasedOnSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // The screen opens on CUSTOM. This call only sets the position; the listener is what
        // applies the stat type and rebuilds the table.
        loadBasedOnSpinner.setSelection(LoadBasedOnValues.CUSTOM.ordinal());

        Button doneButton = (Button) findViewById(R.id.save_button);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are saved before the stats instance is reloaded with true, so the reload
                // happens after apply() has put the new strings into the preferences.
                saveValues();

                // Load new cached values
                BatteryAveragePowerStats.getInstance(true, AdvancedViewActivity.this);

                finish();
                Toast.makeText(AdvancedViewActivity.this, R.string.profedit_custom_values_saves, Toast.LENGTH_LONG).show();

            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without calling saveValues, so anything typed into the fields is
                // dropped and the preferences file is left unchanged.
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation as this screen leaves
        // the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the table every time the screen returns, passing null so createEditFields
        // fetches an instance with getInstance(true, ...). Text typed before a pause is replaced
        // by the values the stats object reports.
        createEditFields(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies the chosen mode to the stats instance, and rebuilds the table only when the mode
     * actually changed. Reselecting the current mode still sets the stat type but keeps the
     * existing fields, so unsaved edits survive.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Context context = getApplicationContext();
            boolean recreateEditFields = false;
            // Fetched with false, unlike onResume and the Save handler, which both pass true.
            BatteryAveragePowerStats stats =
                    BatteryAveragePowerStats.getInstance(false, context);
            // A position matching neither ordinal leaves the mode, the stat type and the table as
            // they were.
            if (pos == LoadBasedOnValues.MFG_DEFAULT.ordinal()) {
                if (mLoadBasedOn != LoadBasedOnValues.MFG_DEFAULT) recreateEditFields = true;
                mLoadBasedOn = LoadBasedOnValues.MFG_DEFAULT;
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            } else if (pos == LoadBasedOnValues.CUSTOM.ordinal()) {
                if (mLoadBasedOn != LoadBasedOnValues.CUSTOM) recreateEditFields = true;
                mLoadBasedOn = LoadBasedOnValues.CUSTOM;
                stats.setStatType(BatteryAveragePowerStats.StatType.CUSTOM);
            }

            if (recreateEditFields) {
                // The same stats object is handed on, so the rebuilt fields show values for the
                // stat type set just above.
                createEditFields(stats);
            }
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }


    /**
     * Clears the table and rebuilds it row by row, with every row following one pattern. First it
     * switches stats to MFG_DEFAULT and puts the default into the label, e.g. "radio.talk (150):
     * ". Then it restores the entry stat type and puts that type's value into the field. Because
     * the type is restored after each read, stats ends with the same type it had on entry. With
     * stats null, an instance is fetched with getInstance(true, this).
     */
    private void createEditFields(BatteryAveragePowerStats stats) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.edit_table);
        tableLayout.removeAllViews();
        if (stats == null)
            stats = BatteryAveragePowerStats.getInstance(true, this);
        // Remembered so each row can read the default and then return to this type; without
        // restoring it, the fields would also show default values.
        BatteryAveragePowerStats.StatType initStatType = stats.getStatType();
        // Locale format capped at two fraction digits, so 123.456 shows as "123.46". Grouping
        // stays on, so 1234.5 shows as "1,234.5" in an English locale, and that field text is what
        // saveValues later reads.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.setMaximumFractionDigits(2);

        // The label and the field call the same getter; only the stat type in force differs
        // between the two calls.
        TableRow row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("radio.talk (" + df.format(stats.getRadioTalk()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getRadioTalk())));
        // This key must equal the one saveValues looks up, or the save would find no field for it.
        mValueHash.put("radio.talk", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("radio.active (" + df.format(stats.getRadioActive()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getRadioActive())));
        mValueHash.put("radio.active", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("radio.scan (" + df.format(stats.getRadioScan()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getRadioScan())));
        mValueHash.put("radio.scan", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        // One row per signal-strength bin, keyed "radio.on - 0", "radio.on - 1" and so on.
        // saveValues walks the same bin count to rebuild a single comma list.
        for (int x = 0; x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; x++) {
            row = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            String key = "radio.on - " + x;
            ((TextView) row.getChildAt(0)).setText(key + " (" + df.format(stats.getRadioOn(x)) + "): ");
            stats.setStatType(initStatType);
            ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getRadioOn(x))));
            mValueHash.put(key, ((EditText) row.getChildAt(1)));
            tableLayout.addView(row);
        }

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("screen.full (" + df.format(stats.getScreenFull()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getScreenFull())));
        mValueHash.put("screen.full", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("screen.on (" + df.format(stats.getScreenOn()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getScreenOn())));
        mValueHash.put("screen.on", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("wifi.scan (" + df.format(stats.getWifiScan()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getWifiScan())));
        mValueHash.put("wifi.scan", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("wifi.active (" + df.format(stats.getWifiActive()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getWifiActive())));
        mValueHash.put("wifi.active", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("wifi.on (" + df.format(stats.getWifiOn()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getWifiOn())));
        mValueHash.put("wifi.on", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("cpu.idle (" + df.format(stats.getCpuIdle()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getCpuIdle())));
        mValueHash.put("cpu.idle", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        // Cluster count comes from the stats object; each cluster gets NUM_CPU_LEVELS rows, giving
        // numClusters times NUM_CPU_LEVELS rows in all.
        final int numClusters = stats.getNumCpuClusters();
        for (int cluster = 0; cluster < numClusters; cluster++) {
            for (int speed = 0; speed < BatteryAveragePowerStats.NUM_CPU_LEVELS; speed++) {
                row = createBlankRow();
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
                // The label shows the MHz entry from CPU_LEVELS_MHZ, but the map key below uses
                // the level index, because saveValues rebuilds keys from indexes only. For cluster
                // 0, index 1, the key is "cpu.active - 0 - 1".
                String key = "cpu.active - " + cluster + " - " + BatteryAveragePowerStats.CPU_LEVELS_MHZ.get(speed);
                String keyHash = "cpu.active - " + cluster + " - " + speed;
                ((TextView) row.getChildAt(0)).setText(key + " (" + df.format(stats.getCpuActive(cluster, speed)) + "): ");
                stats.setStatType(initStatType);
                ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getCpuActive(cluster, speed))));
                mValueHash.put(keyHash, ((EditText) row.getChildAt(1)));
                tableLayout.addView(row);
            }

        }
        // On earlier versions no cpu.activeBase or cpu.cluster keys go into mValueHash, which is
        // why saveValues checks the same condition before looking them up.
        if (Utilities.isAndroidPorLater()) {
            row = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            ((TextView) row.getChildAt(0)).setText("cpu.activeBase (" + df.format(stats.getCpuActiveBase()) + "): ");
            stats.setStatType(initStatType);
            ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getCpuActiveBase())));
            mValueHash.put("cpu.activeBase", ((EditText) row.getChildAt(1)));
            tableLayout.addView(row);

            for (int cluster = 0; cluster < numClusters; cluster++) {
                row = createBlankRow();
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
                // Keyed "cpu.cluster - N" with no level part. saveValues reads these by counting N
                // up from 0 until a key is missing.
                String key = "cpu.cluster - " + cluster;
                ((TextView) row.getChildAt(0)).setText(key + " (" + df.format(stats.getCpuClusterPower(cluster)) + "): ");
                stats.setStatType(initStatType);
                ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getCpuClusterPower(cluster))));
                mValueHash.put(key, ((EditText) row.getChildAt(1)));
                tableLayout.addView(row);
            }
        }
        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("cpu.awake (" + df.format(stats.getCpuAwake()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getCpuAwake())));
        mValueHash.put("cpu.awake", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.active (" + df.format(stats.getBluetoothActive()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothActive())));
        mValueHash.put("bluetooth.active", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.on (" + df.format(stats.getBluetoothOn()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothOn())));
        mValueHash.put("bluetooth.on", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.at (" + df.format(stats.getBluetoothAt()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothAt())));
        mValueHash.put("bluetooth.at", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.controller.idle (" + df.format(stats.getBluetoothIdle()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothIdle())));
        mValueHash.put("bluetooth.controller.idle", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.controller.tx (" + df.format(stats.getBluetoothTx()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothTx())));
        mValueHash.put("bluetooth.controller.tx", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("bluetooth.controller.rx (" + df.format(stats.getBluetoothRx()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBluetoothRx())));
        mValueHash.put("bluetooth.controller.rx", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("modem.controller.idle (" + df.format(stats.getModemIdle()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getModemIdle())));
        mValueHash.put("modem.controller.idle", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        // Same per-bin layout as radio.on, keyed "modem.controller.tx - i", so saveValues can join
        // the bins into one comma list.
        for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
            row = createBlankRow();
            stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
            String key = "modem.controller.tx - " + i;
            ((TextView) row.getChildAt(0)).setText(key + " (" + df.format(stats.getModemTx(i)) + "): ");
            stats.setStatType(initStatType);
            ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getModemTx(i))));
            mValueHash.put(key, ((EditText) row.getChildAt(1)));
            tableLayout.addView(row);
        }

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("modem.controller.rx (" + df.format(stats.getModemRx()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getModemRx())));
        mValueHash.put("modem.controller.rx", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("gps.on (" + df.format(stats.getGpsOn()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getGpsOn())));
        mValueHash.put("gps.on", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("audio (" + df.format(stats.getAudio()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getAudio())));
        mValueHash.put("audio", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("video (" + df.format(stats.getVideo()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getVideo())));
        mValueHash.put("video", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        row = createBlankRow();
        stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
        ((TextView) row.getChildAt(0)).setText("battery.capacity (" + df.format(stats.getBatteryCapacity()) + "): ");
        stats.setStatType(initStatType);
        ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getBatteryCapacity())));
        mValueHash.put("battery.capacity", ((EditText) row.getChildAt(1)));
        tableLayout.addView(row);

        final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Sensor types run from 1 up to, but not including, stats.getNumSensors(). Only types for
        // which SensorManager returns a default sensor get a row. The row is labelled with the
        // sensor's name but keyed "sensor_" plus the type number, so missing types leave gaps that
        // saveValues fills with 0.
        for (int sensorType = 1; sensorType < stats.getNumSensors(); sensorType++) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null) {
                row = createBlankRow();
                stats.setStatType(BatteryAveragePowerStats.StatType.MFG_DEFAULT);
                String key = sensor.getName();
                ((TextView) row.getChildAt(0)).setText(key + " (" + df.format(stats.getSensor(sensorType)) + "): ");
                stats.setStatType(initStatType);
                ((EditText) row.getChildAt(1)).setText(String.valueOf(df.format(stats.getSensor(sensorType))));
                mValueHash.put("sensor_" + sensorType, ((EditText) row.getChildAt(1)));
                tableLayout.addView(row);
            }
        }
    }

    /**
     * Builds a two-cell row. createEditFields relies on this order, reading child 0 as the label
     * TextView and child 1 as the EditText.
     */
    private TableRow createBlankRow() {
        TableRow row = new TableRow(this);
        TextView col1 = new TextView(this);
        EditText col2 = new EditText(this);
        row.addView(col1);
        row.addView(col2);
        col1.setGravity(Gravity.CENTER_VERTICAL);
        // Numeric keyboard with a decimal point. The signed flag is not set, so no minus sign can
        // be entered.
        col2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return row;
    }

    /**
     * Writes the current field text into "custom_power_profile_preferences". Single values are
     * stored as the raw text. radio.on, cpu.active, cpu.cluster, modem.controller.tx and sensors are
     * stored as delimited lists.
     * createEditFields must have run first, or the single-value lookups below return null.
     */
    private void saveValues() {
        // Save values
        SharedPreferences prefs = this.getSharedPreferences("custom_power_profile_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("radio.talk", mValueHash.get("radio.talk").getText().toString());
        editor.putString("radio.active", mValueHash.get("radio.active").getText().toString());
        editor.putString("radio.scan", mValueHash.get("radio.scan").getText().toString());

        StringBuilder stringBuilder = new StringBuilder();
        // localeNF writes every number stored in a list. It uses the same locale as nf but with
        // grouping off, so a parsed 1234.5 is written as "1234.5". It keeps the default of three
        // fraction digits, so a typed 1.23456 is stored as "1.235".
        NumberFormat localeNF = DecimalFormat.getInstance();
        localeNF.setGroupingUsed(false);
        // nf reads field text with locale grouping on, so "1,234.5" parses to 1234.5 in an English
        // locale.
        NumberFormat nf = DecimalFormat.getInstance();
        for (int x = 0; x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; x++) {
            String key = "radio.on - " + x;
            try {
                // parse reads the longest leading number, so "12abc" gives 12. Text with no
                // leading number, including an empty field, throws ParseException and that bin is
                // stored as "0".
                Number n = nf.parse(mValueHash.get(key).getText().toString());
                stringBuilder.append(localeNF.format(n));
            } catch (ParseException pe) {
                stringBuilder.append("0");
            }
            // Commas go only between entries: with four bins the result has the form "a,b,c,d",
            // with no trailing comma.
            if (x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1) {
                stringBuilder.append(",");
            }
        }
        // Stored under the plain key "radio.on" as one string, while the field keys carry the " -
        // x" suffix.
        editor.putString("radio.on", stringBuilder.toString());

        editor.putString("screen.full", mValueHash.get("screen.full").getText().toString());
        editor.putString("screen.on", mValueHash.get("screen.on").getText().toString());

        editor.putString("wifi.scan", mValueHash.get("wifi.scan").getText().toString());
        editor.putString("wifi.active", mValueHash.get("wifi.active").getText().toString());
        editor.putString("wifi.on", mValueHash.get("wifi.on").getText().toString());

        editor.putString("cpu.idle", mValueHash.get("cpu.idle").getText().toString());
        StringBuilder sb = new StringBuilder();
        // Walks clusters from 0 and stops at the first one with no level-0 field, so the stored
        // count matches the rows built; at most 50 clusters are read. Levels are joined by commas
        // and clusters by "|": two clusters with three levels give "1,2,3|4,5,6|" before the
        // trailing bar is removed.
        for (int cluster = 0; cluster < 50; cluster++) {
            boolean entriesFound = false;
            for (int speed = 0; speed < BatteryAveragePowerStats.NUM_CPU_LEVELS; speed++) {
                String keyHash = "cpu.active - " + cluster + " - " + speed;
                EditText val = mValueHash.get(keyHash);
                // A missing field ends this cluster. At level 0 it leaves entriesFound false,
                // which then ends the outer loop.
                if (val == null) {
                    break;
                }
                try {
                    Number n = nf.parse(val.getText().toString());
                    sb.append(localeNF.format(n));
                } catch (ParseException pe) {
                    sb.append("0");
                }
                if (speed < BatteryAveragePowerStats.NUM_CPU_LEVELS - 1) {
                    sb.append(",");
                }
                entriesFound = true;
            }
            if (entriesFound) sb.append("|");
            else break;
        }
        if (sb.toString().endsWith("|")) {
            // strip trailing "|".
            sb.deleteCharAt(sb.length() - 1);
        }
        editor.putString("cpu.active", sb.toString());
        // These rows are only built on Android P or later, as in createEditFields. The clusters
        // are joined by "|".
        if (Utilities.isAndroidPorLater()) {
            editor.putString("cpu.activeBase", mValueHash.get("cpu.activeBase").getText().toString());
            sb = new StringBuilder();
            // The loop ends at the first index with no field, so exactly the clusters built by
            // createEditFields are stored, e.g. "a|b" for two clusters.
            for (int cluster = 0; mValueHash.get("cpu.cluster - " + cluster) != null; cluster++) {
                if (cluster > 0) sb.append("|");
                try {
                    sb.append(localeNF.format(nf.parse(mValueHash.get("cpu.cluster - " + cluster).getText().toString())));
                } catch (ParseException pe) {
                    sb.append("0");
                }
            }
            editor.putString("cpu.cluster", sb.toString());
        }
        editor.putString("cpu.awake", mValueHash.get("cpu.awake").getText().toString());
        editor.putString("bluetooth.active", mValueHash.get("bluetooth.active").getText().toString());
        editor.putString("bluetooth.on", mValueHash.get("bluetooth.on").getText().toString());
        editor.putString("bluetooth.at", mValueHash.get("bluetooth.at").getText().toString());
        editor.putString("bluetooth.controller.idle", mValueHash.get("bluetooth.controller.idle").getText().toString());
        editor.putString("bluetooth.controller.tx", mValueHash.get("bluetooth.controller.tx").getText().toString());
        editor.putString("bluetooth.controller.rx", mValueHash.get("bluetooth.controller.rx").getText().toString());
        editor.putString("modem.controller.idle", mValueHash.get("modem.controller.idle").getText().toString());
        stringBuilder = new StringBuilder();
        // One entry per signal-strength bin, joined by commas, as for radio.on.
        for (int x = 0; x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; x++) {
            try {
                // Needs a field for every bin, as createEditFields builds them; unlike the cpu
                // loops, there is no null check here.
                stringBuilder.append(localeNF.format(nf.parse(mValueHash.get("modem.controller.tx - " + x).getText().toString())));
            } catch (ParseException pe) {
                stringBuilder.append("0");
            }
            if (x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1) {
                stringBuilder.append(",");
            }
        }
        // Stored under the plain key, as one comma list in bin order.
        editor.putString("modem.controller.tx", stringBuilder.toString());
        editor.putString("modem.controller.rx", mValueHash.get("modem.controller.rx").getText().toString());
        // BatteryAveragePowerStats reads audio and video back under their "dsp." keys.
        editor.putString("dsp.audio", mValueHash.get("audio").getText().toString());
        editor.putString("dsp.video", mValueHash.get("video").getText().toString());
        editor.putString("battery.capacity", mValueHash.get("battery.capacity").getText().toString());
        editor.putString("gps.on", mValueHash.get("gps.on").getText().toString());

        stringBuilder = new StringBuilder();
        // The count comes from the stats instance, so the list covers the same types, 1 to
        // numSensors - 1, that createEditFields walked.
        final int numSensors = BatteryAveragePowerStats.getInstance(false, this).getNumSensors();
        for (int sensorType = 1; sensorType < numSensors; sensorType++) {
            String keyHash = "sensor_" + sensorType;
            EditText val = mValueHash.get(keyHash);
            // Types with no device sensor had no row. Writing "0" for them keeps each entry at
            // position type - 1: with numSensors 4 and no type-2 sensor, the string is "a,0,c".
            if (val == null) {
                stringBuilder.append("0");
            } else {
                try {
                    stringBuilder.append(localeNF.format(nf.parse(val.getText().toString())));
                } catch (ParseException pe) {
                    stringBuilder.append("0");
                }
            }
            if (sensorType < numSensors - 1) {
                stringBuilder.append(",");
            }
        }
        editor.putString("sensors", stringBuilder.toString());

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        Utilities.backupDataChanged(this);
    }
}
