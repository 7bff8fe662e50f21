package com.talvivel.android.interfaces;

public interface GetUrlCallback {
	/**
	 * Runs on the main thread with the user's invite URL, or the configured default URL when the
	 * server gave none.
	 */
	public void handleUrl(String url);
}
