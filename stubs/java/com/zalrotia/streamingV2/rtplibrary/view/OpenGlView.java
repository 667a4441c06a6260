// Stand-in for the streaming engine's camera preview view (com.zalrotia.streamingV2, not obtainable): a plain SurfaceView.
package com.zalrotia.streamingV2.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {
    private boolean forceRender;

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceRender(boolean forceRender) {
        this.forceRender = forceRender;
    }
}
