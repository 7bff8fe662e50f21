/*
 * Drives the Bluetooth code through broadcast intents and direct calls. Results are checked in
 * three places: the settings and peer cache files the core writes (read through Core), the
 * Bluetooth tag's log lines, and static fields read by reflection. Each broadcast goes through the
 * app's base context and then idles the main looper, so receivers have run before any assertion.
 * Connection outcomes come from answers queued on ShadowBluetoothLink, which tearDown resets after
 * every test.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String PEER = "AA:BB:CC:DD:EE:01";
	private MeshClientApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		// Tests start only once the app's location listener is set, so they run after that part of
		// start-up.
		waitFor(() -> app.mLocationListener != null);
	}

	@After
	public void tearDown() {
		ShadowBluetoothLink.reset();
	}

	private void broadcast(Intent intent) {
		app.getBaseContext().sendBroadcast(intent);
		// In Robolectric, sent broadcasts sit on the main looper until it is idled, so without
		// this the assertions would run before any receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent device(String action, String mac) {
		// Wraps the remote device for the given MAC in EXTRA_DEVICE, the extra that the device
		// broadcasts below carry.
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
	}

	/**
	 * Returns the rest of each Bluetooth-tag log message that starts with the prefix, in log
	 * order. For example, with prefix "Trying: " a message "Trying: 4" gives "4".
	 */
	private static List<String> log(String prefix) {
		List<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Bluetooth.TAG)) {
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg.substring(prefix.length()));
			}
		}
		return found;
	}

	@Test
	public void adapterStateStopsOrStartsListeningAndTellsCore() throws Exception {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		assertEquals("0", Core.setting("bluetooth"));
		// The accept-thread field is read while Bluetooth is off, so the assertNotSame below shows
		// that turning it on leaves a different object there.
		Object listening = ReflectionHelpers.getStaticField(Bluetooth.class, "sAcceptThreadService");
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals("1", Core.setting("bluetooth"));
		assertNotSame(listening, ReflectionHelpers.getStaticField(Bluetooth.class, "sAcceptThreadService"));
	}

	@Test
	public void localNameChangeReachesCore() throws Exception {
		broadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED).putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "Kitchen tablet"));
		assertEquals("Kitchen tablet", Core.setting("name"));
		BluetoothAdapter.getDefaultAdapter().setName("Hall phone");
		// This intent carries no EXTRA_LOCAL_NAME, so the expected name can only come from the
		// adapter, where it was set just above.
		broadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED));
		assertEquals("Hall phone", Core.setting("name"));
	}

	@Test
	public void foundBondedAndConnectedDevicesReachCore() throws Exception {
		broadcast(device(BluetoothDevice.ACTION_FOUND, "AA:BB:CC:DD:EE:02"));
		broadcast(device(BluetoothDevice.ACTION_BOND_STATE_CHANGED, "AA:BB:CC:DD:EE:03"));
		broadcast(device(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:04"));
		// Expects one MAC per line, each ending in a newline, in the order the three broadcasts
		// were sent.
		assertEquals("AA:BB:CC:DD:EE:02\nAA:BB:CC:DD:EE:03\nAA:BB:CC:DD:EE:04\n", Core.peerCache());
	}

	@Test
	public void unansweredConnectIsAbortedAtItsTimeout() throws Exception {
		// NO_ANSWER is queued so the attempt is left to end at the 300 given as the last connect
		// argument. The elapsed-time check then needs at least 300 ms to have passed.
		ShadowBluetoothLink.answers.add(ShadowBluetoothLink.NO_ANSWER);
		long start = System.currentTimeMillis();
		Bluetooth.connect(PEER, 5, true, 300);
		waitFor(() -> !log("Unable to connect: " + PEER).isEmpty());
		assertTrue(System.currentTimeMillis() - start >= 300);
		// The logged reason follows the prefix after one space and equals the toString of a
		// ConnectionAborted with that message.
		assertEquals(" " + new Bluetooth.ConnectionAborted("Connection aborted"), log("Unable to connect: " + PEER).get(0));
	}

	@Test
	public void failedConnectIsRetriedOnce() throws Exception {
		// Two refusals are queued, one for the first attempt and one for the single retry, so two
		// connects and one "Retrying due to" line are expected before the failure is logged.
		ShadowBluetoothLink.answers.add(new IOException("Connection refused"));
		ShadowBluetoothLink.answers.add(new IOException("Connection refused"));
		Bluetooth.connect(PEER, 5, true, 20000);
		waitFor(() -> !log("Unable to connect: " + PEER).isEmpty());
		assertEquals(2, ShadowBluetoothLink.connects.get());
		assertEquals(1, log("Retrying due to").size());
	}

	@Test
	public void channelPickerSkipsReservedChannelsAndEndsWithNone() throws Exception {
		// The log is cleared so that every "Trying: " line below comes from this one call.
		ShadowLog.clear();
		try {
			// With no free channel the call must throw an IOException saying "No available
			// channels"; fail() catches a normal return.
			Bluetooth.listenUsingInsecureRfcommOnFreeChannel();
			fail();
		} catch (IOException e) {
			assertEquals("No available channels", e.getMessage());
		}
		List<String> tried = log("Trying: ");
		// The default channel is tried first. The TreeSet size check proves the later channels are
		// distinct, and sorted they must equal the listed set, so channels 1 to 3, 10 to 12, 19
		// and any above 30 are never picked.
		assertEquals(Integer.toString(Bluetooth.DEFAULT_CHANNEL), tried.get(0));
		TreeSet<Integer> picked = new TreeSet<Integer>();
		for (String channel : tried.subList(1, tried.size())) {
			picked.add(Integer.valueOf(channel));
		}
		assertEquals(tried.size() - 1, picked.size());
		assertEquals("[4, 5, 6, 7, 8, 9, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30]", picked.toString());
	}
}
