/*
 * Surface view that records whether its drawing surface currently exists, so callers can check
 * isReady before using it. A holder callback registered in the constructor sets the flag when the
 * surface is created and clears it when it is destroyed; size changes are only logged.
 */
package com.zalrotia.sdk.helpers.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.streaming.surfacehandler.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

public class LvgSurface extends SurfaceView {
    /**
     * Atomic so that readers on other threads see the latest value; it starts false until the
     * first surfaceCreated.
     */
    private AtomicBoolean isReady = new AtomicBoolean(false);

    public LvgSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("LvgStreamActivity", "Surface is created");
                isReady.set(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("LvgStreamActivity", "Surface is change");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("LvgStreamActivity", "Surface is destroyed");
                isReady.set(false);
            }
        });
    }

    public boolean isReady() {
        return isReady.get();
    }
}
