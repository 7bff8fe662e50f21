/*
 * Holds the mesh as a map from MAC string to Node, always including the Internet node and the
 * user's own node, and rebuilds it from peer-list JSON. Any thread can queue a list with
 * queuePeerList. The layout thread calls updatePeerList each pass: it takes the newest queued list
 * and reuses Node objects by MAC, so positions and temperatures carry over. It then rebuilds every
 * connection from the nested peers, replays the demo subtrees and swaps in the new map. Its return
 * value tells the layout loop whether to reheat.
 */
package com.elrora.android.MeshClient.graph;

import android.util.Log;
import android.util.Pair;

import com.elrora.android.MeshClient.Bluetooth;
import com.elrora.android.MeshClient.R;

import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Vector2d;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Graph {
    /**
     * Zero keeps debug logging off; GraphDrawer sets it when the Internet node is tapped.
     */
    long debugSince = 0;
    volatile String mQueuedPeerList;
    /**
     * Starts as an empty list with hops -1, so addOp has something to requeue before any real list
     * arrives.
     */
    volatile String mLastQueuedPeerList = "{ \"peer_list\": [ ], \"hops\": -1 }";
    
    /**
     * Pairs of parent MAC and JSON subtree, added by addOp and replayed in order on every update.
     */
    ArrayList<Pair<String, String> > demoOps = new ArrayList<Pair<String,String> >();
    
	HashMap<String, Node> nodes = new HashMap<String, Node>();
	Node internetNode;
	Node userNode;
	
	public Graph()
	{
	    internetNode = new Node();
	    internetNode.imageID = R.drawable.cloud;
	    internetNode.name = "Internet";
	    internetNode.mac = "Internet";
	    // A value above zero makes GraphDrawer refuse to select the node, so the Internet node
	    // cannot be dragged.
	    internetNode.immobile = 1;
	    nodes.put(internetNode.mac, internetNode);
	    
        userNode = new Node();
        userNode.imageID = R.drawable.usernode;
        userNode.name = Bluetooth.getName();
        userNode.mac = Bluetooth.getAddress();
        // Uses whatever static bounds Node holds at construction time.
        userNode.setPosition(Node.xMax/2, Node.yMax/2);
        nodes.put(userNode.mac, userNode);
	}
	
	boolean debugOn() {
	    // Debug logging stays on for 60 s after debugSince is set.
	    return ((System.currentTimeMillis() - debugSince) < (60 * 1000));
	}
	
	public Node getNearestNode(double x, double y)
	{
	    // Only nodes strictly closer than 100 px count, measured to their layout positions rather
	    // than their drawn ones. With nodes at 40 and 120 px the first is returned; with none
	    // under 100 px, null is returned.
	    double leastDistance = 100.0;
	    Node nearestNode = null;
	    for (Node v : nodes.values())
	    {
	        double dx = x - v.x;
	        double dy = y - v.y;
	        double d = Math.sqrt(dx*dx + dy*dy);
	        
	        if (d < leastDistance)
	        {
	            nearestNode = v;
	            leastDistance = d;
	        }
	    }
	    return nearestNode;
	}
	
    Vector2d getCenterDifference(Node n)
    {
        return new Vector2d((Node.xMax / 2) - n.x,
                (Node.yMax / 2) - n.y);
    }
	
	public synchronized void queuePeerList(String json_str)
	{
	    // A list not yet consumed is overwritten, so only the newest one is parsed.
	    mQueuedPeerList = json_str;
	}
	
    // if we get a change in hops, we want to redraw ASAP
	boolean addNode(HashMap<String, Node> newNodes, Node parentNode, JSONObject peer) throws JSONException
	{
	    boolean ret = false;	    
        String mac = peer.getString("mac");
        int hops = peer.getInt("hops");
        
        // The lookup is in the previous map, so a known peer keeps its Node with its position and
        // temperature.
        Node newNode = nodes.get(mac);
        if (newNode != null) {
            if (newNode.hops != hops) {
                ret = true;
            }
        } else {
            newNode = new Node();
            newNode.width = Node.defaultWidth;
            newNode.height = Node.defaultHeight;
            
            newNode.setNewPosition();
            newNode.mac = mac;
            // New peers start at half the maximum temperature, 2.5, so they move into place.
            newNode.temperature = 0.5 * ForceGraph.MAX_TEMPERATURE;
            ret = true;
        }
        newNode.name = peer.getString("name");
        // An empty name falls back to a Bluetooth lookup by MAC.
        if (newNode.name.length() == 0)
            newNode.name = Bluetooth.getDeviceNameByMac(newNode.mac);
        newNode.hops = hops;
        newNodes.put(newNode.mac, newNode);
        // The parent-to-child link carries the peer's type as its data flow.
        connectNodes(parentNode, newNode.mac, peer.getInt("type"));

        // A peer zero hops away also gets a link to the Internet node with flow 1.
        if (newNode.hops == 0)
        {
            connectNodes(newNode, internetNode.mac, 1);
        }

        if (peer.has("peers"))
        {
            JSONArray peers = peer.getJSONArray("peers");
            for (int j = 0; j < peers.length(); j++) {
                // Recurses into nested peers; any changed descendant makes the whole call report a
                // change.
                boolean aret = addNode(newNodes, newNode, peers.getJSONObject(j));
                if (aret)
                    ret = aret;
            }
        }

        return ret;
	}
	
	public boolean updatePeerList() throws JSONException
    {
        boolean ret = false;
        String queued;
        // Taking and clearing the queue under the same lock as queuePeerList means a list is
        // either consumed or left for the next pass.
        synchronized (this) {
            queued = mQueuedPeerList;
            mQueuedPeerList = null;
        }

        if (queued != null)
        {
            if (debugOn()) 
                Log.d("Graph", "peer_list: " + queued);

            // Taken off the queue before parsing, so a list queued meanwhile waits for the next
            // pass, and a JSONException drops the bad list and leaves the last list unchanged.
            JSONObject jsonObject = new JSONObject(queued);
            mLastQueuedPeerList = queued;
            
            HashMap<String, Node> newNodes = new HashMap<String, Node>();
            
	        // Connections of all current nodes are cleared because every edge is rebuilt from the
	        // new list; reused nodes would otherwise keep stale links.
	        for (Node v : nodes.values())
	        {
	        	v.connections.clear();
	        }

	        int hops = jsonObject.getInt("hops");
	        if (userNode.hops != hops) {
	            userNode.hops = hops;
                ret = true;
            }
            userNode.name = Bluetooth.getName();
            userNode.mac = Bluetooth.getAddress();
            newNodes.put(userNode.mac, userNode);
            
            newNodes.put(internetNode.mac, internetNode);

            if (userNode.hops == 0)
            {
                connectNodes(userNode, internetNode.mac, 1);
            }

            JSONArray peerList = jsonObject.getJSONArray("peer_list");
            
            for (int i = 0; i < peerList.length(); i++) {
                boolean aret = addNode(newNodes, userNode, peerList.getJSONObject(i));
                if (aret)
                    ret = aret;
            }
            
            // Demo subtrees are replayed on every update; otherwise each new list would drop them.
            // Each parent is looked up by mac in the new map, which holds this list and the
            // earlier ops.
            for(Pair<String, String> nodePair : demoOps) {
                boolean aret = addNode(newNodes, newNodes.get(nodePair.first), new JSONObject(nodePair.second));
                if (aret)
                    ret = aret;
            }
                
            // A size difference also catches peers that disappeared, which addNode cannot report.
            if (newNodes.size() != nodes.size())
                ret = true;

            // Nodes missing from the new list are dropped here.
            nodes = newNodes;

        }
        
        return ret;
    }
	
	void addOp(String mac, String json) {
	    Pair<String, String> pair = new Pair<String, String>(mac, json);
	    demoOps.add(pair);
	    // If no list is waiting, the last parsed list is requeued so the new op shows up on the
	    // next layout pass.
	    if (mQueuedPeerList == null)
	        queuePeerList(mLastQueuedPeerList);
	}
	
	void connectNodes(Node u, String to_mac, int data_flow)
	{
        // An existing link is overwritten only by a positive flow: 0 then 1 gives 1, but 1 then 0
        // stays 1, so the thicker line wins.
        if (!u.connections.containsKey(to_mac) || (data_flow > 0))
            u.connections.put(to_mac, data_flow);
	}
}
