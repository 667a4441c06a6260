// Stand-in for the RTSP streaming engine's preview surface (com.zalrotia.streaming, not obtainable).
package com.zalrotia.streaming.surfacehandler;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
