/*
 * Builds log tags as "sunshine_" plus the class's simple name, and passes debug and error messages
 * straight to android.util.Log.
 */
package com.privotra.android.sunshine.util;

import android.util.Log;

public final class LogUtils {

    private static final String LOG_PREFIX = "sunshine_";

    private LogUtils() {
    }

    public static String makeLogTag(Class cls) {
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
