/*
 * Checks when the app asks for a rating and what each answer does. setUp installs the Play Store
 * package and starts the main screen. Each test then feeds stats callbacks through statsADayLater,
 * which first backdates rating_time by RATING_DELAY, and it reads the latest dialog along with the
 * rating notification that comes with it. Rate, No and a click on the notification each stop
 * further prompts, while Later lets the next qualifying stats call prompt again.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	/**
	 * Play Store details link that every store opening in this class is checked against.
	 */
	private static final String STORE = "market://details?id=com.elrora.android.MeshClient";
	private MeshClientApplication app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = TestMeshClientApplication.onboarded();
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Robolectric.buildActivity(MeshClient.class).setup();
	}

	@After
	public void tearDown() {
		// Stats callbacks may leave these static counters set; zeroing them keeps later tests
		// independent.
		TrafficCounter.bytesDown = 0;
		TrafficCounter.bytesUp = 0;
	}

	// The core's stats of bytes down, arriving as a day passed since the rating was last shown.
	private AlertDialog statsADayLater(long bytes) {
		// Each call pushes the stored time one more RATING_DELAY back from whatever is stored (0
		// when unset, giving a negative time), so the delay always reads as elapsed.
		app.mPrefs.putLong("rating_time", app.mPrefs.getLong("rating_time", 0) - MeshClientApplication.RATING_DELAY);
		// Only the first stats argument varies across these tests; the other two stay 0.
		app.new Callbacks().stats(bytes, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no dialog has been created in this test; a dismissed earlier dialog is still
		// returned, which is why later checks use isShowing rather than null.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog rating, int button) {
		rating.getButton(button).performClick();
		// Runs whatever the click posted to the main looper, such as opening the store.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pastTenMegabytesRatingComesAndRateOpensStoreForGood() {
		// Exactly RATING_BYTES is enough to prompt.
		AlertDialog rating = statsADayLater(MeshClientApplication.RATING_BYTES);
		assertNotNull(notifications.getNotification(MeshClientApplication.RATING_NOTIFICATION));
		assertTrue(rating.isShowing());
		assertEquals("Rate Mesh Client", shadowOf(rating).getTitle().toString());

		click(rating, DialogInterface.BUTTON_POSITIVE);
		// Rate opens the store link and clears the notification.
		assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(notifications.getNotification(MeshClientApplication.RATING_NOTIFICATION));
		// A later qualifying call shows nothing; getLatestAlertDialog still returns the dismissed
		// dialog.
		assertFalse(statsADayLater(MeshClientApplication.RATING_BYTES + 1).isShowing());
	}

	@Test
	public void notBelowTenMegabytesNorWithinADay() {
		// One byte under the threshold creates no dialog at all.
		assertNull(statsADayLater(MeshClientApplication.RATING_BYTES - 1));
		// Sets the last showing to one minute short of the delay, so there are enough bytes but it
		// is still too soon.
		app.mPrefs.putLong("rating_time", System.currentTimeMillis() - MeshClientApplication.RATING_DELAY + 60000);
		app.new Callbacks().stats(MeshClientApplication.RATING_BYTES, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterAsksAgainNoNeverAgain() {
		// Later dismisses without ending prompts, so the next call with more bytes prompts again.
		click(statsADayLater(MeshClientApplication.RATING_BYTES), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog rating = statsADayLater(MeshClientApplication.RATING_BYTES + 1);
		assertTrue(rating.isShowing());
		// No clears the notification and ends the prompts.
		click(rating, DialogInterface.BUTTON_NEGATIVE);
		assertNull(notifications.getNotification(MeshClientApplication.RATING_NOTIFICATION));
		assertFalse(statsADayLater(MeshClientApplication.RATING_BYTES + 2).isShowing());
	}

	@Test
	public void notificationClickOpensStoreForGood() throws Exception {
		AlertDialog rating = statsADayLater(MeshClientApplication.RATING_BYTES);
		Notification n = notifications.getNotification(MeshClientApplication.RATING_NOTIFICATION);
		// Sends the notification's saved broadcast intent as if it were tapped; this opens the
		// store and closes the dialog.
		app.getBaseContext().sendBroadcast(shadowOf(n.contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STORE, shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(rating.isShowing());
		assertFalse(statsADayLater(MeshClientApplication.RATING_BYTES + 1).isShowing());
	}
}
