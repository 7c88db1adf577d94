/*
 * Writes a debug message to the Android log under the given tag.
 */
package com.lanmerix.lib;

import android.util.Log;

public class ecLogUtil {
    public static void ecLogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
