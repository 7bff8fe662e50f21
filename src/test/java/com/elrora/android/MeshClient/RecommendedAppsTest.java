/*
 * Checks the recommended-apps list. setUp waits for app startup (its Wi-Fi Direct listener),
 * installs WiFi Opener so one row reads Installed, and builds the activity. The tests read rows
 * straight from the list's adapter and tap rows through the list view's shadow. They check the
 * store link each tap starts, the toast shown when nothing can open it, and the up button's return
 * to the main screen.
 */
package com.elrora.android.MeshClient;

import static com.elrora.android.MeshClient.TestMeshClientApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
	private MeshClientApplication app;
	private RecommendedApps apps;

	@Before
	public void setUp() throws Exception {
		app = (MeshClientApplication) RuntimeEnvironment.getApplication();
		waitFor(() -> app.mWifiP2pListener != null);
		PackageInfo installed = new PackageInfo();
		// Only this package is installed, so every other row's state falls back to its uninstalled
		// text.
		installed.packageName = "com.elrora.wifiopener";
		shadowOf(app.getPackageManager()).installPackage(installed);
		apps = Robolectric.buildActivity(RecommendedApps.class).setup().get();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsFiveAppsAndOpensTheTappedOne() {
		ListView list = apps.getListView();
		assertEquals(5, list.getAdapter().getCount());
		// Row 1 is WiFi Opener, installed in setUp, so its state reads Installed; row 4 is not
		// installed and reads Free.
		View opener = list.getAdapter().getView(1, null, list);
		assertEquals("WiFi Opener", text(opener, R.id.app_name));
		assertTrue(text(opener, R.id.app_desc).startsWith("WiFi Opener allows you"));
		assertEquals("Installed", text(opener, R.id.app_state));
		assertEquals(R.drawable.wifiopener_icon,
				shadowOf(((ImageView) opener.findViewById(R.id.app_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Free", text(list.getAdapter().getView(4, null, list), R.id.app_state));

		shadowOf(list).performItemClick(0);
		// Row 0's link carries a referrer whose = and & are percent-encoded as %3D and %26, so
		// they stay inside the single referrer parameter.
		assertEquals("market://details?id=com.textmeinc.textme&referrer=utm_source%3Dopengarden%26utm_medium%3Dapp",
				shadowOf(apps).getNextStartedActivity().getDataString());
	}

	@Test
	public void noAppToOpenTheLinkShowsToast() {
		// Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, as
		// on a device with no store app, so the tap ends in the toast.
		shadowOf(app).checkActivities(true);
		shadowOf(apps.getListView()).performItemClick(2);
		assertEquals("No market app found", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	@Test
	public void upReturnsToMainScreen() {
		// Up starts the main screen and finishes this activity.
		shadowOf(apps).clickMenuItem(android.R.id.home);
		assertEquals(MeshClient.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		assertTrue(apps.isFinishing());
	}
}
