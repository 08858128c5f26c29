package com.pellelix.bbm.lib;

import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class TrafficStatUtilities {


    private static long getBytesSent(int uid) {
        return getBytes(true, uid);
    }

    private static long getBytesReceived(int uid) {
        return getBytes(false, uid);
    }

    private static ArrayList<Integer> getUidsWithNetworkTraffic() {
        File uidStatsFile = new File("/proc/uid_stat/");
        String[] uidDirs;
        if (uidStatsFile.canRead()) {
            uidDirs = uidStatsFile.list();
            // Only purely numeric directory names are kept as UIDs. Other entries are skipped
            // silently.
            ArrayList<Integer> uids = new ArrayList<Integer>(uidDirs.length);
            for (String name : uidDirs) {
                try {
                    Integer p = Integer.parseInt(name);
                    uids.add(p);
                } catch (NumberFormatException ignored) {
                }
            }
            return uids;
        }
        // An unreadable directory gives an empty list, not null.
        return new ArrayList<Integer>();
    }

    private static final String[] KEYS = new String[]{""};
    private static Method READ_PROC_LINES_METHOD = null;
    private static Method PARSE_PROC_LINE_METHOD = null;

    static {
        try {
            READ_PROC_LINES_METHOD = Process.class.getMethod("readProcLines", String.class, String[].class, long[].class);
            PARSE_PROC_LINE_METHOD = Process.class.getMethod("parseProcLine", byte[].class, int.class, int.class, int[].class, String[].class, long[].class, float[].class);
        } catch (NoSuchMethodException e) {
            Log.e(NotifyingService.TAG, "ERROR:  Unable to obtain readProcLines method!  This is very bad..." + e, e);
        }

    }

    /* Format flags for Process.parseProcLine: 288 = skip field, 4384 = output as string,
     * 8480 = output as long (all space terminated, repeated spaces combined). */
    private static final int[] QTAGUID_STATS_FORMAT = new int[]{
            288,  // idx
            288,  // iface
            4384, // acct_tag_hex
            8480, // uid_tag_int
            8480, // cnt_set
            8480, // rx_bytes
            288,  // rx_packets
            8480, // tx_bytes
    };

    private static long getBytes(boolean sent, int uid) {

        String wifiStatsFn = "/proc/uid_stat/" + uid + (sent ? "/tcp_snd" : "/tcp_rcv");
        if (new File(wifiStatsFn).canRead() && READ_PROC_LINES_METHOD != null) {
            long[] wifiStatsArr = new long[1]; //hold the value from the API
            try {
                READ_PROC_LINES_METHOD.invoke(null, wifiStatsFn, KEYS, wifiStatsArr);
            } catch (Exception e) {
                Log.e(NotifyingService.TAG, "Unable to read traffic stats: " + e.getMessage(), e);
            }
            // If the invoke fails, the value stays 0, so an error reads as zero bytes.
            return wifiStatsArr[0];
        }
        // A missing or unreadable file, or no readProcLines method, counts as zero bytes.
        return 0;
    }

    public static HashMap<Integer, TrafficStats> getTrafficStatsForAllUids() {
        String fn = "/proc/net/xt_qtaguid/stats";
        File file = new File(fn);
        HashMap<Integer, TrafficStats> trafficItems = new HashMap<Integer, TrafficStats>();
        /* Read the entire file into memory. */
        // The data is cut off at the first null character, if there is one
        if (file.canRead() && READ_PROC_LINES_METHOD != null) {
            byte[] data = new byte[0];
            int len = 0;
            try {
                FileInputStream fis = new FileInputStream(file);
                // Reads to the end of the file, at most 128 KB, since proc files come in chunks
                // per read. Anything beyond that is not parsed.
                data = new byte[128 * 1024];
                int n;
                while (len < data.length && (n = fis.read(data, len, data.length - len)) > 0) {
                    len += n;
                }
                fis.close();
            } catch (FileNotFoundException e) {
                Log.d(NotifyingService.TAG, "No such file: " + fn, e);
            } catch (IOException e) {
                Log.d(NotifyingService.TAG, "Error reading stats file: " + fn, e);
            } catch (OutOfMemoryError e) {
                // Memory or read failures leave len at 0 or the partial count, and parsing goes on
                // with what was read.
                Log.d(NotifyingService.TAG, "OOM!  Error reading stats file: " + fn, e);
            }

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    if (data[i] == 0) {
                        len = i;
                        break;
                    }
                }
            }
            int idx = 0;
            int maxIdx = len;

            /* Skip past the first line, as it is the header. */
            while (idx < maxIdx && data[idx] != '\n' && data[idx] != 0) {
                idx++;
            }
            // Steps past the header's newline so that parsing starts at the first data line.
            idx++;

            while (idx < maxIdx) {
                int pos = idx;
                while (pos < maxIdx && data[pos] != '\n' && data[pos] != '\0') {
                    pos++;
                }
                // pos now points just past the newline, so each line handed to parseProcLine
                // includes its terminator. A last row without one is cut off and not parsed.
                pos++;
                if (pos > maxIdx)
                    break;
                String[] retStr = new String[5];
                long[] retStats = new long[5];
                for (int i = idx; i < pos; i++) {
                    // Bytes with the high bit set are overwritten in place with '?' before the
                    // line is parsed.
                    if ((data[i] & 0x80) != 0) {
                        // Replace non-ASCII bytes before parsing
                        data[i] = '?';
                    }
                }

                try {
                    PARSE_PROC_LINE_METHOD.invoke(null, data, idx, pos, QTAGUID_STATS_FORMAT, retStr, retStats, null);
                } catch (Exception e) {
                    Log.e(NotifyingService.TAG, "Error parsing network stats", e);
                    // One unparseable line throws away everything collected so far and returns an
                    // empty map.
                    return new HashMap<Integer, TrafficStats>();
                }
                // Only rows tagged 0x0 are counted, so tagged rows don't add to the same traffic
                // twice.
                if ("0x0".equals(retStr[0])) {
                    int uid = (int) retStats[1];
                    TrafficStats trafficStats;

                    // A counter set of 0 is treated as foreground traffic and any other value as
                    // background.
                    boolean usingForeground = retStats[2] == 0;

                    trafficStats = trafficItems.get(uid);
                    if (trafficStats == null) {
                        trafficStats = new TrafficStats(uid, true);
                        trafficItems.put(uid, trafficStats);
                    }

                    if (usingForeground) {
                        // Rows for the same UID are summed across interfaces. For example, 1000
                        // bytes on one interface plus 500 on another gives 1500.
                        trafficStats.rxBytesForeground = trafficStats.rxBytesForeground + retStats[3];
                        trafficStats.txBytesForeground = trafficStats.txBytesForeground + retStats[4];
                    } else {
                        trafficStats.rxBytesBackground = trafficStats.rxBytesBackground + retStats[3];
                        trafficStats.txBytesBackground = trafficStats.txBytesBackground + retStats[4];
                    }
                }
                idx = pos;
            }
        }

        /*
         * If nothing (or only our own UID) was found, fall back to /proc/uid_stat,
         * where each UID directory holds its tx/rx totals.
         */
        if (trafficItems.size() == 0 || (trafficItems.size() == 1 && trafficItems.containsKey(Process.myUid()))) {
            Log.d(NotifyingService.TAG, "Obtaining traffic stats failed using " + fn + ".  Try the uid_stats way...");

            int trafficItemsFound = 0;
            for (Integer uid : getUidsWithNetworkTraffic()) {
                TrafficStats st = new TrafficStats(uid, false);
                long rx = getBytesReceived(uid);
                long tx = getBytesSent(uid);
                // The uid_stat totals have no foreground or background split, so all bytes are
                // stored as foreground.
                st.rxBytesForeground = rx;
                st.txBytesForeground = tx;
                trafficItems.put(uid, st);
                trafficItemsFound++;
            }
            if (trafficItemsFound == 0) {
                Log.d(NotifyingService.TAG, "Obtaining traffic stats failed.  Giving up...");
            }
        }

        return trafficItems;
    }

    /**
     * Just a data structure to hold the bytes, not too fancy.
     */
    public static class TrafficStats {
        /**
         * UID Requested
         */
        int uid = 0;
        /**
         * Bytes sent by this UID while it was in the foreground
         */
        long txBytesForeground = 0;
        long txBytesBackground = 0;
        /**
         * Bytes received by this UID while it was in the foreground
         */
        long rxBytesForeground = 0;
        long rxBytesBackground = 0;

        public TrafficStats(int uid, boolean valid) {
            // The valid flag is accepted but not stored.
            this.uid = uid;
        }

        @Override
        public String toString() {
            return "TrafficStats " + uid + "[" + txBytesForeground + ":" + txBytesBackground + ":" + rxBytesForeground + ":" + rxBytesBackground + "]";
        }

    }

}
