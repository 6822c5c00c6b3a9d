/* Stand-in for Flurry's analytics agent: sessions are accepted and nothing is sent. */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
