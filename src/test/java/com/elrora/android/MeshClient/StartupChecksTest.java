/*
 * Drives MeshClient's start-up checks under Robolectric, on the device that
 * TestMeshClientApplication sets up. Each test first takes something away from that device
 * (Bluetooth, location, or the phone type and VPN), then builds the activity and checks which
 * request or dialog it shows and what a button press leads to. Every test starts from onboarded(),
 * so setup() reaches the main screen and not the splash. The helpers read and press the latest
 * AlertDialog, and they idle the main looper after each click so posted work has run before the
 * asserts.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
	/**
	 * The app that onboarded() returns; the helpers reach its system services and its vpn_broken
	 * flag through it.
	 */
	private MeshClientApplication app;

	@Before
	public void setUp() throws Exception {
		app = TestMeshClientApplication.onboarded();
	}

	/**
	 * Both providers go off, because TestMeshClientApplication.onCreate turned both of them on.
	 */
	private void locationOff() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	// A device that is no phone and whose VPN does not work.
	private void tabletWithoutVpn() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		app.vpn_broken = true;
	}

	/**
	 * Presses a button of the latest dialog and idles the main looper, so what the click posted
	 * has run. It returns the dialog so a test can check it later, for example that it is no
	 * longer showing.
	 */
	private AlertDialog click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * The message of the most recent dialog, which can be one that was shown earlier and is
	 * already dismissed.
	 */
	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void bluetoothRefusedOnceThenLocationCancelExits() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		locationOff();
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class).setup();
		MeshClient a = c.get();
		// With Bluetooth off, setup() asks for it first through ACTION_REQUEST_ENABLE, and no
		// location dialog is up while that request is open.
		Intent enable = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Refusing once and coming back to the front must not ask for Bluetooth again; the
		// location check comes next instead.
		shadowOf(a).receiveResult(enable, Activity.RESULT_CANCELED, null);
		c.pause().resume();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.dialog_enable_location), message());
		// Cancel on the location dialog shows the toast and finishes the activity.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.location_not_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutAnEnableScreenWifiDirectGoesOnWithoutBluetooth() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With checkActivities(true), Robolectric treats an intent that no activity resolves as
		// failing, so the enable request has no screen to go to. The app must skip Bluetooth and,
		// on a tablet without VPN, go on to the Firefox dialog.
		shadowOf(app).checkActivities(true);
		tabletWithoutVpn();
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		assertEquals(a.getString(R.string.dialog_install_firefox), message());
	}

	@Test
	public void locationCancelStaysWhenPeerCacheHoldsAnotherDevice() throws Exception {
		locationOff();
		// A peer cache that holds only this device's own address is not enough to stay, so cancel
		// still finishes.
		MeshClientNative.insertPeer(TestMeshClientApplication.BLUETOOTH_ADDRESS, 0, true, false, false);
		MeshClient a = Robolectric.buildActivity(MeshClient.class).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());

		// The first peer is still in the cache, and a second, different address makes the same
		// cancel keep the activity open.
		MeshClientNative.insertPeer("00:11:22:33:44:55", 0, true, false, false);
		a = Robolectric.buildActivity(MeshClient.class).setup().get();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
	}

	@Test
	public void firefoxThenExtensionAskedInTurnAndRemembered() {
		tabletWithoutVpn();
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class).setup();
		MeshClient a = c.get();
		assertEquals(a.getString(R.string.dialog_install_firefox), message());
		// Positive opens Firefox's market page. Once the package is installed, the next resume
		// asks for the extension, and positive opens the add-on page inside Firefox itself.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=org.mozilla.firefox", shadowOf(a).getNextStartedActivity().getDataString());

		PackageInfo firefox = new PackageInfo();
		firefox.packageName = MeshClient.FIREFOX_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(firefox);
		c.pause().resume();
		assertEquals(a.getString(R.string.dialog_install_extension), message());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(MeshClient.FIREFOX_PACKAGE, page.getPackage());
		assertEquals("http://meshvendor.example/addon.html", page.getDataString());

		// After both steps a further resume shows neither dialog, so the latest dialog is the
		// dismissed extension one.
		c.pause().resume();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void firefoxDeclinedAsksNeitherAgain() {
		tabletWithoutVpn();
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class).setup();
		// After declining Firefox, a resume leaves this same dialog as the latest one and not
		// showing, so neither a Firefox nor an extension dialog was made again.
		AlertDialog firefox = click(DialogInterface.BUTTON_NEGATIVE);
		c.pause().resume();
		assertFalse(firefox.isShowing());
		assertEquals(firefox, ShadowAlertDialog.getLatestAlertDialog());
	}
}
