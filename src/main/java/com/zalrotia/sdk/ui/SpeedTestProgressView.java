package com.zalrotia.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zalrotia.sdk.helpers.speedtest.WowzaConnectTest;

/**
 * Circular progress of a speed test run. It reports onStart when a run starts and onComplete when
 * its time (test plus warm-up) is up or when it is stopped early.
 */
public class SpeedTestProgressView extends View {

    public interface OnTestStatusCallback {
        void onStart();

        void onComplete();
    }

    private static final long DURATION = WowzaConnectTest.TEST_TIME + WowzaConnectTest.WARM_TEST_TIME;
    private static final long FRAME = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnTestStatusCallback callback;
    private long startedAt = -1;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (SystemClock.uptimeMillis() - startedAt >= DURATION) {
                finishRun();
            } else {
                postDelayed(this, FRAME);
            }
        }
    };

    public SpeedTestProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
    }

    public void setOnTestStatusCallback(OnTestStatusCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return startedAt >= 0;
    }

    public void startTestStream() {
        removeCallbacks(frame);
        startedAt = SystemClock.uptimeMillis();
        if (callback != null) callback.onStart();
        postDelayed(frame, FRAME);
    }

    public void stop() {
        if (isRunning()) finishRun();
    }

    private void finishRun() {
        removeCallbacks(frame);
        startedAt = -1;
        invalidate();
        if (callback != null) callback.onComplete();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = trackPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (isRunning()) {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startedAt) / (float) DURATION);
            canvas.drawArc(oval, -90, 360 * fraction, false, progressPaint);
        }
    }
}
