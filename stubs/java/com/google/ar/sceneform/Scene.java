// Stand-in for Sceneform's Scene (com.google.ar.sceneform, a renderer no registry serves): holds
// the scene camera and the per-frame update listeners. Frames come only from a rendering session,
// which this stand-in does not run.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    private final Camera camera = new Camera();
    private final List<OnUpdateListener> listeners = new ArrayList<>();

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        listeners.add(listener);
    }

}
