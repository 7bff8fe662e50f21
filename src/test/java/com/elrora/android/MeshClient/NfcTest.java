/*
 * Checks the NDEF message the main screen pushes over NFC. The first record holds a JSON payload
 * with the device name, the Bluetooth MAC and channel, and the Wi-Fi Direct MAC. The second record
 * is the Android application record for the app's package.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.onboarded;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
	@Test
	public void beamCarriesNameBluetoothAndWifiDirectThenAppRecord() throws Exception {
		MeshClientApplication app = onboarded();
		// Both the NFC system feature and NFC hardware are set before the activity is built.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		WifiP2pDevice me = new WifiP2pDevice();
		me.deviceAddress = "02:11:22:aa:bb:cc";
		// The this-device-changed broadcast gives the app its Wi-Fi Direct address, which the beam
		// must carry unchanged.
		app.getBaseContext().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
		Activity activity = Robolectric.buildActivity(MeshClient.class).setup().get();

		// The push callback is asked for a message with a null event, so the records are built
		// from app state alone.
		NdefRecord[] records = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback()
				.createNdefMessage(null).getRecords();
		assertEquals("application/com.elrora.nfc", new String(records[0].getType()));
		JSONObject beam = new JSONObject(new String(records[0].getPayload()));
		assertEquals(Bluetooth.getName(), beam.getString("name"));
		assertEquals(TestMeshClientApplication.BLUETOOTH_ADDRESS, beam.getJSONObject("bluetooth").getString("mac"));
		assertEquals(Bluetooth.sChannel, beam.getJSONObject("bluetooth").getInt("channel"));
		assertEquals("02:11:22:aa:bb:cc", beam.getJSONObject("wifi_direct").getString("mac"));
		assertEquals(NdefRecord.createApplicationRecord(app.getPackageName()), records[1]);
	}
}
