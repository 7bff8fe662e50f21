// Stand-in for Google Analytics v2's Tracker: each hit is written to the log instead of being sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Tracker";

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String appScreen) {
        Log.i(TAG, "view " + appScreen);
    }

    public void sendException(String description, boolean fatal) {
        Log.i(TAG, "exception " + (fatal ? "fatal " : "") + description);
    }
}
