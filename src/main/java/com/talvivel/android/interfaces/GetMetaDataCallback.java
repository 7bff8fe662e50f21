package com.talvivel.android.interfaces;

import java.util.HashMap;

public interface GetMetaDataCallback {
	/**
	 * Runs on the main thread with the configs fetched at start, or null when the fetch failed.
	 */
	public void handleMetaData(HashMap<String, Object> metaData);
}
