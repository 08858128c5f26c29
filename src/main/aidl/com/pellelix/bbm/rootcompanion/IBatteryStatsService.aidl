package com.pellelix.bbm.rootcompanion;

// Binder interface of the root companion app (another program, not built here), bound by
// NotifyingService when the app lacks BATTERY_STATS.
interface IBatteryStatsService {
    // Whether the companion itself holds BATTERY_STATS.
    boolean hasBatteryStatsPermission();

    // The marshalled battery statistics, as the system's batterystats service gives them.
    byte[] getStatistics();
}
