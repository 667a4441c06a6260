/*
 * Each level method writes to logcat first and then appends the same line to the file for the
 * current local day, so a new file starts at midnight. write is synchronized, so lines from
 * several threads do not interleave inside a file. A line reads like "14:03:07.125 E/FileUtils:
 * getMD5() failed: ...". clearOldLogFiles prunes the folder by each file's last change time.
 */
package com.zalrotia.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The SDK log: each line goes to logcat and to a daily file under FileUtils.getCustomLogsPath(),
 * which the support email attaches.
 */
public class Log {

    /**
     * 7 days is 604800000 ms.
     */
    private static final long KEEP_LOG_FILES_MS = TimeUnit.DAYS.toMillis(7);

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
        write("D", tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
        write("I", tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
        write("V", tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
        write("E", tag, message);
    }

    /**
     * Deletes the log files not written to for 7 days.
     */
    public static void clearOldLogFiles() {
        File[] files = new File(FileUtils.getCustomLogsPath()).listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be read.
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Age is measured from the last change, so the file still being appended to today
            // keeps its time fresh.
            if (now - file.lastModified() > KEEP_LOG_FILES_MS) {
                file.delete();
            }
        }
    }

    private static synchronized void write(String level, String tag, String message) {
        File dir = new File(FileUtils.getCustomLogsPath());
        // Makes the folder on the first write; if that fails the line stays only in logcat.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        // Day and time come from the same Date, so a line written at midnight lands in the file
        // its own timestamp names.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // The true flag appends instead of truncating the day's file.
        try (FileWriter writer = new FileWriter(new File(dir, "log_" + day + ".txt"), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Goes straight to logcat: calling this class's e would call write again.
            android.util.Log.e("Log", "write() failed: " + e);
        }
    }
}
