/*
 * Asks the server on a background thread to resend one invite, then reports the outcome to the
 * callback on the main thread, together with the invite id it was built with.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.interfaces.ResendInviteCallback;

import java.util.HashMap;

public class ResendInviteTask extends AsyncTask<Void, Void, HashMap<String, String>> {
    private final String _inviteId;
    private final ResendInviteCallback _callback;

    public ResendInviteTask(String inviteId, ResendInviteCallback callback) {
        _inviteId = inviteId;
        _callback = callback;
    }

    protected HashMap<String, String> doInBackground(Void... params) {
        return Api.getInstance().resendInvite(_inviteId);
    }

    /**
     * A null answer means the resend failed; sms and phone_number are only in an SMS invite's.
     */
    protected void onPostExecute(HashMap<String, String> response) {
        // Without a callback the result is dropped.
        if (_callback != null) {
            if (response == null) {
                _callback.resendInviteStatus(_inviteId, false, null, null);
            } else {
                // HashMap.get gives null for a key the answer lacks, so an email invite reports
                // success with null sms and phone number.
                _callback.resendInviteStatus(_inviteId, true, response.get("sms"), response.get("phone_number"));
            }
        }
    }
}
