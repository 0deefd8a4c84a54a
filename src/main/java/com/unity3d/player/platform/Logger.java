package com.unity3d.player.platform;

import android.util.Log;

public class Logger {
    private static final String TAG = "Platform";

    /** Writes the message to android.util.Log at the given priority, such as Log.WARN or Log.ERROR. */
    public static void Log(final int priority, final String message) {
        Log.println(priority, TAG, message);
    }
}
