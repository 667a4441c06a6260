// Stand-in for Sceneform's ArSceneView (com.google.ar.sceneform, a renderer no registry serves):
// the surface the AR scene is drawn on. Nothing is rendered and no ARCore session is run here,
// so the screen works without one: there is no session and no camera frame.
package com.google.ar.sceneform;

import android.content.Context;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends SurfaceView {
    private final Scene scene = new Scene();

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public Session getSession() {
        return null;
    }

    public Frame getArFrame() {
        return null;
    }
}
