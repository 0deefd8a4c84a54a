package com.unity3d.player.platform;

import android.util.Log;

public class Logger {
    private static final String TAG = "Platform";

    /** Writes the message to android.util.Log at the given priority (5 warn, 6 error). */
    public static void Log(final int priority, final String message) {
        Log.println(priority, TAG, message);
    }
}
