/*
 * Static logger for the upload code that copies messages to logcat under the tag upload and to
 * upload.log. Init must run first: it creates the directory, deletes and recreates the file so
 * each Init starts an empty log, opens an appending writer and stores write_log. INFO writes only
 * when write_log is 1, ERROR whenever it is nonzero, and UnInit closes the writer.
 */
package com.obbelix.upload.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {
    private static FileWriter mLogWriter;
    private static int mWriteLog;

    public static void Init(final File dir, final int write_log) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File log_file = new File(dir, "upload.log");
        if (log_file.exists()) {
            log_file.delete();
        }
        try {
            log_file.createNewFile();
            Logger.mLogWriter = new FileWriter(log_file, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.mWriteLog = write_log;
    }

    public static void UnInit() {
        try {
            Logger.mLogWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void INFO(final String msg) {
        if (1 == mWriteLog) {
            Log.i("upload", msg);
            appendLog("[INFO]", msg);
        }
    }

    public static void ERROR(final String msg) {
        if (0 != mWriteLog) {
            Log.e("upload", msg);
            appendLog("[ERROR]", msg);
        }
    }

    /**
     * Synchronized so lines from different threads do not interleave; each line gets a local-time
     * stamp, a newline only if it lacks one, and an immediate flush.
     */
    private static synchronized void appendLog(final String tag, final String msg) {
        try {
            String time_now= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String tmp = time_now + " " + tag + " " + msg;
            if (!tmp.substring(tmp.length() - 1).equals("\n")) {
                tmp += "\n";
            }
            Logger.mLogWriter.append(tmp);
            Logger.mLogWriter.flush();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
