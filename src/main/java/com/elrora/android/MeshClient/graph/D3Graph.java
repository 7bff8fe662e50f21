/*
 * Draws a force-directed graph of the mesh: the user's node, a fixed Internet node and the peers
 * from a JSON peer list, laid out by a d3 Force simulation and painted into an offscreen bitmap.
 * updatePeerList rebuilds the node map and links, with addNode recursing into nested "peers" and
 * connectNodes keying each link by its two nodes. The force restarts when the node count or link
 * set changes. Each force tick pushes overlapping nodes apart through a quad tree, keeps every
 * icon and label inside the bitmap, and invalidates so onDraw repaints; touch events drag
 * non-fixed nodes.
 */
package com.elrora.android.MeshClient.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elrora.android.MeshClient.Bluetooth;
import com.elrora.android.MeshClient.R;

import d3.geom.QuadTree;
import d3.layout.Force;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class D3Graph extends View {
	// label text drawn next to each node
	public static final float NODE_LABEL_SIZE = 15.6f, NODE_LABEL_PADDING = 3;
	
	String TAG = "D3SurfaceView";
	Handler handler;
	Force force;
	Bitmap bitmap, userNodePic, otherNodePic, cloudPic;
	Canvas canvas;
	Region region;
	Paint btLinePaint, ipLinePaint, textPaint;
	Rect textBounds = new Rect();
	NamedNode userNode, internetNode;
	HashMap<String, NamedNode> knownNodes = new HashMap<String, NamedNode>();
	HashMap<String, Force.Link> connections = new HashMap<String, Force.Link>();
	/**
	 * Static, so every instance shares it; it holds the last JSON given to updatePeerList so
	 * onSizeChanged can rebuild the graph, and an empty string means there is nothing to replay.
	 */
	public static String last_peer_list = ""; 
		
    public D3Graph(Context context) {
        super(context);
        init();
    }

    public D3Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    void init() {
    	handler = new Handler();
    	userNodePic = BitmapFactory.decodeResource(getResources(), R.drawable.usernode);
    	otherNodePic = BitmapFactory.decodeResource(getResources(), R.drawable.othernode);
    	cloudPic = BitmapFactory.decodeResource(getResources(), R.drawable.cloud);
    	
    	ipLinePaint = new Paint();
    	ipLinePaint.setColor(Color.parseColor("#527A00"));
    	ipLinePaint.setAntiAlias(true);
    	ipLinePaint.setStrokeWidth(4f);
    	
    	btLinePaint = new Paint();
    	btLinePaint.setColor(Color.parseColor("#527A00"));
    	btLinePaint.setAntiAlias(true);
    	btLinePaint.setStrokeWidth(1.5f);
    	
    	textPaint = new Paint();
    	textPaint.setColor(Color.WHITE);
    	textPaint.setAntiAlias(true);
    	textPaint.setTextSize(NODE_LABEL_SIZE * getResources().getDisplayMetrics().scaledDensity);
    	
	    userNode = new NamedNode(Bluetooth.getName(), userNodePic);
    	internetNode = new NamedNode("Internet", cloudPic);
    	// A fixed node is skipped by collision displacement and cannot be picked by touch;
    	// onSizeChanged pins it to the top-right corner.
    	internetNode.fixed = 1;
    	
    	force = new Force();
    	force.linkStrength = 0.5;
    	force.friction = 0.8;
    	
    	force.tick = new Runnable() {
			@Override
			public void run() {
				// Clamping below needs the bitmap's size, so a tick that runs before any bitmap
				// exists does nothing.
				if(bitmap == null)
					return;
				
				// Without a quad tree, the following would be O(n^2).
				QuadTree qtree = new QuadTree(force.nodes);
				for (Force.Node n : force.nodes) {
					qtree.visit(collide(n));
				}
				
				// make sure items are always on screen
				for (Force.Node n : force.nodes) {
					NamedNode node = (NamedNode) n;
					RectF r = node.boundingRect();
					// boundingRect is relative to the node's centre, so r.left is negative: with a
					// 40px-wide icon r.left is -20, and x is held at 20 or more so the icon's left
					// edge stays at 0.
					node.x = clamp(node.x, -r.left, bitmap.getWidth() - r.right);
					node.y = clamp(node.y, -r.top, bitmap.getHeight() - r.bottom);
				}
				
				invalidate();
			}
    	};
    	
    	// This keeps posting ticks until the force reports that it is done.
    	force.queue_tick_until_true = new Runnable() {
			@Override
			public void run() {
				// A false result means the simulation is still running, so the same runnable is
				// posted again on this view's handler thread until tick() returns true.
				if (!force.tick())
					handler.post(this);
			}
		};
    	
		// start drawing according to the default bitmap size
    	onSizeChanged(1, 1, 1, 1);
    }
    
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		w = Math.max(w, 1); h = Math.max(h, 1);
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		region = new Region(0, 0, w, h);
		
		// params
		force.charge = -0.01 * Math.max(w, h);
		force.size[0] = w;
		force.size[1] = h;
		
		// re position the Internet node in the top right corner
		internetNode.x = w;
		internetNode.y = 0;
		// Setting the previous position equal to the current one leaves no offset between them, so
		// the pinned node starts with no drift.
		internetNode.px = w;
		internetNode.py = 0;
		
		// repaint everything if we have a cached peer list
		if(last_peer_list.length() > 0)
			try {
				updatePeerList(last_peer_list, true);
			} catch (JSONException e) {
				Log.d(TAG, "updatePeerList", e);
			}
	}
	
	// returns the value limited to [low,high]
	static double clamp(double value, double low, double high) {
		return Math.max(Math.min(value, high), low);
	}
	
	QuadTree.VisitFunc collide(Force.Node n) {
		final NamedNode node = (NamedNode) n;
	    // Search radius for the quad-tree walk: only quadrants overlapping the box of half-size r
	    // around this node are visited.
	    double r = node.bmp.getHeight() + 16,
	        nx1 = node.x - r,
	        nx2 = node.x + r,
	        ny1 = node.y - r,
	        ny2 = node.y + r;
	    
	    return new QuadTree.VisitFunc() {
	      public boolean visit(QuadTree.QuadNode quad, double x1, double y1, double x2, double y2) {
	        if (quad.point != null && quad.point != node) {
	          NamedNode q = (NamedNode) quad.point;
		      double x = node.x - quad.point.x,
		      y = node.y - quad.point.y,
		      l = Math.sqrt(x * x + y * y),
		      r = node.bmp.getHeight() + q.bmp.getHeight();
		      // On overlap both nodes move half the gap apart along the line between them. With
		      // heights 40 and 40, r is 80; at distance 60 on x the factor is (60-80)/60*0.5 =
		      // -1/6, so x becomes -10, this node moves +10, the other moves -10, and they end 80
		      // apart.
		      if (l < r) {
		        l = (l - r) / l * .5;
		        x *= l;
		        y *= l;
		        if(node.fixed == 0) {
		        	node.x -= x;
		        	node.y -= y;
		        }
		        if(q.fixed == 0) {
		        	quad.point.x += x;
		        	quad.point.y += y;
		        }
		      }
	        }
	        // True tells the quad tree not to descend, which happens when the quadrant lies wholly
	        // outside the search box.
	        return (x1 > nx2 || x2 < nx1 || y1 > ny2 || y2 < ny1);
	      }
	    };
	}

	/**
	 * Reuses the node already known under the same "mac" so its position survives updates; a new
	 * node marks the graph for restart. Links the peer to its parent, to the Internet when it has
	 * 0 hops, then recurses into any nested "peers" and returns true if any new node was created.
	 */
	boolean addNode(HashMap<String, NamedNode> nodes, NamedNode parentNode, JSONObject peer) throws JSONException {
		boolean mustReconnect = false;
		String mac = peer.getString("mac");
		NamedNode node = knownNodes.get(mac);
		if(node == null) {
			node = new NamedNode();
			node.bmp = otherNodePic;
			mustReconnect = true;
		}
		
		// update user-friendly name
		node.name = peer.getString("name");
		if(node.name.length() == 0)
			node.name = Bluetooth.getDeviceNameByMac(mac);
		
		// update type
		node.type = Math.max(node.type, peer.getInt("type"));
		nodes.put(mac, node);
		connectNodes(parentNode, node);
		
		// if this node is 0 hops away from the Internet, connect it to the Internet
		int hops = peer.getInt("hops");
		if(hops == 0)
			connectNodes(node, internetNode);
		
		if(peer.has("peers")) {
			JSONArray peers = peer.getJSONArray("peers");
			for(int j=0; j<peers.length(); j++)
				mustReconnect |= addNode(nodes, node, peers.getJSONObject(j));
		}
		
		return mustReconnect;
	}
	
	public void updatePeerList(String json_str) throws JSONException {
		updatePeerList(json_str, false);
	}
	
	public void updatePeerList(String json_str, boolean force_update) throws JSONException {
		// The string is cached before parsing, so onSizeChanged replays it on the next resize.
		last_peer_list = json_str;
		JSONObject jplist = new JSONObject(json_str);
		
		boolean mustReconnect = false;
		HashMap<String, NamedNode> nodes = new HashMap<String, NamedNode>();
		
		// reset node states and connections
		for(NamedNode node : knownNodes.values())
			node.type = -1;
		// Snapshot of the previous link keys, compared after rebuilding to detect a change in
		// topology.
		HashSet<String> oldLinks = new HashSet<String>(connections.keySet());
		connections.clear();
		
		// I am always connected
		userNode.name = Bluetooth.getName();
		userNode.type = 1;
		nodes.put(Bluetooth.getAddress(), userNode);
		
		// add a link between my node and the Internet if
		// I am 0 hops away from it
		internetNode.type = 1;
		nodes.put("Internet", internetNode);
		int hops = jplist.getInt("hops");
		if(hops == 0)
			connectNodes(userNode, internetNode);
		
		// add every other peer we know
		JSONArray peer_list = jplist.getJSONArray("peer_list");
		for(int i=0; i<peer_list.length(); i++)
			mustReconnect |= addNode(nodes, userNode, peer_list.getJSONObject(i));
		
		// clear useless entries
		knownNodes = nodes;

		if(force.nodes.size() != knownNodes.size() || !oldLinks.equals(connections.keySet()))
			mustReconnect = true;
		
		force.nodes = new ArrayList<Force.Node>(knownNodes.values());
		force.links = new ArrayList<Force.Link>(connections.values());
		
		// Without a restart the new node and link lists are swapped in but the simulation is not
		// started again.
		if(mustReconnect || force_update)
			force.start();
	}
	
	void connectNodes(NamedNode a, NamedNode b) {
		String key;
		// Ordering the two hash codes makes (a,b) and (b,a) produce one key, so a repeated
		// connection overwrites rather than duplicates; hash codes 12 and 345 give "12345".
		if(a.hashCode() < b.hashCode())
			key = String.format(Locale.US, "%d%d", a.hashCode(), b.hashCode());
		else
			key = String.format(Locale.US, "%d%d", b.hashCode(), a.hashCode());
		Force.Link l = new Force.Link(a, b);
		// Link length scales with the larger bitmap side: for 800 pixels, links to the Internet
		// are 480 and other links 352.
		if(l.source == internetNode || l.target == internetNode)
			l.linkDistance = 0.6 * Math.max(bitmap.getWidth(), bitmap.getHeight());
		else
			l.linkDistance = 0.44 * Math.max(bitmap.getWidth(), bitmap.getHeight());
		connections.put(key, l);
	}

	@Override
    protected void onDraw(Canvas _canvas) {
        super.onDraw(_canvas);

        Canvas c = canvas;
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        // edges
        for(Force.Link l : force.links) {
        	NamedNode source = (NamedNode) l.source;
        	NamedNode target = (NamedNode) l.target;
        	Paint linePaint = btLinePaint;
        	// Both paints share a colour; a target of type 1 or more gets the 4px stroke, others
        	// the 1.5px stroke.
        	if(target.type > 0) linePaint = ipLinePaint;
        	c.drawLine((float)source.x, (float)source.y, (float)target.x, (float)target.y, linePaint);
        }
        
        for(Force.Node n : force.nodes) {
        	NamedNode node = (NamedNode) n;
        	Bitmap b = node.bmp;
        	// Each icon is centred on its node position, and its label is drawn centred below it.
        	c.drawBitmap(b, (float)(node.x - b.getWidth() / 2.0), (float)(node.y - b.getHeight() / 2.0), null);
        	textPaint.getTextBounds(node.name, 0, node.name.length(), textBounds);
        	double text_x_offset = textBounds.width() / 2.0,
        			text_y_offset = b.getHeight() / 2.0 + NODE_LABEL_PADDING + textBounds.height();
        	c.drawText(node.name, (float)(node.x - text_x_offset), (float)(node.y + text_y_offset), textPaint);
        }
        
        // copy the offscreen bitmap to the view
        _canvas.drawBitmap(bitmap, 0, 0, null);
    }
	
	Force.Node selectedNode = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	selectedNode = force.getNode(event.getX(), event.getY());
	    	// Fixed nodes such as the Internet node are never dragged.
	    	if(selectedNode != null && selectedNode.fixed == 1)
	    		selectedNode = null;
	    	if(selectedNode != null)
	    		force.forceDragstart(selectedNode);
	        break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	if(selectedNode != null)
	    		force.forceDragend(selectedNode);
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	if(selectedNode != null)
	    		force.dragmove(selectedNode, event.getX(), event.getY());
	        break;
	    }
	    // Returning true keeps the view receiving the move and up events of the gesture.
	    return true;
	}
	
	class NamedNode extends Force.Node {
		NamedNode() { };
		NamedNode(String n, Bitmap b) {
			name = n;
			bmp = b;
		}
		String name;
		Bitmap bmp;
		/**
		 * Set to -1 by updatePeerList for nodes not yet seen in the current update.
		 */
		int type; // 0=BT, 1=IP
		/**
		 * Cached by boundingRect() on first call and reused after that.
		 */
		RectF boundingRect = null;
		
		/**
		 * @return the bounding path relative to the node's center
		 */
		Path boundingPath() {
			Path p = new Path();
			RectF a = new RectF();
			Bitmap b = bmp;
			float w = b.getWidth(),
				  h = b.getHeight();
			// The icon's rectangle, extended downward by the label padding.
			a.set(-w/2, -h/2, w/2, h/2 + NODE_LABEL_PADDING);
			p.addRect(a, Path.Direction.CW);
			
			Rect t = new Rect();
			textPaint.getTextBounds(name, 0, name.length(), t);
			a.set(t);
			double text_x_offset = a.width() / 2.0,
	        		text_y_offset = bmp.getHeight() / 2.0 + NODE_LABEL_PADDING;
			// Moves the text rectangle so it is centred horizontally and sits below the icon,
			// matching where onDraw places the label.
			a.offsetTo((float)(a.left - text_x_offset), (float)(a.height() + a.top + text_y_offset));
			p.addRect(a, Path.Direction.CW);
			return p;
		}
		
		RectF boundingRect() {
			if(boundingRect == null) {
				boundingRect = new RectF();
				boundingPath().computeBounds(boundingRect, true);
			}
			return boundingRect;
		}
	}
}
