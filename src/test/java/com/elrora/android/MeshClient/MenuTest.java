/*
 * Checks the main screen's options menu in an onboarded app. The community, careers and FAQ items
 * open their URLs with campaign tags added. The apps item opens RecommendedApps and appears only
 * when the com.android.vending package is installed. About shows a dialog with the app name,
 * links, testers and sources.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The tag query added to each menu page; the item's name goes last as utm_campaign, so the
	 * community item ends in utm_campaign=community.
	 */
	private static final String TAGS = "?utm_source=meshclient_104&utm_medium=android&utm_content=actionmenu&utm_campaign=";
	private MeshClientApplication app;

	@Before
	public void setUp() throws Exception {
		app = TestMeshClientApplication.onboarded();
	}

	/**
	 * Reads the text of the dialog's TextView with this view id.
	 */
	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void itemsOpenTaggedPagesAppsAndAbout() {
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
		ShadowActivity a = shadowOf(Robolectric.buildActivity(MeshClient.class).setup().get());
		assertNotNull(a.getOptionsMenu().findItem(R.id.apps));

		a.clickMenuItem(R.id.community);
		// getNextStartedActivity hands back started intents one at a time in order, so each click
		// is matched with the page it opened.
		assertEquals(MeshClient.COMMUNITY_URL + TAGS + "community", a.getNextStartedActivity().getDataString());
		a.clickMenuItem(R.id.careers);
		assertEquals(MeshClient.CAREERS_URL + TAGS + "careers", a.getNextStartedActivity().getDataString());
		a.clickMenuItem(R.id.faq);
		assertEquals(MeshClient.FAQ_URL + TAGS + "faq", a.getNextStartedActivity().getDataString());
		a.clickMenuItem(R.id.apps);
		assertEquals(RecommendedApps.class.getName(), a.getNextStartedActivity().getComponent().getClassName());

		a.clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Mesh Client v1.0.4", text(about, R.id.about_app_name));
		assertEquals("Website: https://meshapp.example\nForum: http://forum.meshvendor.example/\n\n", text(about, R.id.about_urls));
		assertEquals("Testers:", text(about, R.id.about_testers_header));
		assertEquals("Sources:", text(about, R.id.about_sources_header));
		// Only the first line of the sources list is checked.
		assertEquals("Android Support Library", text(about, R.id.about_sources).split("\n")[0]);
	}

	@Test
	public void noAppsItemWithoutPlayStore() {
		ShadowActivity a = shadowOf(Robolectric.buildActivity(MeshClient.class).setup().get());
		// The about item stays when the store package is absent, so only the apps item depends on
		// it.
		assertNull(a.getOptionsMenu().findItem(R.id.apps));
		assertNotNull(a.getOptionsMenu().findItem(R.id.about));
	}
}
