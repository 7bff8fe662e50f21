/*
 * Receives one success flag for a request to send emails.
 */
package com.talvivel.android.interfaces;

public interface SendEmailsCallback {
	public void sendEmailStatus(boolean isSuccessful);
}
