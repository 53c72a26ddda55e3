/*
 * Sends debug and error messages to the Android log under the tag "infoc".
 */
package com.cm.base.infoc.log;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {

    private static final String TAG = "infoc";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
