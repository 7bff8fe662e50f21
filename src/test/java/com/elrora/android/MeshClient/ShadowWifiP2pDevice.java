package com.elrora.android.MeshClient;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The device's Wi-Fi Direct service (robolectric.properties names it): Robolectric's shadow answers initialize,
 * connect and the info requests, but its channel cannot carry the other requests; here discovery, local services
 * and service requests succeed and the peer list is empty, as on a device with Wi-Fi Direct on and no one near.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDevice extends ShadowWifiP2pManager {
	static int discoveries;

	@Implementation
	protected void discoverPeers(Channel c, ActionListener l) {
		discoveries++;
		succeed(l);
	}

	@Implementation
	protected void discoverServices(Channel c, ActionListener l) {
		succeed(l);
	}

	@Implementation
	protected void addLocalService(Channel c, WifiP2pServiceInfo s, ActionListener l) {
		succeed(l);
	}

	@Implementation
	protected void removeLocalService(Channel c, WifiP2pServiceInfo s, ActionListener l) {
		succeed(l);
	}

	@Implementation
	protected void addServiceRequest(Channel c, WifiP2pServiceRequest r, ActionListener l) {
		succeed(l);
	}

	@Implementation
	protected void clearServiceRequests(Channel c, ActionListener l) {
		succeed(l);
	}

	@Implementation
	protected void requestPeers(Channel c, final PeerListListener l) {
		new Handler(Looper.getMainLooper()).post(() -> l.onPeersAvailable(new WifiP2pDeviceList()));
	}

	private static void succeed(ActionListener l) {
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(l::onSuccess);
		}
	}

	@Resetter
	public static void reset() {
		discoveries = 0;
		ShadowWifiP2pManager.reset();
	}
}
