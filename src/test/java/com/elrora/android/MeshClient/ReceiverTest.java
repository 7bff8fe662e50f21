/*
 * Exercises the app's broadcast receivers against Robolectric shadows. Each test sets up system
 * state such as battery, power, connectivity, telephony, alarms, packages or Bluetooth. It then
 * sends a broadcast through broadcast(), which also drains the main looper, and checks the effect
 * on GPS listeners, the core's settings, the service's foreground state, prefs, started activities
 * or the log. The app is the plain test application, onboarded only where a test asks, and setUp
 * waits until its location listener exists because startup finishes asynchronously. The battery
 * fields are static on MeshClientApplication, so tearDown restores their defaults.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private MeshClientApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		waitFor(() -> app.mLocationListener != null);
	}

	@After
	public void tearDown() {
		MeshClientApplication.batteryOkay = true;
		MeshClientApplication.charging = false;
		MeshClientApplication.batteryPct = 100.0f;
		MeshClientApplication.lastTemperature = 0;
	}

	private void broadcast(Intent intent) {
		app.getBaseContext().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent battery(int status, int level) {
		// Scale 100 makes level a direct percentage; for example, level 10 is 10%.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	private boolean gps() {
		// GPS counts as on while any listener is registered for the GPS provider.
		return !shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
	}

	private void network(int type) {
		// A negative type stands for no active network at all.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void batteryBroadcastsSwitchGps() throws Exception {
		// The screen is non-interactive, so each battery broadcast below is handled with the
		// screen off.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		// Discharging at 10% turns GPS off; BATTERY_OKAY restores it, BATTERY_LOW drops it again,
		// and charging at 80% restores it.
		broadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10));
		assertFalse(gps());
		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertTrue(gps());
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertFalse(gps());
		broadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 80));
		assertTrue(gps());
	}

	@Test
	public void connectivityChangeHandsCoreItsOrigin() throws Exception {
		// With Wi-Fi as the active network, the origin handed to the core is the SSID.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Home");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		network(ConnectivityManager.TYPE_WIFI);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("Home", Core.setting("origin"));

		GsmCellLocation gsm = new GsmCellLocation();
		// The asserted origin puts the cid first, cut to its low 16 bits (0x15678 gives 22136),
		// then the lac (0x1234 is 4660).
		gsm.setLacAndCid(0x1234, 0x15678);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(gsm);
		// The Wi-Fi info is still set; making mobile the active type is what switches the origin
		// to the cell.
		network(ConnectivityManager.TYPE_MOBILE);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("gsm:22136,4660", Core.setting("origin"));

		CdmaCellLocation cdma = new CdmaCellLocation();
		// The arguments are base station 7, latitude and longitude 0, system 3 and network 5; the
		// origin lists base station, network, system.
		cdma.setCellLocationData(7, 0, 0, 3, 5);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cdma);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("cdma:7,5,3", Core.setting("origin"));

		// No active network gives the fallback text.
		network(-1);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("Unknown origin type", Core.setting("origin"));
	}

	@Test
	public void screenOffShowsServiceAndScreenOnHidesIt() throws Exception {
		// The test application keeps a controller for each started service, keyed by class name.
		ServiceController<?> service = ((TestMeshClientApplication) app).services.get(MeshClientService.class.getName());
		// Screen off puts the service in the foreground with a notification and tells the core the
		// user is inactive ("0"); screen on reverses both.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertEquals("0", Core.setting("user_active"));
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertEquals("1", Core.setting("user_active"));
	}

	@Test
	public void wakeupAlarmDiscoversAndTriesOneConnectionWhenFewPeers() throws Exception {
		// Counts the CONNECT requests the app sends through the local broadcast manager.
		final AtomicInteger connects = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				connects.incrementAndGet();
			}
		}, new IntentFilter(MeshClientApplication.CONNECT));
		// Two peers are placed in the native peer table before the wakeup fires.
		MeshClientNative.insertPeer("AA:BB:CC:DD:EE:11", 0, true, false, false);
		MeshClientNative.insertPeer("AA:BB:CC:DD:EE:12", 0, true, false, false);
		// discoveries is static, so the check compares against a baseline rather than zero.
		int discoveries = ShadowWifiP2pDevice.discoveries;
		fireWakeup();
		waitFor(() -> connects.get() == 1);
		// The first wakeup, with no peer connections counted, runs one discovery and sends one
		// CONNECT.
		assertEquals(discoveries + 1, ShadowWifiP2pDevice.discoveries);
		// With two peer connections, the next wakeup still sends a CONNECT but starts no
		// discovery.
		app.peer_connections = 2;
		fireWakeup();
		waitFor(() -> connects.get() == 2);
		assertEquals(discoveries + 1, ShadowWifiP2pDevice.discoveries);
	}

	private void fireWakeup() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Fires the first scheduled alarm whose pending intent carries WAKEUP; if no such alarm is
		// scheduled, nothing fires.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (MeshClientApplication.WAKEUP.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				return;
			}
		}
	}

	@Test
	public void firefoxInstalledWithinADayOfItsDialogBringsAppBack() throws Exception {
		// The Firefox dialog time lies 23 hours back.
		app.mPrefs.putLong("start_on_firefox_install", System.currentTimeMillis() - 23 * 60 * 60 * 1000);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.mozilla.firefox"));
		// Calls the receiver directly with the package-added intent; the first call launches the
		// main screen.
		new MeshClientReceiver().onReceive(app, added);
		assertEquals(MeshClient.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A second install event starts nothing, so the return happens only once.
		new MeshClientReceiver().onReceive(app, added);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installReferrerIsStoredSentInStatsAndShownAsReturnButton() throws Exception {
		// Installs a partner app with a label, which the return button shows.
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.example.partner";
		partner.applicationInfo = new ApplicationInfo();
		partner.applicationInfo.packageName = partner.packageName;
		partner.applicationInfo.nonLocalizedLabel = "Partner";
		shadowOf(app.getPackageManager()).installPackage(partner);
		// Query-style referrer; its utm_source value is what gets stored and reported.
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=com.example.partner&utm_medium=banner"));
		assertEquals("com.example.partner", app.mPrefs.getString("utm_source", null));
		// The core's os_stats setting carries the source as an rfr parameter among others, hence
		// the & on both sides.
		assertTrue(Core.setting("os_stats").contains("&rfr=com.example.partner&"));
		// Onboards the app before building the main screen that holds the return button.
		TestMeshClientApplication.onboarded();
		Button back = Robolectric.buildActivity(MeshClient.class).setup().get().findViewById(R.id.returnButton);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals("Return to Partner", back.getText().toString());
	}

	@Test
	public void pairingRequestIsLogged() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:21");
		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, PairingRequest.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
		// Joins the tag's messages one per line, so a single contains check sees the type line
		// followed directly by the device line; the joined log also serves as the failure message.
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PairingRequest")) {
			log += item.msg + "\n";
		}
		assertTrue(log, log.contains("Intent type: 2\nDevice: " + device + "\n"));
	}
}
