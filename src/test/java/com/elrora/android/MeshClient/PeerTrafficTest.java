/*
 * Drives the app through peer arrival and traffic under Robolectric. Each test builds the main
 * screen, and then formGroup broadcasts a Wi-Fi Direct group owned by loopback and accepts the
 * core's TCP connection on a local listener, which acts as the peer. The tests check what that
 * connection produces in the graph view, traffic counter, sparkline, history file, service
 * notification and first-peer dialog. They use waitFor because these results arrive
 * asynchronously. setUp rebinds the listener and tearDown clears the static state the app keeps
 * across tests, so test order does not matter.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.elrora.android.MeshClient.graph.D3Graph;

import d3.layout.Force;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeerTrafficTest {
	/**
	 * Bluetooth address carried in the NFC record; the graph's peer list is polled for it to know
	 * the NFC peer has arrived.
	 */
	private static final String PEER = "AA:BB:CC:DD:EE:02";
	private MeshClientApplication app;
	private ShadowNotificationManager notifications;
	private ServerSocket listener;
	private Socket peer;

	@Before
	public void setUp() throws Exception {
		// onboarded() gives an app already past its first-run screens;
		// firstPeerDuringOnboardingShowsNothing undoes that through prefs.
		app = TestMeshClientApplication.onboarded();
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		listener = new ServerSocket();
		// Address reuse lets each test rebind the same port while the previous test's closed
		// sockets still linger.
		listener.setReuseAddress(true);
		// accept() in formGroup throws after 20 s instead of hanging the run if the core never
		// connects.
		listener.setSoTimeout(20000);
		// Bound to loopback only, matching the group owner address that formGroup reports.
		listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1082));
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		listener.close();
		// Both are static, so without this reset a later test would see the previous test's peers
		// and byte counts.
		D3Graph.last_peer_list = "";
		TrafficCounter.bytesUp = TrafficCounter.bytesDown = 0;
	}

	// Wi-Fi Direct reports a group whose owner is this machine, and the listener takes the core's connection.
	private void formGroup() throws Exception {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		// Loopback as group owner makes the core dial this machine, where listener is waiting.
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
		app.getBaseContext().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, net).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
		// Delivers the connection broadcast to the app's receiver, so the core can start
		// connecting before accept() blocks.
		shadowOf(Looper.getMainLooper()).idle();
		// Blocks until the core connects, up to the 20 s timeout; the accepted socket stays open
		// as the peer's end until tearDown.
		peer = listener.accept();
	}

	private MeshClient mainScreen(Intent intent) {
		return Robolectric.buildActivity(MeshClient.class, intent).setup().get();
	}

	@Test
	public void nfcAndWifiDirectPeersReachGraphAndApp() throws Exception {
		// Launching the main screen with this payload as an NDEF_DISCOVERED intent mimics a tap
		// from a tablet that gives its name and Bluetooth address and channel.
		String json = "{\"name\": \"Tablet\", \"bluetooth\": {\"mac\": \"" + PEER + "\", \"channel\": 7}}";
		NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/com.elrora.nfc", json.getBytes()));
		Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {msg});
		D3Graph graph = mainScreen(nfc).findViewById(R.id.D3Graph);
		// Reads the graph's private force layout to count its nodes and links directly.
		Force force = ReflectionHelpers.getField(graph, "force");
		waitFor(() -> D3Graph.last_peer_list.contains(PEER));
		// Three nodes once the NFC peer is listed; the Wi-Fi Direct peer below adds one node,
		// giving four nodes and four links.
		assertEquals(3, force.nodes.size());
		formGroup();
		// Waits until the app counts the accepted loopback connection as a peer.
		waitFor(() -> app.peer_connections == 1);
		assertTrue(D3Graph.last_peer_list.contains("127.0.0.1"));
		assertEquals(4, force.nodes.size());
		assertEquals(4, force.links.size());
		// A connected peer leaves the app flagged as needing its VPN.
		assertTrue(app.needs_vpn);
	}

	@Test
	public void bytesFromPeerShowAsStatsAndServiceNotification() throws Exception {
		MeshClient main = mainScreen(null);
		formGroup();
		waitFor(() -> app.peer_connections == 1);
		// 2500 zero bytes written from the peer's end; each display below must show exactly that
		// amount.
		peer.getOutputStream().write(new byte[2500]);
		TextView counter = main.findViewById(R.id.trafficCounter);
		// 2500 bytes render as 2.500kB, that is, thousands of bytes with three decimals.
		waitFor(() -> counter.getText().toString().equals("2.500kB"));
		// mData is the sparkline's private sample list; element 1 of its newest long array holds
		// the byte count.
		LinkedList<long[]> sparkline = ReflectionHelpers.getField(main.findViewById(R.id.trafficSparkline), "mData");
		assertEquals(2500, sparkline.getLast()[1]);
		// The same sample is persisted as a JSON array of arrays in traffic_history.dat under the
		// files dir; element 1 of its last entry must match.
		JSONArray history = new JSONArray(new String(Files.readAllBytes(new File(app.getFilesDir(), "traffic_history.dat").toPath())));
		assertEquals(2500, history.getJSONArray(history.length() - 1).getLong(1));
		Notification n = notifications.getNotification(MeshClientApplication.SERVICE_NOTIFICATION);
		// iconon marks the connected service, against iconblank for the idle one in
		// screenOffShowsIdleServiceNotification.
		assertEquals(R.drawable.iconon, n.getSmallIcon().getResId());
		assertEquals(app.getText(R.string.service_is_connected), n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Advancing the main looper one second short of SERVICE_DISMISS_DELAY leaves the
		// notification up, and the next second removes it, so the dismissal falls in the final
		// 1000 ms before the delay ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MeshClientApplication.SERVICE_DISMISS_DELAY - 1000));
		assertNotNull(notifications.getNotification(MeshClientApplication.SERVICE_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(notifications.getNotification(MeshClientApplication.SERVICE_NOTIFICATION));
	}

	@Test
	public void firstPeerShowsDialogOnceHidesInstallPanel() throws Exception {
		MeshClient main = mainScreen(null);
		// The install panel exists before any peer and is removed from the layout, not just
		// hidden, once one connects.
		assertNotNull(main.findViewById(R.id.install));
		formGroup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog quotes the first peer's name, which here is the loopback address.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("\"127.0.0.1\""));
		assertNull(main.findViewById(R.id.install));
		// made_first_connection is set as soon as the dialog appears.
		assertTrue(app.mPrefs.getBoolean("made_first_connection", false));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A second first_peer call after the dialog is dismissed must not open another one: the
		// latest dialog stays the dismissed one.
		app.new Callbacks().first_peer("Tablet");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void firstPeerDuringOnboardingShowsNothing() throws Exception {
		// Clearing these two prefs puts the app back in onboarding.
		app.mPrefs.putBoolean("facebook_seen", false);
		app.mPrefs.putBoolean("wizard_seen", false);
		MeshClient main = mainScreen(null);
		// Calls the callback directly, since this test forms no group.
		app.new Callbacks().first_peer("Tablet");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(main.findViewById(R.id.install));
		assertFalse(app.mPrefs.getBoolean("made_first_connection", false));
	}

	@Test
	public void screenOffShowsIdleServiceNotification() throws Exception {
		// Screen off with no peer connected shows the idle form of the service notification.
		app.getBaseContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = notifications.getNotification(MeshClientApplication.SERVICE_NOTIFICATION);
		assertEquals(R.drawable.iconblank, n.getSmallIcon().getResId());
		assertEquals(app.getText(R.string.service_is_idle), n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(app.getText(R.string.service_label), n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
