/*
 * Keeps one process-wide sender name and address, and starts a new SendEmailsTask with them for
 * each batch of recipients.
 */
package com.talvivel.android.helpers;

import com.talvivel.android.async.SendEmailsTask;
import com.talvivel.android.interfaces.SendEmailsCallback;

public class Email {
	private static Email _instance = new Email();
	
	private String _name = null;
	private String _email = null;
	
	private Email() { }
	
	public static Email getInstance() {
		return _instance;
	}
	
	public void setSenderNameAndEmail(String name, String email) {
		_name = name;
		_email = email;
	}
	
	/**
	 * The sender fields are read at this moment and stay null until setSenderNameAndEmail runs. A
	 * fresh task is built on each call because an AsyncTask instance can run only once.
	 */
	public void sendEmails(Object[] toEmails, SendEmailsCallback callback) {
		SendEmailsTask emailTask = new SendEmailsTask(_email, _name, toEmails, callback);
		emailTask.execute();
	}
}
