package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    /** The code's own strings stay hidden: this hands its argument back unchanged. */
    public static String adjustValue(final String value) {
        return value;
    }
}
