// Stand-in for Facebook SDK 3's Session: no login screen and no token. The LoginButton stand-in
// opens the active session as the local user ("me") of the users-and-friends file (see LocalGraph).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Session {
    private static final String TAG = "Session";

    private static Session activeSession;

    final String userId;

    private Session(String userId) {
        this.userId = userId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The session stays closed when the data file cannot be read. */
    public static Session openActiveSession() {
        String me = null;
        try {
            me = LocalGraph.me();
        } catch (Exception e) {
            Log.e(TAG, "open", e);
        }
        setActiveSession(new Session(me));
        Log.i(TAG, "opened as " + me);
        return activeSession;
    }

    public boolean isOpened() {
        return userId != null;
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
