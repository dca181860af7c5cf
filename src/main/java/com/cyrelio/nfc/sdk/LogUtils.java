/*
 * Thin wrappers over android.util.Log: the one-argument methods log under the fixed tag
 * "NfcReadClient", while e(tag, msg) takes the caller's tag.
 */
package com.cyrelio.nfc.sdk;

import android.util.Log;

//日志输出
public class LogUtils {

    private static final String TAG = "NfcReadClient";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
