package com.pellelix.bbm.lib;

import android.app.Service;
import android.os.Binder;
import android.os.Build;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class NotifyingService extends Service {

    public static final String TAG = NotifyingService.class.getName();

    // Helpful constants from BatteryStats class.
    public static class BatteryStatsConstants {
        /**
         * These fields are not final because the static block below may overwrite each one with
         * the platform's value. Each initializer is the fallback if that field cannot be read.
         */
        public static int WAKE_TYPE_PARTIAL = 0;
        public static int WAKE_TYPE_FULL = 1;
        public static int WAKE_TYPE_WINDOW = 2;
        public static int SENSOR = 3;
        public static int WIFI_RUNNING = 4;
        public static int FULL_WIFI_LOCK = 5;
        public static int SCAN_WIFI_LOCK = 6;
        public static int WIFI_MULTICAST_ENABLED = 7;
        public static int VIDEO_TURNED_ON = 8;
        public static int VIBRATOR_ON = 9;
        public static int FOREGROUND_ACTIVITY = 10;
        public static int WIFI_BATCHED_SCAN = 11;
        public static int PROCESS_STATE = 12;
        public static int SYNC = 13;
        public static int JOB = 14;
        public static int AUDIO_TURNED_ON = 15;
        public static int FLASHLIGHT_TURNED_ON = 16;
        public static int CAMERA_TURNED_ON = 17;
        public static int WAKE_TYPE_DRAW = 18;
        public static int BLUETOOTH_SCAN_ON = 19;

        /**
         * This one is final and never read from the platform, so it is always 4.
         */
        public static final int BATTERY_PLUGGED_WIRELESS = 4;
        public static int NETWORK_MOBILE_RX_BYTES = 0;
        public static int NETWORK_MOBILE_TX_BYTES = 1;
        public static int NETWORK_WIFI_RX_BYTES = 2;
        public static int NETWORK_WIFI_TX_BYTES = 3;
        public static int CONTROLLER_IDLE_TIME = 0;
        public static int CONTROLLER_RX_TIME = 1;
        public static int CONTROLLER_TX_TIME = 2;
        public static int CONTROLLER_POWER_DRAIN = 3;
        /**
         * This is computed once at class init from the default CONTROLLER_POWER_DRAIN, giving 3 +
         * 1 = 4. Reading CONTROLLER_POWER_DRAIN later does not update it; only its own field read
         * on M does.
         */
        public static int NUM_CONTROLLER_ACTIVITY_TYPES = CONTROLLER_POWER_DRAIN + 1;
        public static int DEVICE_IDLE_MODE_DEEP = 2;
        public static int DEVICE_IDLE_MODE_LIGHT = 1;
        public static int DEVICE_IDLE_MODE_OFF = 0;

        // Defaults used when the platform does not provide these constants.
        public static int AGGREGATED_WAKE_TYPE_PARTIAL = 20;
        public static int BLUETOOTH_UNOPTIMIZED_SCAN_ON = 21;
        public static int FOREGROUND_SERVICE = 22;
        public static int WIFI_SUPPL_STATE_INVALID = 0;
        public static int WIFI_SUPPL_STATE_DISCONNECTED = 1;
        public static int WIFI_SUPPL_STATE_INTERFACE_DISABLED = 2;
        public static int WIFI_SUPPL_STATE_INACTIVE = 3;
        public static int WIFI_SUPPL_STATE_SCANNING = 4;
        public static int WIFI_SUPPL_STATE_AUTHENTICATING = 5;
        public static int WIFI_SUPPL_STATE_ASSOCIATING = 6;
        public static int WIFI_SUPPL_STATE_ASSOCIATED = 7;
        public static int WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE = 8;
        public static int WIFI_SUPPL_STATE_GROUP_HANDSHAKE = 9;
        public static int WIFI_SUPPL_STATE_COMPLETED = 10;
        public static int WIFI_SUPPL_STATE_DORMANT = 11;
        public static int WIFI_SUPPL_STATE_UNINITIALIZED = 12;

        public static int NUM_SCREEN_BRIGHTNESS_BINS = 5;
        public static int NUM_DATA_CONNECTION_TYPES = 5;
        public static int NUM_GPS_SIGNAL_QUALITY_LEVELS = 2;
        public static int NUM_SIGNAL_STRENGTH_BINS = 5;
        public static int STATS_SINCE_CHARGED = 0;
        public static int STATS_CURRENT = 1;
        public static int STATS_SINCE_UNPLUGGED = 2;

        static {
            try {
                Class<?> batteryStatsClass = Class.forName("android.os.BatteryStats");
                // SignalStrength is loaded before any field is read, so if it cannot be found the
                // catch below runs first and every constant keeps its default.
                Class<?> signalStrengthClass = Class.forName("android.telephony.SignalStrength");

                // getFields returns only public fields, inherited ones included. A constant that
                // is not public here is treated as missing, and its default is kept.
                Field[] constantValues = batteryStatsClass.getFields();

                Map<String, Field> fieldMap =
                        new HashMap<String, Field>(constantValues.length);

                // If two returned fields share a name, the one put last replaces the earlier one
                // in the map.
                for (Field field : constantValues) {
                    fieldMap.put(field.getName(), field);
                }

                // I hope this stays pretty stable in BatteryStats.
                WAKE_TYPE_PARTIAL = getIntValue(fieldMap.get("WAKE_TYPE_PARTIAL"),
                        WAKE_TYPE_PARTIAL);
                WAKE_TYPE_FULL = getIntValue(fieldMap.get("WAKE_TYPE_FULL"),
                        WAKE_TYPE_FULL);
                WAKE_TYPE_WINDOW = getIntValue(fieldMap.get("WAKE_TYPE_WINDOW"),
                        WAKE_TYPE_WINDOW);
                SENSOR = getIntValue(fieldMap.get("SENSOR"),
                        SENSOR);
                WIFI_RUNNING = getIntValue(fieldMap.get("WIFI_RUNNING"),
                        WIFI_RUNNING);
                FULL_WIFI_LOCK = getIntValue(fieldMap.get("FULL_WIFI_LOCK"),
                        FULL_WIFI_LOCK);

                // The scan lock constant has a different name depending on the API level.
                if (Build.VERSION.SDK_INT > 16) {
                    SCAN_WIFI_LOCK = getIntValue(fieldMap.get("WIFI_SCAN"),
                            SCAN_WIFI_LOCK);
                } else {
                    SCAN_WIFI_LOCK = getIntValue(fieldMap.get("SCAN_WIFI_LOCK"),
                            SCAN_WIFI_LOCK);
                }
                WIFI_MULTICAST_ENABLED = getIntValue(fieldMap.get("WIFI_MULTICAST_ENABLED"),
                        WIFI_MULTICAST_ENABLED);
                VIDEO_TURNED_ON = getIntValue(fieldMap.get("VIDEO_TURNED_ON"),
                        VIDEO_TURNED_ON);
                VIBRATOR_ON = getIntValue(fieldMap.get("VIBRATOR_ON"),
                        VIBRATOR_ON);
                FOREGROUND_ACTIVITY = getIntValue(fieldMap.get("FOREGROUND_ACTIVITY"),
                        FOREGROUND_ACTIVITY);
                WIFI_BATCHED_SCAN = getIntValue(fieldMap.get("WIFI_BATCHED_SCAN"),
                        WIFI_BATCHED_SCAN);
                PROCESS_STATE = getIntValue(fieldMap.get("PROCESS_STATE"), PROCESS_STATE);

                SYNC = getIntValue(fieldMap.get("SYNC"), SYNC);
                JOB = getIntValue(fieldMap.get("JOB"), JOB);
                AUDIO_TURNED_ON = getIntValue(fieldMap.get("AUDIO_TURNED_ON"), AUDIO_TURNED_ON);
                FLASHLIGHT_TURNED_ON = getIntValue(
                        fieldMap.get("FLASHLIGHT_TURNED_ON"), FLASHLIGHT_TURNED_ON);
                CAMERA_TURNED_ON = getIntValue(fieldMap.get("CAMERA_TURNED_ON"), CAMERA_TURNED_ON);
                WAKE_TYPE_DRAW = getIntValue(fieldMap.get("WAKE_TYPE_DRAW"), WAKE_TYPE_DRAW);
                BLUETOOTH_SCAN_ON = getIntValue(fieldMap.get("BLUETOOTH_SCAN_ON"),
                        BLUETOOTH_SCAN_ON);

                AGGREGATED_WAKE_TYPE_PARTIAL = getIntValue(
                        fieldMap.get("AGGREGATED_WAKE_TYPE_PARTIAL"),
                        AGGREGATED_WAKE_TYPE_PARTIAL);
                BLUETOOTH_UNOPTIMIZED_SCAN_ON = getIntValue(
                        fieldMap.get("BLUETOOTH_UNOPTIMIZED_SCAN_ON"),
                        BLUETOOTH_UNOPTIMIZED_SCAN_ON);
                FOREGROUND_SERVICE = getIntValue(
                        fieldMap.get("FOREGROUND_SERVICE"),
                        FOREGROUND_SERVICE);
                // The STATS_* indices are read on every API level, so they follow the platform
                // wherever the names exist.
                STATS_SINCE_CHARGED = getIntValue(
                        fieldMap.get("STATS_SINCE_CHARGED"),
                        STATS_SINCE_CHARGED);
                STATS_CURRENT = getIntValue(fieldMap.get("STATS_CURRENT"),
                        STATS_CURRENT);
                STATS_SINCE_UNPLUGGED = getIntValue(fieldMap.get("STATS_SINCE_UNPLUGGED"),
                        STATS_SINCE_UNPLUGGED);

                NUM_SCREEN_BRIGHTNESS_BINS = getIntValue(
                        fieldMap.get("NUM_SCREEN_BRIGHTNESS_BINS"),
                        NUM_SCREEN_BRIGHTNESS_BINS);
                NUM_DATA_CONNECTION_TYPES = getIntValue(
                        fieldMap.get("NUM_DATA_CONNECTION_TYPES"),
                        NUM_DATA_CONNECTION_TYPES);

                // From API 14 on, the bin count is read from telephony.SignalStrength.
                if (Build.VERSION.SDK_INT < 14) {
                    NUM_SIGNAL_STRENGTH_BINS = getIntValue(
                            fieldMap.get("NUM_SIGNAL_STRENGTH_BINS"),
                            NUM_SIGNAL_STRENGTH_BINS);
                } else {
                    // getDeclaredField throws NoSuchFieldException if the field is absent. That
                    // exception aborts the rest of the block, so the network, supplicant,
                    // controller and idle-mode values after it all stay at their defaults.
                    Field signalBinsField = signalStrengthClass.getDeclaredField(
                            "NUM_SIGNAL_STRENGTH_BINS");
                    NUM_SIGNAL_STRENGTH_BINS = getIntValue(signalBinsField,
                            NUM_SIGNAL_STRENGTH_BINS);
                }

                // The traffic indices are read under the _BYTES names only on API 19 and under the
                // _DATA names above it. Below 19 the defaults 0 to 3 are kept.
                if (Build.VERSION.SDK_INT == 19) {
                    NETWORK_MOBILE_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_RX_BYTES"),
                            NETWORK_MOBILE_RX_BYTES);
                    NETWORK_MOBILE_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_TX_BYTES"),
                            NETWORK_MOBILE_TX_BYTES);
                    NETWORK_WIFI_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_RX_BYTES"),
                            NETWORK_WIFI_RX_BYTES);
                    NETWORK_WIFI_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_TX_BYTES"),
                            NETWORK_WIFI_TX_BYTES);
                } else if (Build.VERSION.SDK_INT > 19) {
                    NETWORK_MOBILE_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_RX_DATA"),
                            NETWORK_MOBILE_RX_BYTES);
                    NETWORK_MOBILE_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_TX_DATA"),
                            NETWORK_MOBILE_TX_BYTES);
                    NETWORK_WIFI_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_RX_DATA"),
                            NETWORK_WIFI_RX_BYTES);
                    NETWORK_WIFI_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_TX_DATA"),
                            NETWORK_WIFI_TX_BYTES);
                    WIFI_SUPPL_STATE_INVALID = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INVALID"),
                            WIFI_SUPPL_STATE_INVALID);
                    WIFI_SUPPL_STATE_DISCONNECTED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_DISCONNECTED"),
                            WIFI_SUPPL_STATE_DISCONNECTED);
                    WIFI_SUPPL_STATE_INTERFACE_DISABLED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INTERFACE_DISABLED"),
                            WIFI_SUPPL_STATE_INTERFACE_DISABLED);
                    WIFI_SUPPL_STATE_INACTIVE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INACTIVE"),
                            WIFI_SUPPL_STATE_INACTIVE);
                    WIFI_SUPPL_STATE_SCANNING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_SCANNING"),
                            WIFI_SUPPL_STATE_SCANNING);
                    WIFI_SUPPL_STATE_AUTHENTICATING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_AUTHENTICATING"),
                            WIFI_SUPPL_STATE_AUTHENTICATING);
                    WIFI_SUPPL_STATE_ASSOCIATING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_ASSOCIATING"),
                            WIFI_SUPPL_STATE_ASSOCIATING);
                    WIFI_SUPPL_STATE_ASSOCIATED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_ASSOCIATED"),
                            WIFI_SUPPL_STATE_ASSOCIATED);
                    WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE"),
                            WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE);
                    WIFI_SUPPL_STATE_GROUP_HANDSHAKE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_GROUP_HANDSHAKE"),
                            WIFI_SUPPL_STATE_GROUP_HANDSHAKE);
                    WIFI_SUPPL_STATE_COMPLETED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_COMPLETED"),
                            WIFI_SUPPL_STATE_COMPLETED);
                    WIFI_SUPPL_STATE_DORMANT = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_DORMANT"),
                            WIFI_SUPPL_STATE_DORMANT);
                    WIFI_SUPPL_STATE_UNINITIALIZED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_UNINITIALIZED"),
                            WIFI_SUPPL_STATE_UNINITIALIZED);
                }

                // The controller indices are read only on M and not on N or later. On those
                // versions, and below M, the defaults stay in place.
                if (Utilities.isAndroidMorLater() && !Utilities.isAndroidNorLater()) {
                    CONTROLLER_IDLE_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_IDLE_TIME"), CONTROLLER_IDLE_TIME);
                    CONTROLLER_RX_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_RX_TIME"), CONTROLLER_RX_TIME);
                    CONTROLLER_TX_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_TX_TIME"), CONTROLLER_TX_TIME);
                    CONTROLLER_POWER_DRAIN = getIntValue(
                            fieldMap.get("CONTROLLER_POWER_DRAIN"), CONTROLLER_POWER_DRAIN);
                    NUM_CONTROLLER_ACTIVITY_TYPES = getIntValue(
                            fieldMap.get("NUM_CONTROLLER_ACTIVITY_TYPES"),
                            NUM_CONTROLLER_ACTIVITY_TYPES);
                }

                if (Utilities.isAndroidNorLater()) {
                    DEVICE_IDLE_MODE_DEEP = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_DEEP"), DEVICE_IDLE_MODE_DEEP);
                    DEVICE_IDLE_MODE_LIGHT = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_LIGHT"), DEVICE_IDLE_MODE_LIGHT);
                    DEVICE_IDLE_MODE_OFF = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_OFF"), DEVICE_IDLE_MODE_OFF);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception retrieving static constants - " +
                                "resorting to default values...",
                        e);
            }

        }

        /**
         * This returns the static int value of field, or defaultValue when field is null. It
         * passes null to getInt because only static fields are expected. If the field is not
         * static, not an int, or not accessible, getInt throws, and the error is logged while the
         * default is returned.
         */
        private static int getIntValue(Field field, int defaultValue) {
            if (field != null) {
                try {
                    // The parameter is reused as the result, so on failure it still holds the
                    // caller's default.
                    defaultValue = field.getInt(null);
                } catch (Exception e) {
                    Log.e(TAG, "Exception retreiving static constant for " +
                                    field.getName() + ".  Using default...",
                            e);
                }
            }

            return defaultValue;
        }
    }

    // Binder to give access to a NotifyingService;
    public class NotifyingServiceBinder extends Binder {
        /**
         * The binder is an inner class, so it returns the exact service instance that created it.
         */
        public NotifyingService getService() {
            return NotifyingService.this;
        }
    }

    /**
     * These states are only declared here; the shown code never assigns or checks any of them.
     */
    public enum EBatteryInfoServiceState {
        NORMAL, HELPER_SERVICE_CONNECTED, HELPER_SERVICE_DISCONNECTED, HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
        HELPER_SERVICE_NOT_NEEDED, HELPER_SERVICE_NONE, NOT_INITIALIZED
    }
}
