/*
 * Draws RINGS white outlines that grow from the centre to the shorter half-side of the view and
 * dim as they grow, spaced evenly over PERIOD_MS and redrawn every animation frame. Setting
 * fadeOut from any thread fades the whole drawing over FADE_MS, after which redraws stop.
 */
package com.elrora.android.MeshClient.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash animation: rings spread from the centre, as a mesh reaching out. Once fadeOut is set
 * the view fades away over FADE_MS and stops drawing.
 */
public class SplashScreen extends View {
    static final int RINGS = 3;
    static final long PERIOD_MS = 1500;
    static final long FADE_MS = 1000;

    public volatile boolean fadeOut = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long mStart = SystemClock.uptimeMillis();
    /**
     * 0 means the fade has not started; the first draw after fadeOut stores its time here.
     */
    private long mFadeStart = 0;

    public SplashScreen(Context context) {
        this(context, null);
    }

    public SplashScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        int alpha = 255;
        if (fadeOut) {
            if (mFadeStart == 0) {
                mFadeStart = now;
            }
            // Alpha falls linearly from 255 to 0: 500 ms in, 255 * 0.5 truncates to 127, and min
            // caps the fraction at 1 so alpha never goes negative.
            alpha = (int) (255 * (1 - Math.min(1f, (now - mFadeStart) / (float) FADE_MS)));
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        for (int i = 0; i < RINGS; i++) {
            // Ring i is offset by i*PERIOD_MS/RINGS, which is 500 ms here, so 200 ms after start
            // the phases are 0.13, 0.47 and 0.8. Phase scales both radius and fade, so each ring
            // widens while dimming and then restarts small.
            float phase = ((now - mStart + i * PERIOD_MS / RINGS) % PERIOD_MS) / (float) PERIOD_MS;
            mPaint.setAlpha((int) (alpha * (1 - phase)));
            canvas.drawCircle(cx, cy, max * phase, mPaint);
        }
        if (alpha > 0) {
            // Once the fade reaches 0 no further frame is requested, which ends the animation
            // loop.
            postInvalidateOnAnimation();
        }
    }
}
