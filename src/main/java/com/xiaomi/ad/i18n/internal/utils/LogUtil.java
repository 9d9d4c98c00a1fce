/*
 * Writes a debug-level message to the Android log.
 */
package com.xiaomi.ad.i18n.internal.utils;

import android.util.Log;

public class LogUtil {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
