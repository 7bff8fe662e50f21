/*
 * Full-screen transparent drawing surface for the mesh graph. It builds a ForceGraph and a
 * GraphDrawer, links them both ways, and forwards peer-list JSON, size changes, display metrics
 * and touches to them. The layout thread can only draw after surfaceCreated or surfaceChanged has
 * handed the SurfaceHolder to ForceGraph. surfaceDestroyed stops that thread and takes the holder
 * back.
 */
package com.elrora.android.MeshClient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elrora.android.MeshClient.graph.ForceGraph;
import com.elrora.android.MeshClient.graph.GraphDrawer;

class MeshView  extends SurfaceView implements SurfaceHolder.Callback
{
    public static final String TAG = "MeshView";
    
    ForceGraph forceGraph;
    GraphDrawer graphDrawer;

	public MeshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
		
        forceGraph = new ForceGraph(this);
        graphDrawer = new GraphDrawer(context, this, forceGraph);
        // The drawer needs the ForceGraph when it is constructed, so the back link is set
        // afterwards. The layout loop reads graphDrawer.selectedNode, and that loop cannot start
        // before a surface holder exists.
        forceGraph.graphDrawer = graphDrawer;
	}

	public void updatePeerList(String json_str)
	{
	    forceGraph.graph.queuePeerList(json_str);
	    // Before a surface exists this starts nothing; the first pass after surfaceCreated then
	    // consumes the queued list.
	    forceGraph.runForceGraph();
	}
	
    public void setDisplayMetrics(DisplayMetrics displayMetrics)
    {
        graphDrawer.setDisplayMetrics(displayMetrics);
        forceGraph.setDisplayMetrics(displayMetrics);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        forceGraph.setSurfaceHolder(holder);
        forceGraph.runForceGraph();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        graphDrawer.inputEvent(event);
        
        // Consuming every event keeps MOVE and UP events coming to the drawer after DOWN.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        forceGraph.setMaxSize(w, h);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "surfaceChanged()");
        forceGraph.setSurfaceHolder(holder);
        forceGraph.setMaxSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        forceGraph.clearSurfaceHolder(holder);
    }
}
