/*
 * Thin static wrappers that pick a level and forward to android.util.Log. Callers pass their own
 * tag, except the one-argument debug, which uses "Privonor".
 */
package io.privonor.sdk.internal;

import android.util.Log;

/**
 * The SDK's log calls, over android.util.Log.
 */
final class Logger {
    private static final String DEFAULT_TAG = "Privonor";

    static void debug(String message) {
        Log.d(DEFAULT_TAG, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void notice(String tag, String message) {
        // Logs at info level, the same as info.
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    static void error(String tag, Throwable t) {
        // Uses the throwable's toString as the message, or "null" when t is null.
        Log.e(tag, String.valueOf(t), t);
    }

    static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    static void errorWithCause(String tag, String message, Throwable t) {
        // Appends the cause's toString. A throwable with no cause gives "... caused by null".
        Log.e(tag, message + " caused by " + t.getCause(), t);
    }

    static void logInsertAttempt() {
        // The new Exception attaches a stack trace that shows where insert was called from.
        Log.w("Playtime", "insert is not supported by DatabaseContentProvider, use call", new Exception());
    }
}
