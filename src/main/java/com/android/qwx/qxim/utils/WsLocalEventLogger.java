/*
 * Appends one timestamped line per WebSocket event to one log file per day under the app's files
 * folder. The method is synchronized, so appends from several threads do not mix their lines.
 */
package com.android.qwx.qxim.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * WebSocket 事件本地日志
 * 按天写入 filesDir/ws_logs/ws_yyyy-MM-dd.log，由 WsEventLogActivity 查看
 */
public class WsLocalEventLogger {

    private static final String TAG = "WsLocalEventLogger";
    private static final String DIR_NAME = "ws_logs";

    public static synchronized void append(Context context, String event, String detail) {
        if (context == null) return;
        try {
            File dir = new File(context.getFilesDir(), DIR_NAME);
            // If the folder cannot be made, the event is dropped silently.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            Date now = new Date();
            // Locale.US keeps the digits in the file names and timestamps ASCII.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            // A null detail leaves the line ending in the bracketed event and a space.
            String line = time + " [" + event + "] " + (detail != null ? detail : "") + "\n";
            // true opens the day's file for appending, so earlier lines are kept.
            FileOutputStream out = new FileOutputStream(new File(dir, "ws_" + date + ".log"), true);
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "append failed: " + e.getMessage());
        }
    }
}
