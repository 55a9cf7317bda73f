/*
 * Stand-in for SafeDK's logger (an ad-SDK monitor); it logs what the app's call wrappers report.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
