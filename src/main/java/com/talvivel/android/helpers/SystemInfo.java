package com.talvivel.android.helpers;

/**
 * Times the SDK compares: when the SDK was started in this process, and now.
 */
public class SystemInfo {
	private static SystemInfo _instance = new SystemInfo();

	private long _startTime = System.currentTimeMillis();

	private SystemInfo() { }

	public static SystemInfo getInstance() {
		return _instance;
	}

	public void markStart() {
		_startTime = getCurrentTimeLong();
	}

	public long getStartTimeLong() {
		return _startTime;
	}

	public long getCurrentTimeLong() {
		return System.currentTimeMillis();
	}
}
