/*
 * Stand-in for Crashlytics, the crash reporting service: the exception goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Crashlytics would record the exception as a non-fatal issue to upload, but here only logcat
     * gets it.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
