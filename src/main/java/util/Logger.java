/*
 * Thin wrappers sending debug and info messages to Android's Log.
 */
package util;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
