package com.talvivel.android.interfaces;

public interface ResendInviteCallback {
	/**
	 * sms and phoneNumber are set when the invite went out by SMS, so the app sends it again;
	 * the server itself resends email invites.
	 */
	public void resendInviteStatus(String inviteId, boolean status, String sms, String phoneNumber);
}
