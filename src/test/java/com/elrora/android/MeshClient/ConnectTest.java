/*
 * Exercises the main screen's connect button in an onboarded app. A second click while connecting
 * must start nothing more. When no connection can be made, the button returns to its connect label
 * and a toast gives the reason. The peer is added through MeshClientNative.insertPeer, and
 * discoveries are counted by ShadowWifiP2pDevice.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private static final String PEER = "AA:BB:CC:DD:EE:01";
	private MeshClientApplication app;
	private Button connect;

	@Before
	public void setUp() throws Exception {
		app = TestMeshClientApplication.onboarded();
		connect = Robolectric.buildActivity(MeshClient.class).setup().get().findViewById(R.id.connectButton);
	}

	@Test
	public void connectTriesPeersOnceAndTellsWhyNoneConnected() throws Exception {
		MeshClientNative.insertPeer(PEER, 5, true, true, true);
		// The discovery count is read before clicking, so the test checks for an increase of
		// exactly one whatever earlier tests left.
		int discoveries = ShadowWifiP2pDevice.discoveries;
		connect.performClick();
		// This second click comes while still connecting, so it must start no second discovery and
		// show no second toast.
		connect.performClick();
		assertEquals(app.getText(R.string.connecting), connect.getText());
		assertEquals(discoveries + 1, ShadowWifiP2pDevice.discoveries);
		assertEquals(1, ShadowToast.shownToastCount());
		// The label switching back to connect marks the end of the attempt; only after that are
		// the log and the final toast checked.
		waitFor(() -> connect.getText().equals(app.getText(R.string.connect)));
		assertTrue(ShadowLog.getLogsForTag(Bluetooth.TAG).stream().anyMatch(l -> l.msg.startsWith("Connecting to: " + PEER)));
		assertEquals("Could not connect. Devices could not be found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutInternetToastSaysSo() throws Exception {
		// A null active network, delivered through the connectivity broadcast, makes the toast
		// give the no-internet reason instead of the devices-not-found one.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		new MeshClientReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		connect.performClick();
		waitFor(() -> connect.getText().equals(app.getText(R.string.connect)));
		assertEquals("Could not connect. Try again later after connecting to the internet.", ShadowToast.getTextOfLatestToast());
	}
}
