/*
 * Receives one success flag for a request to send invites.
 */
package com.talvivel.android.interfaces;

public interface SendInvitesCallback {
	public void sendInvitesStatus(boolean isSuccessful);
}
