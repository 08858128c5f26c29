/*
 * Every logging call goes first to android.util.Log and then to write(), which only touches the
 * file when initialize() has set sLogFile. State is static and shared by all callers. initialize()
 * and write() are synchronized on the class, so a file switch and a write never interleave.
 */
package com.pellelix.bbm.lib;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Forwards every line to android.util.Log. After initialize(WRITE_TO_FILE, maxKiloBytes, context)
 * the lines are also appended to filesDir/logcat.txt; the int is the file's bound in kilobytes
 * (120 keeps about the last 120 KB: the file is started anew once it grows past that).
 */
public class Log {
	public enum ELogType { LOG_ONLY, WRITE_TO_FILE }

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write(), so one
	 * instance is enough.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	private static File sLogFile = null;
	private static long sMaxBytes = 0;

	public static synchronized void initialize(ELogType logType, int maxKiloBytes, Context context) {
		if (logType == ELogType.WRITE_TO_FILE && context != null) {
			sLogFile = new File(context.getFilesDir(), "logcat.txt");
			// Multiplying by 1024L makes the product a long; for example 120 becomes 122880 bytes.
			sMaxBytes = maxKiloBytes * 1024L;
		} else {
			// With sLogFile null, write() returns at once and logging goes only to logcat.
			sLogFile = null;
		}
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		write("D", tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
		write("D", tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		write("E", tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		write("E", tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
		write("W", tag, msg, null);
	}

	private static synchronized void write(String level, String tag, String msg, Throwable tr) {
		if (sLogFile == null) {
			return;
		}
		// Once the file has reached sMaxBytes, FileWriter opens it with append false, which
		// truncates it; the new line starts a fresh file. A missing file has length 0, so it is
		// created. With maxKiloBytes 0, every line replaces the file.
		boolean append = sLogFile.length() < sMaxBytes;
		try (PrintWriter writer = new PrintWriter(new FileWriter(sLogFile, append))) {
			writer.println(DATE_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg);
			if (tr != null) {
				tr.printStackTrace(writer);
			}
		} catch (IOException e) {
			// This goes straight to android.util.Log so that a write failure cannot call write()
			// again.
			android.util.Log.e(Log.class.getName(), "Could not write " + sLogFile, e);
		}
	}
}
