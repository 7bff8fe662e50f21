/*
 * Holds one queued connection request: remote MAC, RFCOMM channel, and timeout in milliseconds.
 */
package com.elrora.android.MeshClient;

class ConnectInfo {
	String mMac;
	int mChannel;
	double mTimeout;

	public ConnectInfo(String mac, int channel, double timeout) {
		super();
		this.mMac = mac;
		this.mChannel = channel;
		this.mTimeout = timeout;
	}
}
