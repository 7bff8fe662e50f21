/*
 * Tests how Graph merges the core's peer lists into nodes, and the two views built on it, D3Graph
 * and ForceGraph. A list is queued, then applied by updatePeerList, which returns whether anything
 * changed. The helpers build JSON lists with the list's own hops and peers that each have a mac,
 * hops, type and an empty peers array. Ops added with addOp are replayed on later lists.
 * ForceGraph merges queued lists only on its own thread, which needs a surface.
 */
package com.elrora.android.MeshClient.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	/**
	 * PEER is an ordinary peer, while DEMO and DEMO_CHILD are the nodes added through addOp.
	 */
	private static final String PEER = "AA:BB:CC:DD:EE:03", DEMO = "02:00:00:00:00:01", DEMO_CHILD = "02:00:00:00:00:03";
	private Graph graph;

	@Before
	public void setUp() {
		graph = new Graph();
	}

	private static String list(int hops, String peers) {
		return "{\"hops\": " + hops + ", \"peer_list\": [" + peers + "]}";
	}

	private static String peer(String mac, int hops, int type) {
		return "{\"mac\": \"" + mac + "\", \"name\": \"Tablet\", \"hops\": " + hops + ", \"type\": " + type + ", \"peers\": []}";
	}

	private boolean update(String json) throws JSONException {
		graph.queuePeerList(json);
		return graph.updatePeerList();
	}

	@Test
	public void knownPeerKeepsItsNodeAndAnUnchangedListIsNoChange() throws Exception {
		assertTrue(update(list(-1, peer(PEER, 1, 0))));
		Node node = graph.nodes.get(PEER);
		// The same list again reports no change, and the node object is kept, not rebuilt.
		assertFalse(update(list(-1, peer(PEER, 1, 0))));
		assertSame(node, graph.nodes.get(PEER));
	}

	@Test
	public void changedHopsOrARemovedPeerIsAChange() throws Exception {
		update(list(-1, peer(PEER, 1, 0)));
		// Hops 0 links the peer to Internet with value 1, and an empty list removes the peer.
		assertTrue(update(list(-1, peer(PEER, 0, 0))));
		assertEquals(Integer.valueOf(1), graph.nodes.get(PEER).connections.get("Internet"));
		assertTrue(update(list(-1, "")));
		assertNull(graph.nodes.get(PEER));
	}

	@Test
	public void ipLinkIsNotDowngradedByALaterBluetoothOne() throws Exception {
		// The same mac comes twice, type 1 first and type 0 after; the user's link to PEER keeps
		// value 1. The list's hops 0 also links the user to Internet.
		update(list(0, peer(PEER, 1, 1) + ", " + peer(PEER, 1, 0)));
		assertEquals(Integer.valueOf(1), graph.userNode.connections.get(PEER));
		assertEquals(Integer.valueOf(1), graph.userNode.connections.get("Internet"));
	}

	@Test
	public void demoSubtreeIsReplayedOnLaterLists() throws Exception {
		graph.addOp("Internet", peer(DEMO, 0, 0));
		// its parent comes from the op before it in the same pass
		graph.addOp(DEMO, peer(DEMO_CHILD, 1, 0));
		// The ops alone count as a change, and a later peer list keeps DEMO under Internet and
		// DEMO_CHILD under DEMO.
		assertTrue(graph.updatePeerList());
		update(list(-1, peer(PEER, 1, 0)));
		assertNotNull(graph.nodes.get(DEMO));
		assertTrue(graph.internetNode.connections.containsKey(DEMO));
		assertTrue(graph.nodes.get(DEMO).connections.containsKey(DEMO_CHILD));
	}

	@Test
	public void malformedListIsDroppedAfterOneError() throws Exception {
		// A truncated list throws once and is not kept queued, so the next update has nothing to
		// apply and returns false.
		graph.queuePeerList("{\"hops\": ");
		try {
			graph.updatePeerList();
			fail();
		} catch (JSONException expected) {
		}
		assertFalse(graph.updatePeerList());
	}

	@Test
	public void d3GraphRestartsWhenAPeerMovesToAnotherParent() throws Exception {
		D3Graph view = new D3Graph(RuntimeEnvironment.getApplication());
		String phone = peer(DEMO, 1, 0);
		// First the phone sits inside PEER's peers, then it is a direct peer. Node and link counts
		// match, yet the view posts work, so the main looper is not idle.
		view.updatePeerList(list(-1, peer(PEER, 1, 0).replace("[]", "[" + phone + "]")));
		shadowOf(Looper.getMainLooper()).idle();
		// same nodes and as many links, but the phone now hangs off this device
		view.updatePeerList(list(-1, peer(PEER, 1, 0) + ", " + phone));
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void forceGraphLeavesTheListQueuedWithoutASurface() {
		// With no surface holder set, runForceGraph starts no thread, and the queued list stays
		// unmerged.
		ForceGraph force = new ForceGraph(null);
		force.graph.queuePeerList(list(-1, peer(PEER, 1, 0)));
		force.runForceGraph();
		assertNull(force.forceThread);
		assertNull(force.graph.nodes.get(PEER));
	}

	@Test
	public void forceGraphMergesTheListOnItsThreadUntilCool() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ForceGraph force = new ForceGraph(null);
		// The drawer, the metrics and a holder whose canvas is a 500x500 bitmap are set before
		// runForceGraph starts forceThread. That thread merges the list and ends once
		// netTemperature is at most 0.0001; it is joined for up to 20 s.
		force.graphDrawer = new GraphDrawer(context, null, force);
		force.setDisplayMetrics(context.getResources().getDisplayMetrics());
		final Bitmap surface = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		force.setSurfaceHolder(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(surface);
			}
		});
		force.graph.queuePeerList(list(-1, peer(PEER, 1, 0)));
		force.runForceGraph();
		force.forceThread.join(20000);
		assertFalse(force.forceThread.isAlive());
		assertNotNull(force.graph.nodes.get(PEER));
		assertTrue(force.netTemperature <= 0.0001);
	}
}
