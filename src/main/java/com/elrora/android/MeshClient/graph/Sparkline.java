package com.elrora.android.MeshClient.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

/**
 * Step-line chart of [time in seconds, byte count] samples over the last width-in-pixels sampling
 * intervals.
 */
public class Sparkline extends View {
	public static final String TAG = "Sparkline";

    /**
     * The caller's list; samples are appended and trimmed in place.
     */
    LinkedList<long[]> mData;
    
    Path mPath = new Path();
    
    // Transformation Matrix
    Matrix mMatrix = new Matrix();
    
    // Paint
    Paint mLinePaint = new Paint();

    // Scaling
    long mWidth, mHeight;
    long xMin, xMax, yMin, yMax;
    float xScale, yScale;
    
	public long mSamplingInterval;
	public static final float PIXEL_WIDTH = 1; // how many points in data set translate to one pixel
    
    public Sparkline(Context context, AttributeSet attrs) {
    	super(context, attrs);
		mLinePaint.setColor(Color.parseColor("#6f9c3e"));
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStrokeWidth(3.0f);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}
    
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {}
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(TAG, "onSizeChanged() "+w+","+h);
    	mWidth = w;
    	mHeight = h;
    }
    
    public void onDraw(Canvas canvas) {
    	canvas.drawPath(mPath, mLinePaint);
    }

    private void lineTo(long x, long y) {
    	mPath.lineTo(x-xMin, yMax-y);
    }
    
    /**
     * Draws steps: flat at the previous count, then vertical to the new one. y is flipped so
     * larger counts go up. Needs at least one sample.
     */
    private void makePath() {
    	mPath.reset();
    	
    	// Path starts at the bottom left
    	mPath.moveTo(0, yMax-yMin);
    	
		// Build path
		long lasty = first()[1];
		for(long[] p : mData) {
			lineTo(p[0], lasty);
	    	lineTo(p[0], (lasty = p[1]));
		}
		
		mMatrix.setScale(xScale, yScale);
		mPath.transform(mMatrix);
    }
    
    /**
     * One sample per pixel; 300 px and a 5 s interval give a 1500 s window.
     */
    private long maxPoints() {
    	return (int)(mWidth / PIXEL_WIDTH);
    }
    
    private long maxTime() {
    	return maxPoints() * mSamplingInterval;
    }
    
    private float xRange() {
    	// ratio (max-min)/span
    	return (last()[0]-first()[0])/mSamplingInterval;
    }
    
    private long[] first() {
    	return mData.get(0);
    }
    
    private long[] last() {
    	return mData.get(mData.size()-1);
    }

    public void setSamplingInterval(long interval) {
    	mSamplingInterval = interval;
    }
    
    void updateScaleAndPath() {
		computeScale();
		makePath();
		postInvalidate();
    }

    public void setTrafficData(LinkedList<long[]> trafficData) {
    	mData = trafficData;
    	
        // Use current time for the latest point
        long time = System.currentTimeMillis()/1000;
    	long lastBytes = 0;
    	if(!mData.isEmpty()) lastBytes = last()[1];
		
		// Add latest point which duplicates the last byte count
		mData.add(new long[]{time, lastBytes});
		
		// Delete old points
		removeOldPoints();
		
		// Scale and Redraw Path
		updateScaleAndPath();
    }
    
    /**
     * Modify latest data point to current time and redraw path.
     * This will give the appearance of a straight line to
     * right side.
     */
    public void updateTrafficData() {
    	if(mData != null) {
    		// Move the latest point to the current time
    		long time = System.currentTimeMillis()/1000;
    		// Changes the caller's latest sample in place.
    		last()[0] = time;
    	
    		// Delete old points
    		removeOldPoints();
    		
	        // Rescale and redraw
	        updateScaleAndPath();
    	}
    }
    
    /**
     * Drops everything before the first sample younger than the window. If no sample is that
     * young, nothing is removed.
     */
    private void removeOldPoints() {
        long time = System.currentTimeMillis()/1000;
        for(int i = 0; i < mData.size(); ++i) {
    		long stime = time - mData.get(i)[0];
    		if(stime < maxTime()) {
    			// remove all points before current one
    			mData.subList(0, i).clear();
    			break;
    		}
    	}
    }

    private void computeScale() {
    	yMin = first()[1];
    	// Force a range of at least one to avoid dividing by zero
    	yMax = Math.max(last()[1], yMin + 1);
    	xMax = last()[0];
    	// The window always ends at the latest sample, so xScale is 1 / mSamplingInterval pixels
    	// per second.
    	xMin = xMax-maxTime();

		// Scale X-axis to pixels
		xScale =  (float)((double)maxPoints() / (xMax-xMin));
		// Counts 1000 to 3000 in a 200 px view give 0.1 px per byte.
		yScale =  (float)((double)mHeight / (yMax-yMin));
    }
}
