package com.bravatro.thanks.touch.lame;

import android.util.Log;

public class Lame {
    public static final String TAG = "SimpleLameLib";

    // load library first statically
    static {
        // Runs once on first use of the class, so the native log method can be resolved.
        System.loadLibrary("mp3lame");

        Log.d(TAG, "Loaded native library.");
    }

    /**
     * Add logging factility to native part?
     *
     * @param enable  true if logging is required
     */
    public static native void log(boolean enable);

}
