/*
 * Keeps the measured points as ARCore anchors and redraws them on each scene update. Each update
 * projects every anchor to screen pixels, sends points and joining lines with their 3D lengths
 * through the callback, hit-tests the screen centre for the aim, and reports surface discovery
 * only when it changes. Button handlers add, remove or clear anchors between updates, and the
 * flags decide whether the aim line is drawn.
 */
package com.zalrotia.ar;

import android.graphics.Color;
import android.opengl.Matrix;
import android.util.Size;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.helpers.Triangle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Measures on the surfaces ARCore finds. Every scene update hit-tests the screen centre (the aim);
 * the focus button drops a point there. The points are projected back onto the screen on every
 * update and joined in order by lines carrying their length in metres; the aim line runs from the
 * last point to the aim.
 */
public class ArInteractor {
    /**
     * Every point is drawn in this colour.
     */
    private static final int POINT_COLOR = Color.WHITE;

    /**
     * Measurements as 3D scene nodes instead of the 2D overlay drawn through the callback.
     */
    boolean is3dEnabled;

    private final ArInteractorCallback callback;
    /**
     * Parallel to guids: index i in both lists is the same point, and every add and remove touches
     * both.
     */
    private final List<Anchor> anchors = new ArrayList<>();
    private final List<String> guids = new ArrayList<>();
    /**
     * Replaced on each update by the first plane hit at the screen centre, or null when there is
     * none.
     */
    private HitResult aimHit;
    /**
     * isPlaneTextureUpdated holds the last surface state reported through the callback. onResume
     * resets it to false, so the next update with a found surface reports again.
     */
    private boolean isAimEnabled = true, canShowInterface = true, isPlaneTextureUpdated;

    public interface ArInteractorCallback {
        Session getSession();
        ArSceneView getArSceneView();
        Scene getScene();
        Camera getCamera();
        TransformationSystem getTransformationSystem();
        Size getScreenSize();
        void setFocusButtonState(boolean enabled);
        void clearAll();
        void updateAimLine(Triangle triangle, float distance);
        void updatePoint(String guid, float[] viewXY, int color);
        void updateLine(String guid, Triangle triangle, float distance);
        void showOrHidePlaneDiscovery(boolean show);
        void setFlagIsPlaneTextureUpdated(boolean value);
    }

    public ArInteractor(ArInteractorCallback callback) {
        this.callback = callback;
    }

    public void onSceneUpdated(FrameTime frameTime) {
        ArSceneView arSceneView = callback.getArSceneView();
        Frame frame = arSceneView == null ? null : arSceneView.getArFrame();
        Size size = callback.getScreenSize();
        // Nothing is drawn without a frame or a screen size.
        if (frame == null || size == null) {
            return;
        }
        com.google.ar.core.Camera camera = frame.getCamera();
        // While the camera is not tracking, only the discovery hint is shown, and points keep
        // their last screen position.
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            callback.showOrHidePlaneDiscovery(true);
            return;
        }
        float[] view = new float[16], projection = new float[16], viewProjection = new float[16];
        camera.getViewMatrix(view, 0);
        // Near and far clip planes, in metres: 0.1 and 100.
        camera.getProjectionMatrix(projection, 0, 0.1f, 100f);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);

        float[] previous = null;
        // Point i and the line ending at point i both get guid i. With 3 anchors this sends 3
        // points and 2 lines.
        for (int i = 0; i < anchors.size(); i++) {
            float[] xy = toScreen(viewProjection, anchors.get(i).getPose(), size);
            callback.updatePoint(guids.get(i), xy, POINT_COLOR);
            if (previous != null) {
                callback.updateLine(guids.get(i), new Triangle(previous[0], previous[1], xy[0], xy[1]),
                        distance(anchors.get(i - 1).getPose(), anchors.get(i).getPose()));
            }
            previous = xy;
        }

        float centerX = size.getWidth() / 2f, centerY = size.getHeight() / 2f;
        aimHit = null;
        // ARCore returns hits nearest first. The first plane hit whose pose lies inside the
        // plane's polygon becomes the aim.
        for (HitResult hit : frame.hitTest(centerX, centerY)) {
            if (hit.getTrackable() instanceof Plane && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
                aimHit = hit;
                break;
            }
        }
        // A surface counts as found once there is an aim or at least one point. The callback hears
        // only of changes, not of every frame.
        boolean surfaceFound = aimHit != null || !anchors.isEmpty();
        if (surfaceFound != isPlaneTextureUpdated) {
            callback.showOrHidePlaneDiscovery(!surfaceFound);
            callback.setFlagIsPlaneTextureUpdated(surfaceFound);
        }

        // No aim, a disabled aim or a hidden interface clears the aim line. With no points yet,
        // the focus button is enabled instead. Otherwise the aim line runs from the last point to
        // the screen centre. This method never disables the focus button.
        if (aimHit == null || !isAimEnabled || !canShowInterface) {
            callback.updateAimLine(null, 0);
        } else if (previous == null) {
            callback.setFocusButtonState(true);
        } else {
            callback.updateAimLine(new Triangle(previous[0], previous[1], centerX, centerY),
                    distance(anchors.get(anchors.size() - 1).getPose(), aimHit.getHitPose()));
        }
    }

    /**
     * Drops a point at the aim.
     */
    public void onFocusButtonClicked() {
        if (aimHit != null) {
            // Without a current aim the click is ignored.
            anchors.add(aimHit.createAnchor());
            guids.add(UUID.randomUUID().toString());
        }
    }

    /**
     * Takes back the last point.
     */
    public void onFocusLongClick() {
        if (!anchors.isEmpty()) {
            anchors.remove(anchors.size() - 1).detach();
            guids.remove(guids.size() - 1);
            // All views are cleared, and the next update redraws the points that remain.
            callback.clearAll();
        }
    }

    /**
     * The aim is left out of the photo; onSnapshotTaken brings it back.
     */
    public void onPhotoButtonClicked() {
        isAimEnabled = false;
        callback.updateAimLine(null, 0);
    }

    public void onSnapshotTaken() {
        isAimEnabled = true;
    }

    public void canShowInterface(boolean canShow) {
        canShowInterface = canShow;
    }

    public void enableAim() {
        isAimEnabled = true;
    }

    public void disableLinesAndPoints() {
        for (Anchor anchor : anchors) {
            anchor.detach();
        }
        anchors.clear();
        guids.clear();
        callback.clearAll();
    }

    public void clearAll() {
        disableLinesAndPoints();
        // With the aim also dropped, a focus click does nothing until the next update finds a new
        // one.
        aimHit = null;
    }

    public void onResume() {
        isPlaneTextureUpdated = false;
    }

    public void onStop() {
        clearAll();
    }

    public void setFlagIsPlaneTextureUpdated(boolean value) {
        isPlaneTextureUpdated = value;
    }

    private static float distance(Pose a, Pose b) {
        // Straight-line distance in metres between the poses' positions: (0,0,0) to (3,4,0) gives
        // 5.
        float dx = a.tx() - b.tx(), dy = a.ty() - b.ty(), dz = a.tz() - b.tz();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float[] toScreen(float[] viewProjection, Pose pose, Size size) {
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, viewProjection, 0, new float[]{pose.tx(), pose.ty(), pose.tz(), 1f}, 0);
        // Normalised device coordinates are turned into pixels, with y flipped. On a 1080×2000
        // screen, x = 0.5 gives 1.5/2×1080 = 810 and y = 0.5 gives 0.5/2×2000 = 500.
        return new float[]{(clip[0] / clip[3] + 1f) / 2f * size.getWidth(), (1f - clip[1] / clip[3]) / 2f * size.getHeight()};
    }
}
