/*
 * Runs a force-directed layout of the peer graph on a background thread and draws each result onto
 * the view's surface. Each pass takes any queued peer list from Graph. It then moves every node
 * along the unit direction of its summed attraction, repulsion, gravity and jitter, by a step
 * proportional to its temperature, and cools it. At most once every FRAME_DELAY ms it asks
 * GraphDrawer to paint. The loop ends when interrupted, or when summed temperature is at most
 * 0.0001 and the drawer reports no animation left. The holder is swapped only under the object's
 * lock, which drawing also holds.
 */
package com.elrora.android.MeshClient.graph;

import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.elrora.android.MeshClient.ErrorReporter;

import java.util.Random;

import javax.vecmath.Vector2d;

import org.json.JSONException;

public class ForceGraph {
    public static final String TAG = "ForceGraph";

	public static final double GRAVITATIONAL_CONST = 0.01;
	public static final double REPULSION_CONST = 35000.0;
	public static final double ATTRACTION_CONST = 2.0;
	public static final double _IDEAL_LENGTH = 300.0;
	/**
	 * Set only by setDisplayMetrics; with a scaledDensity of 2.0 it becomes 600.
	 */
	public static double IDEAL_LENGTH; // _IDEAL_LENGTH scaled by display density
	public static final double DRAIN_CONST = 0.99;
	public static final double STEP_CONST = 2.0;
	public static final double OSCILLATION_CONST =  1.0;
	public static final double ROTATION_CONST = 1.0;
	public static final double SKEW_CONST = 10.0;
	public static final double MAX_TEMPERATURE = 5.0;
	public static final double RANDOM_CONST = 2.0;

	public static final double DEGREES_45 = 0.785398163;
	public static final double DEGREES_135 = 2.35619449;
	public static final double DEGREES_225 = 3.926990817;
	public static final double DEGREES_315 = 5.497787144;
	
	/**
	 * Sum of node temperatures over the current pass; it is reset at the start of each pass and
	 * read by the loop condition.
	 */
	double netTemperature;

	Vector2d impulse;
	
    volatile SurfaceHolder mSurfaceHolder;

	Thread	forceThread;
	
	public Graph graph = null;
	View view = null;
	public GraphDrawer graphDrawer = null;
	static Random random = new Random();
	long mLastFrameTime = 0;
	
	public ForceGraph(View v)
	{
	    view = v;
		graph = new Graph();
	}
	
    public void setDisplayMetrics(DisplayMetrics displayMetrics)
    {
        IDEAL_LENGTH = _IDEAL_LENGTH * displayMetrics.scaledDensity;
    }

   public void runForceGraph()
	{
	    // Without a surface there is nothing to draw on, so no thread starts; surfaceCreated calls
	    // this again.
	    if (mSurfaceHolder != null)
	    {
	        // At most one layout thread runs at a time. Callers from the UI thread, or from inside
	        // the loop through addHeat, find it alive and do nothing.
	        if ((forceThread == null) || (!forceThread.isAlive()))
	        {
                forceThread = new Thread(
                        new Runnable() {
                            public void run() {
                                resolveForceGraph();
                            }
                        }
                );
                forceThread.start();
	        }
	    }
	}

	public void stopForceGraph() {
	    if (forceThread != null)
	        forceThread.interrupt();
	}
	
	public void setSurfaceHolder(SurfaceHolder s) {
	    // Taking the lock waits for any draw in progress, so once surfaceDestroyed returns the
	    // loop can no longer lock the old surface's canvas.
	    synchronized (this) {
	        mSurfaceHolder = s;
	    }
	}
	
	public void clearSurfaceHolder(SurfaceHolder s) {
	    // A mismatched holder is only logged; the thread is still stopped and the holder cleared.
	    if (s != mSurfaceHolder)
	        Log.e(TAG, "clearSurfaceHolder doesn't match " + s + " != " + mSurfaceHolder);
	    stopForceGraph();
	    setSurfaceHolder(null);
	}
	
	public void resolveForceGraph()
	{
		boolean  running = true, updated = false;

		// running starts true, so the first pass always runs; afterwards it changes only when a
		// frame is drawn and keeps its last value between frames. Example: a single node heated to
		// 2.5 cools by 0.99 per pass and needs about 1008 passes to drop below 0.0001.
		while(!Thread.interrupted() && (netTemperature > 0.0001 || running)) {
			netTemperature = 0.0;

			// see if there is a new peer graph
			try {
			    updated = graph.updatePeerList();
	         } catch(JSONException e) {
	             ErrorReporter.r(TAG, "updatePeerList", e);
	         }
			
			// A changed graph gives every node 2.5 more temperature, so the layout reshuffles.
			if (updated)
			    addHeat(2.5);

			for (Node u : graph.nodes.values())
			{
				// compute next v
				impulse = getImpulse(u);
				
				// The impulse is a unit vector, so a node at the maximum temperature of 5 gets a
				// displacement of length 10 and a cold node hardly moves.
				u.displace( STEP_CONST * u.temperature * impulse.x,
						    STEP_CONST * u.temperature * impulse.y );
				
				u.previousImpulse = impulse;
				
				// Cooling is paused while a node is being dragged, so the graph keeps reacting
				// until the node is released.
				if (graphDrawer.selectedNode == null)
				    u.temperature *= DRAIN_CONST;
				
				netTemperature += u.temperature;
				
			}
	    	
            long t = System.currentTimeMillis();

            // Layout passes run without pause, but a frame is drawn only when more than
            // FRAME_DELAY ms have passed since the last one.
            if ((t - mLastFrameTime) > GraphDrawer.FRAME_DELAY) {
                Canvas c = null;
                
                synchronized (this) {

                    try {
                        if (mSurfaceHolder != null) {
                            // Draw the graph.
                            c = mSurfaceHolder.lockCanvas();
                            // lockCanvas can return null; drawGraph then reports running, so the
                            // loop tries again.
                            running = graphDrawer.drawGraph(c);
                        }
                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null) {
                            try {
                                mSurfaceHolder.unlockCanvasAndPost(c);
                            } catch (Exception e) {
                                ErrorReporter.r(TAG, "unlockCanvasAndPost", e);
                            }
                        }
                        
                        mLastFrameTime = t;
                    }
			    }
			}
        }
	}
	

	Vector2d getImpulse(Node u)
	{
		Vector2d impulse = new Vector2d();
		
		// Attraction is subtracted along each connection stored on this node, so only the edges
		// this node owns pull on it.
		for (String to_mac : u.connections.keySet()) {
				Node v = graph.nodes.get(to_mac);
			impulse.sub( getAttractiveForce( u, v) );
		}
		
		for (Node v : graph.nodes.values())
		{
			if (v != u)
				impulse.add( getRepulsiveForce( u, v));
		}

		impulse.add( getRandomForce());
		impulse.add( getGravitationalForce( u));
		
		// Only the direction is kept. A zero vector is left as it is, because normalising it would
		// give NaN.
		if (impulse.length() > 0.0)
			impulse.normalize();
		return impulse;
	}
	
	Vector2d getAttractiveForce( Node u, Node v)
	{
		double distance = u.getDistance( v);
		
		// Coincident nodes are treated as one unit apart to avoid dividing by zero.
		if (distance == 0)
			distance = 1;

		Vector2d force = u.getCenterDifference( v);
		force.scale(1.0 / distance);
		force.scale(ATTRACTION_CONST);
		// The log factor is zero at IDEAL_LENGTH and changes sign on either side, so linked nodes
		// settle near that distance. At twice the ideal length the factor is 2·ln 2, about 1.39.
		force.scale(Math.log( distance / IDEAL_LENGTH));

		return force;
	}
	
	Vector2d getRepulsiveForce( Node u, Node v)
	{
		double distance = u.getDistance( v);
		
		if (distance == 0)
			distance = 1;

		Vector2d force = u.getCenterDifference( v);
		force.scale(1.0 / distance);
		// Inverse-square falloff: at distance 100 the factor is 35000 / 10000 = 3.5, at 1000 only
		// 0.035.
		force.scale(REPULSION_CONST / (distance * distance));

		return force;
	}
	
	Vector2d getGravitationalForce( Node u)
	{
		// Better-connected nodes pull harder toward the centre: degree 3 gives mass 2 and a factor
		// of 0.02.
		double nodeMass = 1.0 + u.getDegree() / 3.0;
		Vector2d force = graph.getCenterDifference( u);
		force.scale(GRAVITATIONAL_CONST * nodeMass);

		return force;
	}
	
	Vector2d getRandomForce()
	{
	    // Each component is uniform in [-2, 2), adding a small jitter to every impulse.
	    return new Vector2d(random.nextDouble() * 2.0 * RANDOM_CONST - RANDOM_CONST,
                            random.nextDouble() * 2.0 * RANDOM_CONST - RANDOM_CONST);
	}

	void addHeat(double amount)
	{
		// clampHeat bounds each node's temperature after the addition; the runForceGraph call
		// below restarts a loop that had stopped.
		for (Node v : graph.nodes.values())
		{
			v.temperature += amount;
			v.clampHeat();
		}
		runForceGraph();
	}

	void setHeat(Node u, double heat)
	{
			u.temperature = heat;
			// Adding to netTemperature can keep the loop condition true until the new heat takes
			// effect.
			netTemperature += heat;
			runForceGraph();
	}
	
    public void setMaxSize(int w, int h) 
    {
        Log.d(TAG, "Size: " + w + "," + h);
        // These bounds are static and shared by every node and by Graph.getCenterDifference.
        Node.xMax = w;
        Node.yMax = h;
        
        for (Node v : graph.nodes.values())
        {
        	v.clampPosition();
        }
        graph.nodes.get("Internet").setPosition(50000, 0);
        // Reheats so the layout adapts to the new size.
        addHeat(2.5);
    }
}
