/*
 * Sets up diagnostics for the whole process when the application starts. It passes the log
 * directory to Mobile.startLogs, logs the app version and device, and wraps the default
 * uncaught-exception handler so a Java crash appends its stack trace to crash-java.txt before the
 * earlier handler runs. On Android 11 and later it also writes process exit records not seen
 * before to exits.txt, using a stored timestamp so that each exit is written once. Every file
 * write goes through append, which starts a file over once it reaches the size cap.
 */
package com.solnetec.net.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.solnetec.net.mobile.Mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

public class XsnetApp extends Application {

    // Gioi han kich thuoc file log; vuot qua thi ghi de tu dau.
    private static final long CRASH_MAX = 256 * 1024;

    /**
     * Returns the path whether or not mkdirs succeeds; an existing directory is left as it is.
     */
    static File logsDir(Context c) {
        File d = new File(c.getFilesDir(), "logs");
        d.mkdirs();
        return d;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        File logs = logsDir(this);
        // A failure here is only logged, so app startup continues without it.
        try { Mobile.startLogs(logs.getAbsolutePath()); } catch (Exception e) { Log.w("xsnet", "logs", e); }
        Logs.i("app " + versionName() + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ", patch " + Build.VERSION.SECURITY_PATCH + ")"
                + ", " + Build.MANUFACTURER + " " + Build.MODEL);

        // Boc handler mac dinh: ghi crash-java.txt roi chuyen xuong handler cu.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier handler is captured above, and this handler passes each crash on to it after
        // writing the file.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            append(new File(logs, "crash-java.txt"),
                    "\n--- " + Instant.now() + " crash in thread " + thread.getName()
                            + " (app " + versionName() + ") ---\n" + sw + "\n");
            Logs.i("crash in thread " + thread.getName() + ": " + throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });

        // ApplicationExitInfo is only available from Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) recordExits(logs);
    }

    private void recordExits(File logs) {
        try {
            SharedPreferences prefs = getSharedPreferences("logs", MODE_PRIVATE);
            // Timestamp of the newest exit already written; it is 0 on first use, so every listed
            // exit counts as new.
            long seen = prefs.getLong("exits_seen", 0);
            List<ApplicationExitInfo> all = getSystemService(ActivityManager.class)
                    .getHistoricalProcessExitReasons(getPackageName(), 0, 16);
            StringBuilder sb = new StringBuilder();
            long newest = seen;
            // Duyet tu cuoi danh sach ve dau, chi ghi cac lan thoat chua thay
            for (int i = all.size() - 1; i >= 0; i--) {
                ApplicationExitInfo e = all.get(i);
                // Exits at or before the stored timestamp were written on an earlier start.
                if (e.getTimestamp() <= seen) continue;
                newest = Math.max(newest, e.getTimestamp());
                String line = Instant.ofEpochMilli(e.getTimestamp()) + " " + reason(e.getReason())
                        + " status=" + e.getStatus() + " importance=" + e.getImportance()
                        + " pss=" + e.getPss() + "kB"
                        + (e.getDescription() == null ? "" : " description=" + e.getDescription());
                sb.append(line).append('\n');
                Logs.i("previous run ended: " + line);
                if (e.getReason() == ApplicationExitInfo.REASON_ANR) {
                    try (InputStream is = e.getTraceInputStream()) {
                        // continue still closes the stream through try-with-resources.
                        if (is == null) continue;
                        byte[] buf = new byte[64 * 1024];
                        int n = 0, r;
                        while (n < buf.length && (r = is.read(buf, n, buf.length - n)) > 0) n += r;
                        sb.append("  trace (first ").append(n).append(" bytes):\n")
                                .append(new String(buf, 0, n, StandardCharsets.UTF_8)).append('\n');
                    }
                }
            }
            if (sb.length() > 0) append(new File(logs, "exits.txt"), sb.toString());
            // Stored even when nothing was new; the value never decreases.
            prefs.edit().putLong("exits_seen", newest).apply();
        } catch (Exception e) {
            Logs.w("exit reasons", e);
        }
    }

    private static String reason(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "NOT_RESPONDING";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            // Codes not listed above are written as their number.
            default: return "REASON_" + r;
        }
    }

    // Ghi them khi file con duoi CRASH_MAX, neu khong thi ghi de tu dau
    static void append(File f, String s) {
        // Appends while the file is under 256 KiB (262144 bytes), otherwise truncates it. A file
        // at 300000 bytes is replaced by s alone, and a missing file has length 0, so it is
        // created.
        try (FileOutputStream out = new FileOutputStream(f, f.length() < CRASH_MAX)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { Log.w("xsnet", "append " + f.getName(), e); }
    }

    private String versionName() {
        // "?" stands in the log lines when package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }
}
