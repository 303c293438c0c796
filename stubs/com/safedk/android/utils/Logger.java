/*
 * Stand-in for SafeDK's logger (the ad SDK monitor can't be had here): logs the line.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
