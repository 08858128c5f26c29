package com.pellelix.bbm.lib;

import android.content.Context;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Kernel wakelock counts read from the kernel's statistics files, and the references taken at
 * unplug and at full charge, kept in files, that the "since" views are measured from.
 */
public class KernelWakelockUtilities {

    public enum EWakelockSince {
        KERNEL_WAKELOCK_LAST_UNPLUGGED,
        KERNEL_WAKELOCK_LAST_FULL_CHARGE
    }

    // BootBroadcastReceiver deletes these by name, as the kernel counts restart at boot.
    private static final String REF_FILE_LAST_UNPLUGGED = "kwstat_ref_lastunplugged";
    private static final String REF_FILE_LAST_FULL_CHARGE = "kwstat_ref_lastfullcharge";

    // Older kernels list wakelocks in /proc/wakelocks with times in nanoseconds; newer ones list
    // wakeup sources with times in milliseconds. Both start with a header line naming the columns.
    private static final String[] KERNEL_FILES = {"/proc/wakelocks", "/sys/kernel/debug/wakeup_sources"};
    private static final long[] KERNEL_FILE_UNITS_PER_MS = {1000000L, 1L};

    public static HashMap<String, StatBean.KernelLockBean> getStatsLastFullCharge(Context context) {
        return diffStats(readKernelWakelockStats(null), readStatsFromFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE));
    }

    public static HashMap<String, StatBean.KernelLockBean> getStatsLastUnplugged(Context context) {
        return getStatsLastUnplugged(context, readKernelWakelockStats(null));
    }

    /**
     * The given counts less the last-unplugged reference. A lock missing from the reference is
     * returned whole, as StatBean.diffBean does.
     */
    public static HashMap<String, StatBean.KernelLockBean> getStatsLastUnplugged(Context context, HashMap<String, StatBean.KernelLockBean> now) {
        return diffStats(now, readStatsFromFile(context, EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED));
    }

    /**
     * Raw counts since boot from the first readable kernel statistics file; an empty map when the
     * device exposes none. The companion's interface has no call for these, so the files are read
     * here whether or not it is bound.
     */
    public static HashMap<String, StatBean.KernelLockBean> readKernelWakelockStats(IBatteryStatsService fullService) {
        for (int i = 0; i < KERNEL_FILES.length; i++) {
            File file = new File(KERNEL_FILES[i]);
            if (file.canRead()) {
                HashMap<String, StatBean.KernelLockBean> result = readKernelFile(file, KERNEL_FILE_UNITS_PER_MS[i]);
                if (!result.isEmpty()) {
                    return result;
                }
            }
        }
        return new HashMap<String, StatBean.KernelLockBean>();
    }

    public static void writeStatsToFile(Context context, EWakelockSince since, HashMap<String, StatBean.KernelLockBean> stats) {
        String fileName = getFileName(since);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(stats);
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Unable to write kernel wakelock reference " + fileName, e);
            context.deleteFile(fileName);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, StatBean.KernelLockBean> readStatsFromFile(Context context, EWakelockSince since) {
        File file = new File(context.getFilesDir(), getFileName(since));
        if (!file.canRead()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(file.getName()));
            return (HashMap<String, StatBean.KernelLockBean>) in.readObject();
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Unable to read kernel wakelock reference " + file.getName(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String getFileName(EWakelockSince since) {
        return since == EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE ? REF_FILE_LAST_FULL_CHARGE : REF_FILE_LAST_UNPLUGGED;
    }

    private static HashMap<String, StatBean.KernelLockBean> diffStats(HashMap<String, StatBean.KernelLockBean> now, HashMap<String, StatBean.KernelLockBean> ref) {
        HashMap<String, StatBean.KernelLockBean> result = new HashMap<String, StatBean.KernelLockBean>();
        for (Map.Entry<String, StatBean.KernelLockBean> entry : now.entrySet()) {
            StatBean.KernelLockBean prev = ref == null ? null : ref.get(entry.getKey());
            result.put(entry.getKey(), prev == null ? entry.getValue() : entry.getValue().diffBean(prev));
        }
        return result;
    }

    /**
     * Reads one kernel file. Columns are found by the header: the count is "count" or
     * "active_count", the time held "total_time", the time that kept the device from sleeping
     * "sleep_time" or "prevent_suspend_time". Times become milliseconds.
     */
    private static HashMap<String, StatBean.KernelLockBean> readKernelFile(File file, long unitsPerMs) {
        HashMap<String, StatBean.KernelLockBean> result = new HashMap<String, StatBean.KernelLockBean>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line == null) {
                return result;
            }
            String[] header = line.trim().split("\t+");
            int countCol = -1, totalCol = -1, sleepCol = -1;
            for (int i = 0; i < header.length; i++) {
                String column = header[i].trim();
                if ("count".equals(column) || "active_count".equals(column)) {
                    countCol = i;
                } else if ("total_time".equals(column)) {
                    totalCol = i;
                } else if ("sleep_time".equals(column) || "prevent_suspend_time".equals(column)) {
                    sleepCol = i;
                }
            }
            if (countCol < 0 || totalCol < 0) {
                return result;
            }
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t+");
                if (fields.length <= Math.max(countCol, Math.max(totalCol, sleepCol))) {
                    continue;
                }
                String name = fields[0].trim();
                if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
                    name = name.substring(1, name.length() - 1);
                }
                try {
                    int count = (int) Long.parseLong(fields[countCol].trim());
                    long totalMs = Long.parseLong(fields[totalCol].trim()) / unitsPerMs;
                    long sleepMs = sleepCol < 0 ? 0 : Long.parseLong(fields[sleepCol].trim()) / unitsPerMs;
                    // A later line with the same name replaces the earlier one.
                    result.put(name, new StatBean.KernelLockBean(name, totalMs, sleepMs, count));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            Log.d(NotifyingService.TAG, "Unable to read kernel wakelocks from " + file + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }
}
