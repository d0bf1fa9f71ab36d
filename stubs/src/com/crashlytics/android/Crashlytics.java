// Stand-in for Crashlytics: keys and log lines go to the device log (logcat) only; nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
