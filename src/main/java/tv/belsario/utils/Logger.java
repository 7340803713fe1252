/*
 * Each level method funnels into log(), which picks the matching android.util.Log call. Only
 * e(tag, msg, throwable) passes a throwable, and the others pass null.
 */
package tv.belsario.utils;

import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log at the level its method names.
 */
public class Logger {

    public enum TYPE {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public static void v(String tag, String msg) {
        log(tag, msg, TYPE.VERBOSE, null);
    }

    public static void d(String tag, String msg) {
        log(tag, msg, TYPE.DEBUG, null);
    }

    public static void i(String tag, String msg) {
        log(tag, msg, TYPE.INFO, null);
    }

    public static void w(String tag, String msg) {
        log(tag, msg, TYPE.WARNING, null);
    }

    public static void e(String tag, String msg) {
        log(tag, msg, TYPE.ERROR, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        log(tag, msg, TYPE.ERROR, throwable);
    }

    /**
     * Logs that a state the code holds impossible was reached, and where.
     */
    public static void wtf() {
        // Index 0 is wtf() itself, so index 1 is its caller; called from Foo.bar, it logs
        // "Impossible state reached at Foo.bar(...)".
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.wtf("Logger", "Impossible state reached at " + caller);
    }

    /**
     * log() is public, so callers can pass a TYPE directly; a null type throws
     * NullPointerException at the switch.
     */
    public static void log(String tag, String msg, TYPE type, Throwable throwable) {
        switch (type) {
            case VERBOSE:
                Log.v(tag, msg, throwable);
                break;
            case DEBUG:
                Log.d(tag, msg, throwable);
                break;
            case INFO:
                Log.i(tag, msg, throwable);
                break;
            case WARNING:
                Log.w(tag, msg, throwable);
                break;
            // This branch handles ERROR and any type not matched above.
            default:
                Log.e(tag, msg, throwable);
                break;
        }
    }
}
