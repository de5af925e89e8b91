package com.solnetec.net.app;

import android.util.Log;

import com.solnetec.net.mobile.Mobile;

/**
 * The app's own log lines go both to Android's log and to the core's log, so one file holds what
 * both sides did.
 */
final class Logs {

    private static final String TAG = "xsnet";

    private Logs() {}

    static void i(String line) {
        Log.i(TAG, line);
        Mobile.appLog(line);
    }

    /** The throwable may be null; when there is one its stack trace is logged too. */
    static void w(String line, Throwable t) {
        Log.w(TAG, line, t);
        Mobile.appLog("W " + line + (t == null ? "" : ": " + Log.getStackTraceString(t)));
    }
}
