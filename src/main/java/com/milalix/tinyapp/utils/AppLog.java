/*
 * Thin wrappers passing a tag and a message to android.util.Log at error and debug level.
 */
package com.milalix.tinyapp.utils;

import android.util.Log;

public class AppLog {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
