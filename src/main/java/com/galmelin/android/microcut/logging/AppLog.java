/*
 * Keeps one tag and an on/off switch in static fields shared by the whole process; log passes a
 * message to Log.d only after setEnabled(true), so messages are dropped by default.
 */
package com.galmelin.android.microcut.logging;

import android.util.Log;

/**
 * Writes the app's messages to android.util.Log under one tag while logging is enabled.
 */
public class AppLog {
    private static String tag = "AppLog";
    private static boolean enabled = false;

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
