/*
 * Follows a Facebook login that starts from the intro on the main screen. After the auth button is
 * clicked and the activity is paused and resumed, the intro is gone and the user's id and friend
 * metrics are stored in the app prefs. tearDown clears the active session after the test.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	@Test
	public void loginHidesIntroAndStoresFriendMetrics() throws Exception {
		MeshClientApplication app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		waitFor(() -> app.mWifiP2pListener != null);
		// Splash and wizard are marked done so the activity opens at the intro. The intro also
		// needs the Facebook package installed, as OnboardingTest shows.
		app.mPrefs.putBoolean("splash_done", true);
		app.mPrefs.putBoolean("wizard_seen", true);
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(facebook);
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class).setup();
		assertTrue(c.get().findViewById(R.id.facebookIntro).isShown());

		c.get().findViewById(R.id.authButton).performClick();
		// Pausing and resuming the activity, then idling the main looper, lets the login result be
		// handled before the checks.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(c.get().findViewById(R.id.facebookIntro));
		assertEquals("1001", app.mPrefs.getString("facebook_id", null));
		// The friend metrics are stored as one comma-separated string, here "3,5".
		assertEquals("3,5", app.mPrefs.getString("facebook_metrics", null));
	}
}
