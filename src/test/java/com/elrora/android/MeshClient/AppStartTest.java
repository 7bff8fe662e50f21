/*
 * Checks that a device already bonded on the default Bluetooth adapter when the app starts ends up
 * in the core's peer cache file. After each test, tearDown sets an empty bonded set on the
 * adapter.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	static final String PEER = "00:11:22:33:44:55";

	@After
	public void tearDown() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
	}

	@Test
	public void initializedHandsBondedDevicesToCore() throws Exception {
		MeshClientApplication app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The bonded device has to be in place before the app initializes, so this assertion fails
		// the test if initialization has already run.
		assertFalse(ReflectionHelpers.<Boolean>getField(app, "initialized"));
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(PEER)));

		// the core's initialized callback -> MeshClientReceiver -> initialize() -> insertPeer -> the core's peer cache
		waitFor(() -> {
			String cache = Misc.readFileString("peer_cache.dat");
			// A null read is treated as not written yet, so the wait keeps going instead of
			// failing.
			return cache != null && cache.contains(PEER);
		});
	}
}
