/*
 * Checks which location providers the app listens to and which fix it writes into the beacon
 * setting. Network and passive updates are registered from start-up. GPS is added only while the
 * screen is off and the latest fix is poor, and it is dropped again when a good fix arrives or the
 * screen comes on. The beacon line is address, channel, name, then latitude,longitude,accuracy,
 * then 1.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private MeshClientApplication app;

	private boolean listens(String provider, LocationListener listener) {
		// True when the shadow location manager holds this listener among the provider's update
		// listeners.
		return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(provider).contains(listener);
	}

	private boolean gps() {
		return listens(LocationManager.GPS_PROVIDER, app.mGpsLocationListener);
	}

	private void send(Object event) {
		if (event instanceof Intent) {
			app.getBaseContext().sendBroadcast((Intent) event);
		} else {
			// Before each simulated fix, two seconds pass on the main looper and the fix gets the
			// current elapsed realtime, so every fix has a fresh time on both clocks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			((Location) event).setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation((Location) event);
		}
		// Idling afterwards lets the receiver or listener run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(float accuracy) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(60.17);
		l.setLongitude(24.94);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void gpsOnlyWhenScreenOffAndNetworkFixPoorAndBestFixGoesIntoBeacon() throws Exception {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		// last-known fixes, read at initialize: the most accurate one goes into the first beacon
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(35));
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(1500));
		waitFor(() -> app.mLocationListener != null);
		assertEquals(Bluetooth.getAddress() + " " + Bluetooth.sChannel + " " + Bluetooth.getName() + " 60.17,24.94,35.0 1", Core.setting("beacon"));
		assertTrue(listens(LocationManager.NETWORK_PROVIDER, app.mLocationListener));
		assertTrue(listens(LocationManager.PASSIVE_PROVIDER, app.mLocationListener));
		assertFalse(gps());

		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(gps());
		// A 50 m fix counts as good: GPS stops and the beacon takes 50.0. The 500 m fix that
		// follows counts as poor, so GPS starts again while the screen stays off; the line between
		// the two lies somewhere from 50 to 500.
		send(fix(50));
		assertFalse(gps());
		assertEquals(Bluetooth.getAddress() + " " + Bluetooth.sChannel + " " + Bluetooth.getName() + " 60.17,24.94,50.0 1", Core.setting("beacon"));
		send(fix(500));
		assertTrue(gps());
		// isInteractive is set before each screen broadcast so the power manager agrees with the
		// intent.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertFalse(gps());
	}
}
