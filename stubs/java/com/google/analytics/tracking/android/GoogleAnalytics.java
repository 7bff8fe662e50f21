// Stand-in for Google Analytics v2's GoogleAnalytics: logs the debug switch.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }
}
