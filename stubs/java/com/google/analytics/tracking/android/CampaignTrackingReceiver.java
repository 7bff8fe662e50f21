// Stand-in for Google Analytics v2's CampaignTrackingReceiver: logs the install referrer it is handed.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTrackingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "campaign referrer " + intent.getStringExtra("referrer"));
    }
}
