/*
 * Sends invites off the main thread: doInBackground passes the sender and both invitee maps to the
 * Api helper. When the reply carries SMS text, the task texts that message to the SMS invitees
 * itself. The outcome is then handed to the optional callback on the main thread.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Sms;
import com.talvivel.android.interfaces.SendInvitesCallback;

import java.util.HashMap;

public class SendInvitesTask extends AsyncTask<Void, Void, Boolean> {
  private final String _name;
  private final String _email;
  private final HashMap<String, HashMap<String, String>> _smsInvitees;
  private final HashMap<String, HashMap<String, String>> _emailInvitees;
  private final String _rewardId;
  private final SendInvitesCallback _callback;

  public SendInvitesTask(String name, String email,
      HashMap<String, HashMap<String, String>> smsInvitees,
      HashMap<String, HashMap<String, String>> emailInvitees, String rewardId,
      SendInvitesCallback callback) {
    _name = name;
    _email = email;
    _smsInvitees = smsInvitees;
    _emailInvitees = emailInvitees;
    _rewardId = rewardId;
    _callback = callback;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    HashMap<String, String> response = Api.getInstance().sendInvites(_name, _email, _smsInvitees,
        _emailInvitees, _rewardId);
    // A null reply counts as failure, so no SMS goes out and the callback receives false.
    if (response == null) {
      return false;
    }

    String sms = response.get("sms");
    if (sms != null) {
      // The keys of the SMS invitee map serve as the recipients.
      Object[] inviteePhoneNumbers = _smsInvitees.keySet().toArray();
      Sms.sendSms(inviteePhoneNumbers, sms);
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean status) {
    if (_callback != null) {
      _callback.sendInvitesStatus(status);
    }
  }

}
