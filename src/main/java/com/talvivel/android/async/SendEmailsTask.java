/*
 * Sends a batch of emails through the API on a background thread. It then passes the API's Boolean
 * result to an optional callback on the main thread.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.interfaces.SendEmailsCallback;

public class SendEmailsTask extends AsyncTask<Void, Void, Boolean> {

	private final Object[] _toEmails;
	private final String _fromEmail, _fromName;
	private final SendEmailsCallback _callback;

	public SendEmailsTask(String fromEmail, String fromName, Object[] toEmails, SendEmailsCallback callback) {
		_fromEmail = fromEmail;
		_fromName = fromName;
		_toEmails = toEmails;
		_callback = callback;

	}

	/**
	 * The varargs are unused, and every input comes from the fields captured in the constructor.
	 */
	protected Boolean doInBackground(Void... urls) {
		return Api.getInstance().sendEmails(_fromEmail, _fromName, _toEmails);
	}

	protected void onPostExecute(Boolean status) {
		// With no callback, the send still happens but its result is dropped.
		if (_callback != null)
			_callback.sendEmailStatus(status);
	}
}
