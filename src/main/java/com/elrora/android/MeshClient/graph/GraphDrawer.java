/*
 * Paints the graph and turns touches into node drags. drawGraph runs on the layout thread with a
 * locked canvas. It eases each node's drawn position toward its layout position, draws connections
 * and then node bitmaps with centred labels. It reports whether easing is still under way, so
 * ForceGraph keeps looping. inputEvent picks the nearest node on touch down, moves it while
 * dragged and heats the graph. A demo runnable on a Handler adds scripted subtrees to Graph at
 * random intervals.
 */
package com.elrora.android.MeshClient.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elrora.android.MeshClient.Bluetooth;
import com.elrora.android.MeshClient.R;

import java.util.Map;

public class GraphDrawer {
    public static final String TAG = "GraphDrawer";
    public static final float NODE_LABEL_SIZE = 15.6f;
    public static final int NODE_LABEL_PADDING = 3;
    /**
     * Milliseconds between frames; ForceGraph draws only after more than this has passed.
     */
    public static final int FRAME_DELAY = 15;
    
    View view;
	ForceGraph forceGraph;
	Context context;
	Paint ipLinePaint;
	Paint btLinePaint;
	Paint textPaint;

	Bitmap userNodePic;
	Bitmap otherNodePic;
	Bitmap cloudPic;

	/**
	 * Node under the finger; while it is non-null, ForceGraph pauses cooling.
	 */
	Node selectedNode;
	
	public GraphDrawer(Context aContext, View aView, ForceGraph aForceGraph)
	{
		view = aView;
		context = aContext;
		forceGraph = aForceGraph;

		userNodePic = BitmapFactory.decodeResource(context.getResources(), R.drawable.usernode);
		otherNodePic = BitmapFactory.decodeResource(context.getResources(), R.drawable.othernode);
		cloudPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.cloud);

		// Node width and height are half-extents: half the bitmap size, doubled again when
		// centring labels.
		Node.defaultWidth = otherNodePic.getWidth() / 2;
        Node.defaultHeight = otherNodePic.getHeight() / 2;

		ipLinePaint = new Paint();
		// Both paints share a colour and differ only in stroke: 4 for flows above zero and 1.5
		// otherwise.
		ipLinePaint.setColor(Color.parseColor("#99CC00"));
		ipLinePaint.setAntiAlias(true);
		ipLinePaint.setStrokeWidth(4f);
		
		btLinePaint = new Paint();
		btLinePaint.setColor(Color.parseColor("#99CC00"));
		btLinePaint.setAntiAlias(true);
		btLinePaint.setStrokeWidth(1.5f);
		
		textPaint = new Paint();
		textPaint.setColor(0xffffffff);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12.0f);
		
	}
	
	Bitmap getPicByID(int id) {
	    Bitmap picBitmap;
        switch (id) {
        case R.drawable.cloud:
            picBitmap = cloudPic;
            break;
        case R.drawable.othernode:
            picBitmap = otherNodePic;
            break;
        case R.drawable.usernode:
            picBitmap = userNodePic;
            break;
        // Unknown IDs fall back to the generic node bitmap.
        default:
            picBitmap = otherNodePic;
        }
        return picBitmap;
	}
	
	public void setDisplayMetrics(DisplayMetrics displayMetrics)
	{
	       // Label size scales with text density: 15.6 at a scaledDensity of 2.0 gives 31.2.
	       textPaint.setTextSize(NODE_LABEL_SIZE * displayMetrics.scaledDensity);
	        
	       for (Node v : forceGraph.graph.nodes.values())
	       {
	           v.width = getPicByID(v.imageID).getScaledWidth(displayMetrics) / 2;
	           v.height = getPicByID(v.imageID).getScaledHeight(displayMetrics) / 2;
	       }
	       
	       // The new defaults apply to peers added later; existing nodes were resized above.
	       Node.defaultWidth = otherNodePic.getScaledWidth(displayMetrics) / 2;
	       Node.defaultHeight = otherNodePic.getScaledHeight(displayMetrics) / 2;
	}

	public boolean drawGraph(Canvas c) {
	    boolean running = false;
	    
	    // A null canvas counts as still running, so the loop retries the draw.
	    if (c == null) {
	        running = true;
	    } else {
	        // CLEAR mode wipes the canvas to fully transparent, matching the transparent on-top
	        // surface.
	        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        
            for (Node v : forceGraph.graph.nodes.values())
            {
                // The drawn position closes 20% of the gap each frame. From 0 toward 100 it goes
                // 20, 36, 48.8, and the gap takes 24 frames to fall under 0.5 px.
                v.dx = (0.8 * v.dx) + (0.2 * v.x);
                v.dy = (0.8 * v.dy) + (0.2 * v.y);
                
                // Any node more than half a pixel from its target keeps the animation running.
                if (!running && ((Math.abs(v.dx - v.x) > 0.5) || (Math.abs(v.dy - v.y) > 0.5)))
                    running = true;
            }
	        
	        if (forceGraph.graph.debugOn()) 
	            Log.d("Graph", "last_peer_list: " + forceGraph.graph.mLastQueuedPeerList);
	        
	        if (forceGraph.graph.debugOn()) 
                Log.d("Graph", "drawGraph");

            // Lines are drawn in a first pass so the bitmaps painted afterwards cover their ends.
            for (Node v : forceGraph.graph.nodes.values())
            {
                if (forceGraph.graph.debugOn()) 
                    Log.d("Graph", "drawGraph node:" + v + " " + v.mac);

                for(Map.Entry<String, Integer> conn : v.connections.entrySet()) {
                    Node v2 = forceGraph.graph.nodes.get(conn.getKey());

                    if (forceGraph.graph.debugOn()) 
                        Log.d("Graph", "drawGraph node con:" + v2 + " " + v2.mac + " " + conn.getValue());

                    Paint linePaint = conn.getValue() > 0 ? ipLinePaint : btLinePaint;

                    c.drawLine((float)v.dx, (float)v.dy, (float)v2.dx, (float)v2.dy, linePaint);

                }
            }

            Rect bounds = new Rect();
            for (Node v : forceGraph.graph.nodes.values())
            {
                c.drawBitmap(getPicByID(v.imageID), (float) v.getCornerX(), (float) v.getCornerY(), null);
                textPaint.getTextBounds(v.name, 0, v.name.length(), bounds);
                // Centres the label under the bitmap: with a half-width of 32 and a 40 px label,
                // hOff is (64 - 40) / 2 = 12.
                float hOff = ((float)(v.width * 2.0) - (float)bounds.width()) / 2.0f;
                // Places the baseline one label height plus 3 px of padding below the bitmap's
                // bottom corner.
                float vOff = (float)bounds.height() + NODE_LABEL_PADDING;
                c.drawText(v.name, (float)v.getBottomCornerX() + hOff, (float)v.getBottomCornerY() + vOff, textPaint);
            }
	    }
	    return running;
	}

    public boolean inputEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            selectedNode = forceGraph.graph.getNearestNode(event.getX(), event.getY());
            // Tapping the Internet node turns debug logging on for 60 s and logs the last list.
            if (selectedNode != null && selectedNode.mac == "Internet") {
                Log.d("Graph", "Logging on");
                forceGraph.graph.debugSince = System.currentTimeMillis();
                Log.d(TAG, forceGraph.graph.mLastQueuedPeerList);
            }
            // Only nodes with immobile at or below 0 can be dragged, so the Internet node never
            // qualifies. The held node is marked with 2.
            if (selectedNode != null && selectedNode.immobile <= 0) {
                selectedNode.immobile = 2;
            } else 
                selectedNode = null;
            
            break;
        case MotionEvent.ACTION_MOVE:
            if (selectedNode != null) {
                selectedNode.setPosition(event.getX(), event.getY());
                // A small heat keeps the thread alive and lets neighbours follow the dragged node.
                forceGraph.addHeat(0.1);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (selectedNode != null) {
                // On release the node gets the full temperature of 5 so it settles back into the
                // layout, and its immobile flag is reset.
                forceGraph.setHeat(selectedNode, ForceGraph.MAX_TEMPERATURE);
                selectedNode.immobile = 0;
                selectedNode = null;
            }
            break;
        }
        return true;
    }
    
    /**
     * Counts demo steps; steps past 4 add nothing but keep the runnable rescheduling.
     */
    int demoState = 0;
    
    /**
     * Bound to the looper of the thread that constructs the drawer.
     */
    Handler mHandler = new Handler();
    private Runnable mDemoRunnable = new Runnable() {
        @Override
        public void run() {
            GraphDrawer t = GraphDrawer.this;
            Graph g = t.forceGraph.graph;
            // Each step records an op rather than editing nodes. Graph replays all ops on every
            // update, so later lists from the mesh keep the demo subtrees.
            switch (demoState) {
            case 0: {
                String mac = Bluetooth.getAddress();
                String name = Bluetooth.getName();
                // The user's own address is nested under the added node, so the user node is
                // linked beneath it.
                g.addOp("Internet", "{ \"mac\": \"02:00:00:00:00:01\", \"name\": \"Demo Phone\", \"hops\": 0, \"type\": 0, \"peers\": [ { \"mac\": \"" + mac + "\", \"name\": \"" + name + "\", \"hops\": 0, \"type\": 0 } ] }");
                break;
            }
            case 1: 
                g.addOp("Internet", "{ \"mac\": \"02:00:00:00:00:01\", \"name\": \"Demo Phone\", \"hops\": 0, \"type\": 0, \"peers\": [ { \"mac\": \"02:00:00:00:00:02\", \"name\": \"Nexus 7\", \"hops\": 0, \"type\": 0 } ] }");
                break;
            case 2: 
                g.addOp("02:00:00:00:00:01", "{ \"mac\": \"02:00:00:00:00:03\", \"name\": \"Galaxy Nexus\", \"hops\": 1, \"type\": 0 }");
                break;
            case 3: 
                g.addOp("02:00:00:00:00:02", "{ \"mac\": \"FF:EE:DD:CC:BB:AA\", \"name\": \"Nexus S\", \"hops\": 2, \"type\": 0 }");
                break;
            case 4: 
                g.addOp("FF:EE:DD:CC:BB:AA", "{ \"mac\": \"11:22:33:44:55:66\", \"name\": \"MacBook Air\", \"hops\": 2, \"type\": 0 }");
                break;
            }
            demoState++;

            // Removing pending posts first keeps a single scheduled run; the next one comes 1000
            // to 4999 ms later.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, ForceGraph.random.nextInt(4000) + 1000);

            // Restarts the layout thread if it had cooled down, so the requeued list is consumed.
            t.forceGraph.runForceGraph();
        }
    };

}
