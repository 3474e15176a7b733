/*
 * Sends each message both to the Android log at its level and, as one "level/tag: message" line,
 * to the Crashlytics log; warnAndRecord also reports a non-null throwable to Crashlytics.
 */
package app.controller;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    public static void debug(String tag, String msg) {

        Log.d(tag, msg);

        log("D", tag, msg);
    }

    public static void error(String tag, String msg) {

        Log.e(tag, msg);

        log("E", tag, msg);
    }

    public static void info(String tag, String msg) {

        Log.i(tag, msg);

        log("I", tag, msg);
    }

    /**
     * Builds lines such as "D/net: timeout" from ("D", "net", "timeout"), so the Crashlytics trail
     * keeps the level and tag.
     */
    private static void log(String level, String tag, String msg) {

        FirebaseCrashlytics.getInstance().log(level + "/" + tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {

        Log.w(tag, msg);

        log("W", tag, msg);
    }

    public static void warnAndRecord(String tag, String msg, Throwable th) {

        warn(tag, msg);

        if (th != null) {
            FirebaseCrashlytics.getInstance().recordException(th);
        }
    }
}
