/*
 * Opens the log file in the folder that AppSetting.getAssetDirectory gives for "log", appends one
 * timestamped line and closes the file again on every call, so no writer stays open between calls.
 * Failures go to logcat only and never reach the caller.
 */
package com.velsaro.btmp.AppSetting;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends dated lines to the app's log files, in the "log" folder of the app's storage.
 */
public class LogToFile {

    /**
     * Writes one line: date and time, tag and message. A log that cannot be written, for example
     * while a fragment has no activity, is left out.
     */
    public static void appendLog(Context mContext, String file, String tag, String msg) {
        try {
            File logFile = new File(AppSetting.getAssetDirectory(mContext, "log", true, false), file);
            // The second argument true opens the file in append mode, so earlier lines are kept.
            FileWriter writer = new FileWriter(logFile, true);
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.append(date + " " + tag + ": " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e("LogToFile", "Cannot write " + file + ": " + e);
        }
    }
}
