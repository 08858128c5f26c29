package com.pellelix.bbm.lib;

import android.os.Build;
import android.os.Process;
import android.os.StrictMode;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ProcessCpuTracker {
    private static final String TAG = "ProcessCpuTracker";

    public static class Stat {
        long cpuTime = 0;
        long idleTime = 0;
        String procName = null;

        public Stat(String str, long cpuTime, long idleTime) {
            procName = str;
            this.cpuTime = cpuTime;
            this.idleTime = idleTime;
        }

        public String toString() {
            return "[Stat: " + procName + "," + cpuTime + "," + idleTime + "]";
        }
    }

    public static class CpuSpeedTime {
        private long speed;
        private long time;

        public CpuSpeedTime(long speed, long time) {
            this.speed = speed;
            this.time = time;
        }

        public long getSpeed() {
            return speed;
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "CpuSpeedTime{" +
                    "speed=" + speed +
                    ", time=" + time +
                    '}';
        }
    }

    /* Format flags for Process.readProcFile: 32 = space terminated, 256 = combine repeated
     * terminators, 512 = in parentheses, 4096 = output as string, 8192 = output as long. */
    private static final int[] PROCESS_STATS_FORMAT = new int[]{32,
            4640,     // 1: name
            32,
            32,
            32,
            32,
            32,
            32,
            32,
            32,
            32,
            32,
            32,
            8224,             // 13: utime
            8224,              // 14: stime
    };

    private static final int[] CMDLINE_STATS_FORMAT = new int[]{4096};

    private static final int[] SYSTEM_STATS_FORMAT = new int[]{288,
            8224,       // 1: user time
            8224,       // 2: nice time
            8224,       // 3: sys time
            8224,       // 4: idle time
            8224,       // 5: i/o wait time
            8224,       // 6: irq time
            8224,       // 7: softirq time
    };


    private static Method READ_PROC_FILE_METHOD = null;
    private static Method FILE_UTILS_GETUID_METHOD;
    private static Method GET_PIDS_METHOD;

    static {

        /* On API 19 and later the UID is read through the hidden FileUtils.getUid method,
         * as long as hidden API access is allowed.
         */
        if (Build.VERSION.SDK_INT >= 19 && (!Utilities.isAndroidPorLater() || Utilities.isAllowHiddenAPI(MyApplication.getInstance().getContentResolver()))) {
            try {
                Class<?> fileUtilsClass = Class.forName("android.os.FileUtils");
                FILE_UTILS_GETUID_METHOD = fileUtilsClass.getMethod("getUid", String.class);
            } catch (Exception e) {
                Log.e(TAG, "ERROR:  Unable to obtain getUid method!  This is very bad..." + e, e);
            }
        }

        /* Hidden Process.readProcFile(file, format, outStrings, outLongs, outFloats) : boolean,
         * looked up through reflection.
         */
        try {
            READ_PROC_FILE_METHOD = Process.class.getMethod("readProcFile", String.class, int[].class, String[].class, long[].class, float[].class);
        } catch (Exception e) {
            Log.e(TAG, "ERROR:  Unable to obtain readProcFile method!  This is very bad..." + e, e);
        }

        try {
            GET_PIDS_METHOD = Process.class.getMethod("getPids", String.class, int[].class);
        } catch (Exception e) {
            Log.e(TAG, "ERROR:  Unable to obtain getPids method!  This is very bad..." + e, e);
        }

    }

    /**
     * Try and parse from /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state
     * (Obviously requires the device to support this)
     */
    public static CpuSpeedTime[] getCpuSpeedTimesCurrent() {
        int speedCount = 0;
        // The array is sized to the current NUM_SPEEDS, so after one reading shrinks it, later
        // readings keep at most that many speed steps.
        CpuSpeedTime[] speedTimeStats = new CpuSpeedTime[NUM_SPEEDS]; //no more than NUM_SPEEDS speed steps are kept
        String file = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
        // A NUL end character cuts the text at the first NUL byte, if any. Only the first 4096
        // bytes are read.
        String result = readFile(file, (char) 0);
        if (result != null) {
            try {
                StringTokenizer tokenizer = new StringTokenizer(result, "\n ");
                while (tokenizer.hasMoreElements()) {
                    String token = tokenizer.nextToken();
                    try {
                        // Each line of time_in_state is a "speed time" pair, so the tokenizer
                        // splits on both newlines and spaces.
                        long speed = Long.parseLong(token); //kHz
                        token = tokenizer.nextToken();
                        long time = Long.parseLong(token); //in 10ms increments
                        speedTimeStats[speedCount++] = new CpuSpeedTime(speed, time);
                        // Stops before writing past the end of the array.
                        if (speedCount == NUM_SPEEDS) {
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                        Log.e(TAG, "Unable to parse time_in_state");
                    }
                }

                //if we don't have as many speeds as we were told, then just truncate the array
                if (speedCount < NUM_SPEEDS) {
                    //make sure this didn't come out bogus
                    NUM_SPEEDS = Math.max(5, speedCount);
                    speedTimeStats = Arrays.copyOf(speedTimeStats, speedCount);
                }
            } catch (Exception e) {
                Log.e(TAG, "Really bad error parsing file - YIKES", e);
            }
        } else {
            // A missing or unreadable file gives an empty array, never null.
            speedTimeStats = new CpuSpeedTime[]{};
        }
        return speedTimeStats;
    }
    private static int NUM_SPEEDS = 60; //shrinks to the number of CPU speeds found (at least 5) after a reading

    public static Stat getCpuTimeForPid(int pid) {

        String statFile = "/proc/" + pid + "/stat";
        String cmdFile = "/proc/" + pid + "/cmdline";
        // Slots 1 and 2 are summed below as the process CPU time. tmpArray receives the name from
        // the parenthesised field.
        long[] statsData = new long[3];
        Stat stat = null;
        String[] tmpArray = new String[1];
        try {
            if ((Boolean) READ_PROC_FILE_METHOD.invoke(null, statFile, PROCESS_STATS_FORMAT, tmpArray, statsData, null)) {
                // Idle time has no meaning for one process, so it is 0.
                stat = new Stat(tmpArray[0], statsData[1] + statsData[2], 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading proc file...", e);
        }
        try {
            // tmpArray is reused: the full command line, if readable, replaces the short name
            // taken from stat.
            if (stat != null && (Boolean) READ_PROC_FILE_METHOD.invoke(null, cmdFile, CMDLINE_STATS_FORMAT, tmpArray, null, null)) {
                stat.procName = tmpArray[0];
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading cmdline file...", e);
        }
        // Callers always get a Stat. A process that vanished or could not be read shows an empty
        // name and zero times.
        return stat == null ? new Stat("", 0, 0) : stat;
    }

    /**
     * Once set, this is never cleared, so every later call uses the clock-based estimate.
     */
    private static boolean FAILED_STAT_FILE = false;

    public static Stat getSystemCpuTimeCurrent() {

        Stat sysTimeStat;
        if (FAILED_STAT_FILE) {
            /* Uses Uptime and ElapsedRealTime to determine values */
            long cpuTime = SystemClock.uptimeMillis() / 10; //could be off...
            // elapsedRealtime counts deep sleep and uptimeMillis does not, so their difference is
            // the time spent asleep.
            long idleTime = (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) / 10;
            sysTimeStat = new Stat("cpu", cpuTime, idleTime);
            return sysTimeStat;
        } else {
            long[] systemStatsData = new long[7];
            try {
                if (!(Boolean) READ_PROC_FILE_METHOD.invoke(null, "/proc/stat", SYSTEM_STATS_FORMAT, null, systemStatsData, null)) {
                    Log.e(TAG, "Error reading /proc/stat file...");
                    FAILED_STAT_FILE = true;
                    // The recursion ends after one step because the flag is now set and the next
                    // call takes the estimate branch.
                    return getSystemCpuTimeCurrent();
                }
                //Take the elements and add them to the things I need
                long cpuTime = systemStatsData[0] + systemStatsData[1] + systemStatsData[2] + systemStatsData[5] + systemStatsData[6];
                long idleTime = systemStatsData[3] + systemStatsData[4];
                return new Stat("cpu", cpuTime, idleTime);
            } catch (Exception e) {
                Log.e(TAG, "Error reading /proc/stat file...", e);
                FAILED_STAT_FILE = true;
                return getSystemCpuTimeCurrent();
            }
        }
    }

    private static Method PROC_GETUID_METHOD;

    static int[] getPids() {

        try {
            // On any failure, including a missing getPids method, the method returns an empty
            // array instead of throwing.
            int[] pids = (int[]) GET_PIDS_METHOD.invoke(null, "/proc", new int[]{});

            /* On N and later, drop the negative entries from the result. */
            if (Utilities.isAndroidNorLater()) {

                // Keeps only non-negative entries in their original order, then copies them back
                // into an int array.
                ArrayList<Integer> realPids = new ArrayList<Integer>(pids.length);
                for (int pid : pids) {
                    if (pid >= 0) {
                        realPids.add(pid);
                    }
                }
                pids = new int[realPids.size()];
                int t = 0;
                for (int pid : realPids) {
                    pids[t++] = pid;
                }
            }
            return pids;
        } catch (Exception e) {
            return new int[]{};
        }
    }


    /**
     * Shared by every error path in getUidForPid, so at most one of these errors is logged per
     * second.
     */
    private static long lastErrorLogged = 0;

    public static int getUidForPid(int pid) {

        // If /proc/PID/stat isn't there, fall back to /proc/PID/root
        String s = "/proc/" + pid + "/stat";
        // When the stat file is missing, the root entry is used instead. An unreadable root
        // returns -1 straight away.
        if (!new File(s).exists()) {
            s = "/proc/" + pid + "/root";
            File file2 = new File(s);
            if (!file2.canRead()) {
                if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                    Log.e(TAG, "Retrieving the UID for PID " + pid + " didn't work - likely SE Linux is blocking us..." + file2.exists());
                    lastErrorLogged = SystemClock.elapsedRealtime();
                }
                return -1;
            }
        }

        /* The getUid() only takes a file param. */
        boolean failedHelper = false;
        int result;

        /* Here we call the `getUid` method from the FileUtils class. */
        if (FILE_UTILS_GETUID_METHOD != null) {
            try {
                result = (Integer) FILE_UTILS_GETUID_METHOD.invoke(null, s);
                if (result <= 0) {
                    if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                        Log.e(TAG, "Retrieving the UID for PID " + pid + " from the filestat didn't work - got a UID of: " + result);
                        lastErrorLogged = SystemClock.elapsedRealtime();
                        // This is set only when the error was actually logged, so the slower-path
                        // debug message is logged at most once per second as well.
                        failedHelper = true;
                    }
                } else {
                    return result;
                }
            } catch (Exception e) {
                if (SystemClock.elapsedRealtime() - lastErrorLogged > 1000) {
                    Log.e(TAG, "Retrieving the UID for PID " + pid + " failed: " + e.getMessage(), e);
                    lastErrorLogged = SystemClock.elapsedRealtime();
                }
            }
        }

        /* This is a last ditch attempt we can do if we're stuck.*/
        try {
            /* Setup the method reference if needed. */
            if (PROC_GETUID_METHOD == null) {
                try {
                    // Looked up lazily and cached. If the lookup fails, the invoke below throws,
                    // and the method returns -1.
                    PROC_GETUID_METHOD = Process.class.getMethod("getUidForPid", int.class);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR:  Unable to obtain getUidForPid method!  This is very bad..." + e, e);
                }
            }

            /* Then, make the call. */
            result = ((Integer) PROC_GETUID_METHOD.invoke(null, pid)).intValue();

            if (failedHelper) { /* Only when the FileUtils failure was just logged. */
                Log.d(TAG, "Resorted to slower method for retrieving the UID for PID " + pid + " got a UID of: " + result);
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to get the UID - both methods failed...ick", e);
            /* Make sure the caller knows we failed. */
            return -1;
        }
        // A UID of 0 for a path that no longer exists means the process has gone, so -1 is
        // returned in its place.
        if (result == 0 && !(new File(s)).exists()) {
            /* If the file is missing entirely, then return -1 instead. This allows our caller
               to avoid populating our data with the pseudo values for missing processes. */
            result = -1;
        }
        return result;
    }

    /* Utilities */

    private static String readFile(String file, char endChar) {
        // Permit disk reads here; files under /proc and /sys aren't really
        // on disk and should be fast to read.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (java.io.FileNotFoundException e) {
            Log.e(TAG, "Error reading..." + file);
            StrictMode.setThreadPolicy(savedPolicy);
            return null;
        }

        try {
            byte[] buffer = new byte[4096];
            int len = is.read(buffer);
            is.close();

            if (len > 0) {
                int i;
                for (i = 0; i < len; i++) {
                    if (buffer[i] == endChar) {
                        break;
                    }
                }
                return new String(buffer, 0, i);
            }
        } catch (java.io.IOException e) {
            Log.e(TAG, "Error reading..." + file);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }

            StrictMode.setThreadPolicy(savedPolicy);
        }
        return null;
    }

}
