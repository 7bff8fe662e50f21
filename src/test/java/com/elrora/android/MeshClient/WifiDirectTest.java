/*
 * Drives the app's WifiP2pListener through the broadcasts and callbacks that Wi-Fi Direct would
 * send. setUp waits for start-up, sends a P2P-enabled broadcast and takes the listener's Channel,
 * whose stored response listeners the tests call directly as if services had been found. Whether
 * the app asked to connect and got success is read from the listener's log lines. The last test
 * follows the app's peer_connections count as a group connects and then disconnects.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
	/**
	 * A UPnP service name of the auto type, as a device offering it would announce it.
	 */
	private static final String AUTO = "uuid:1::urn:schemas-elrora-com:service:ElroRaAuto:1";
	private MeshClientApplication app;
	private WifiP2pManager.Channel channel;

	@Before
	public void setUp() throws Exception {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		waitFor(() -> app.mLocationListener != null);
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		// Read only after the enabled broadcast has been handled; the tests call the listeners
		// that its private fields hold.
		channel = ReflectionHelpers.getField(app.mWifiP2pListener, "channel");
	}

	private void broadcast(Intent intent) {
		// Sent from the base context and delivered by idling the main looper, so the receivers
		// have run when this returns.
		app.getBaseContext().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WifiP2pDevice device(String mac, int status) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceAddress = mac;
		d.status = status;
		return d;
	}

	// Wi-Fi Direct's answer to the app's connect, as its action listener logs it
	private static boolean connected(String mac) {
		// Idles first so the connect callback has logged. Any success line for that mac since the
		// test began counts, because the log is not cleared here.
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WifiP2pListener")) {
			if (item.msg.equals("connect: " + mac + " success")) {
				return true;
			}
		}
		return false;
	}

	private void dnsSd(String mac) {
		WifiP2pManager.DnsSdServiceResponseListener l = ReflectionHelpers.getField(channel, "mDnsSdServRspListener");
		// Reports the given mac as AVAILABLE under the ElroRa DNS-SD name and type.
		l.onDnsSdServiceAvailable("ElroRa", "_elrora._tcp.local.", device(mac, WifiP2pDevice.AVAILABLE));
	}

	@Test
	public void upnpAutoServiceConnectsToDevice() throws Exception {
		WifiP2pManager.UpnpServiceResponseListener l = ReflectionHelpers.getField(channel, "mUpnpServRspListener");
		// A device that announces the auto UPnP service is connected to at once.
		l.onUpnpServiceAvailable(Arrays.asList(AUTO), device("02:00:00:00:00:01", WifiP2pDevice.AVAILABLE));
		assertTrue(connected("02:00:00:00:00:01"));
	}

	@Test
	public void dnsSdServiceConnectsOnlyToDeviceSeenBeforeOrSoonAfterConnectPress() throws Exception {
		// A DNS-SD find alone does not connect, but once the device has appeared in a peer list,
		// the same find does.
		dnsSd("02:00:00:00:00:02");
		assertFalse(connected("02:00:00:00:00:02"));
		app.mWifiP2pListener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Arrays.asList(device("02:00:00:00:00:02", WifiP2pDevice.CONNECTED)))));
		dnsSd("02:00:00:00:00:02");
		assertTrue(connected("02:00:00:00:00:02"));
		// A TXT record from a device never seen connects only near a connect press, and a press
		// one minute back still counts.
		app.mWifiP2pListener.mLastConnectTime = System.currentTimeMillis() - 60000;
		WifiP2pManager.DnsSdTxtRecordListener txt = ReflectionHelpers.getField(channel, "mDnsSdTxtListener");
		txt.onDnsSdTxtRecordAvailable("ElroRa._elrora._tcp.local.", Collections.<String, String>emptyMap(), device("02:00:00:00:00:03", WifiP2pDevice.AVAILABLE));
		assertTrue(connected("02:00:00:00:00:03"));
	}

	@Test
	public void connectionRequestIsAcceptedFromSupportedDeviceOnly() throws Exception {
		// Only 05 is found over DNS-SD beforehand. The request from 04, never found, is refused,
		// while the one from 05 is accepted.
		dnsSd("02:00:00:00:00:05");
		WifiP2pListener.DialogListener dialog = app.mWifiP2pListener.new DialogListener();
		for (String mac : new String[] { "02:00:00:00:00:04", "02:00:00:00:00:05" }) {
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = mac;
			dialog.onConnectionRequested(device(mac, WifiP2pDevice.INVITED), config);
		}
		assertFalse(connected("02:00:00:00:00:04"));
		assertTrue(connected("02:00:00:00:00:05"));
	}

	@Test
	public void lostConnectionDisconnectsWifiDirectPeers() throws Exception {
		// The app dials the group owner's address on port 1082, which here is a loopback server
		// socket. Address reuse lets the port be bound again right after an earlier run.
		try (ServerSocket owner = new ServerSocket()) {
			owner.setReuseAddress(true);
			owner.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1082));
			WifiP2pInfo info = new WifiP2pInfo();
			info.groupFormed = true;
			info.groupOwnerAddress = InetAddress.getLoopbackAddress();
			broadcast(connection(NetworkInfo.State.CONNECTED).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
			try (Socket peer = owner.accept()) {
				// Accepting the app's socket makes one peer connection, and the DISCONNECTED
				// broadcast must bring the count back to 0.
				waitFor(() -> app.peer_connections == 1);
				broadcast(connection(NetworkInfo.State.DISCONNECTED));
				waitFor(() -> app.peer_connections == 0);
			}
		}
	}

	private static Intent connection(NetworkInfo.State state) {
		// A P2P NetworkInfo in the given state, put in the connection-changed broadcast.
		NetworkInfo net = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, net);
	}
}
