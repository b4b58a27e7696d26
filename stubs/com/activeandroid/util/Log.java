// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.util;

/** Logs under the tag "ActiveAndroid". */
public final class Log {
    private static final String TAG = "ActiveAndroid";

    private Log() {}

    public static int w(String msg) {
        return android.util.Log.w(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        return android.util.Log.e(TAG, msg, tr);
    }
}
