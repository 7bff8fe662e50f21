/*
 * Tests how the app gets VPN consent and starts MeshClientVpnService, driven by the core's peer
 * list. setPrepareResult makes VpnService.prepare return the confirm dialog's intent, so consent
 * counts as not yet given. peerList passes one connected peer at the given hops through
 * Callbacks.peer_list. At hops -1 the app starts MeshClient with a "vpn" extra; at hops 1 it
 * starts nothing, and the activity asks for consent itself once built.
 */
package com.elrora.android.MeshClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
	private static final String CONNECTED_PEER = "{\"mac\": \"00:11:22:33:44:55\", \"name\": \"\", \"hops\": 0, \"type\": 0, \"peers\": []}";
	private final Intent confirm = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
	private MeshClientApplication app;

	@Before
	public void setUp() throws Exception {
		app = TestMeshClientApplication.onboarded();
		ShadowVpnService.setPrepareResult(confirm);
	}

	// The core's peer list: one peer connected, at the given hop count.
	private void peerList(int hops) {
		app.new Callbacks().peer_list("{\"hops\": " + hops + ", \"peer_list\": [" + CONNECTED_PEER + "]}");
		// Idled so that what peer_list posted has run before the test looks at started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void consentOnceThenServiceHandsTunnelToCoreUntilRevoked() throws Exception {
		peerList(-1);
		Intent forVpn = shadowOf(app).getNextStartedActivity();
		// Cleared so later checks see only what starts after this point.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(forVpn.hasExtra("vpn"));
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class, forVpn).setup();
		MeshClient a = c.get();
		IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(confirm.getComponent(), consent.intent.getComponent());
		// Resuming while consent is pending must not ask a second time.
		c.pause().resume();
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		// Cleared so the next started service is the one the consent result starts.
		shadowOf(app).clearStartedServices();
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		Intent start = shadowOf(a).getNextStartedService();
		assertEquals(MeshClientVpnService.class.getName(), start.getComponent().getClassName());
		// The service is built by hand from the intent the activity sent. Once started, its tunnel
		// descriptor is not -1, and after onRevoke it reads -1.
		ServiceController<MeshClientVpnService> vpn = Robolectric.buildService(MeshClientVpnService.class, start).create().startCommand(0, 1);
		assertNotEquals(-1, ShadowVpnBuilder.descriptor(ShadowVpnBuilder.tunnel));
		vpn.get().onRevoke();
		assertEquals(-1, ShadowVpnBuilder.descriptor(ShadowVpnBuilder.tunnel));
	}

	@Test
	public void cancelIsRememberedUntilTheActivityStops() {
		peerList(1);
		assertNull(shadowOf(app).getNextStartedActivity());
		ActivityController<MeshClient> c = Robolectric.buildActivity(MeshClient.class).setup();
		MeshClient a = c.get();
		assertEquals(confirm.getComponent(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
		// A cancel is remembered, so a resume does not ask again, but after a stop and restart the
		// consent dialog is requested once more.
		shadowOf(a).receiveResult(confirm, Activity.RESULT_CANCELED, null);
		c.pause().resume();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		c.pause().stop().restart().start().resume();
		assertEquals(confirm.getComponent(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
	}
}
