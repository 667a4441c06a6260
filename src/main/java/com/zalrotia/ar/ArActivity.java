/*
 * Hosts the AR measuring screen and relays between its views, ArPresenter and the event bus.
 * onCreate wires the layout, builds the presenter, sets online or offline mode from the launch
 * extra, and routes scene updates, touches and button clicks to the presenter. The presenter calls
 * back through ArPresenterCallback to draw points, lines and the aim line as plain views on the
 * measure layer, keyed by guid in measureViews. Bus events arrive only between onStart and onStop,
 * and most are forwarded to the presenter on the main thread.
 */
package com.zalrotia.ar;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStartStream;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * The AR measuring screen: the AR view with the measured points, lines and distances drawn over it,
 * and buttons to record (offline) or stream (online) the screen, take a photo, clear the
 * measurements and go back. ArPresenter does the work.
 */
public class ArActivity extends AppCompatActivity implements ArPresenter.ArPresenterCallback {
    /**
     * Key of the launch extra that carries a WorkStatus as a Serializable. onCreate compares it
     * only with ONLINE_MODE, so a missing extra (null) or any other status starts the screen
     * offline.
     */
    private static final String EXTRA_WORK_STATUS = "work_status";

    /**
     * Created in onCreate and added as a lifecycle observer, so it gets lifecycle callbacks for as
     * long as this activity lives.
     */
    ArPresenter presenter;
    private LvgArFragment arFragment;
    private FrameLayout measureLayer;
    private View focusButton, planeDiscovery, controls;
    private TextView recordButton, timer;
    /**
     * Every overlay view on measureLayer, keyed by the guid the presenter gives it. Each view is
     * added to both the map and the layer, and clearAll empties both, which keeps them in step.
     */
    private final Map<String, View> measureViews = new HashMap<>();
    /**
     * Guid of the latest aim line. clearAimLine removes only this view. Before any aim line it is
     * null, and removing the null key from the map finds nothing.
     */
    private String aimLineGuid;
    /**
     * Pixel size of a point. It is used as both sides of each point view and as the height of each
     * line view.
     */
    private int pointSize;

    /**
     * Starts this screen from another activity with the given mode.
     */
    public static void starter(AppCompatActivity activity, WorkStatus workStatus) {
        Intent intent = new Intent(activity, ArActivity.class);
        intent.putExtra(EXTRA_WORK_STATUS, workStatus);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen, and the screen is kept on while measuring or recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ar);
        // Raised here and lowered in onDestroy, so the shared flag is true only while this screen
        // exists.
        CommonSingleton.getInstance().setArScreenActive(true);
        pointSize = getResources().getDimensionPixelSize(R.dimen.ar_point_size);
        measureLayer = findViewById(R.id.ar_measure_layer);
        focusButton = findViewById(R.id.ar_focus_btn);
        planeDiscovery = findViewById(R.id.ar_plane_discovery);
        controls = findViewById(R.id.ar_controls);
        recordButton = findViewById(R.id.ar_record_btn);
        timer = findViewById(R.id.ar_timer);

        // The layout's fragment must be an LvgArFragment, or this cast throws.
        arFragment = (LvgArFragment) getSupportFragmentManager().findFragmentById(R.id.ar_fragment);

        // Order matters: the presenter exists before it observes the lifecycle and before its mode
        // is set. The scene listener is added last, so scene updates reach a presenter that
        // already knows its mode.
        presenter = new ArPresenter(this);
        getLifecycle().addObserver(presenter);
        presenter.onCreate();
        presenter.setOnlineMode(getIntent().getSerializableExtra(EXTRA_WORK_STATUS) == WorkStatus.ONLINE_MODE, this);
        getScene().addOnUpdateListener(presenter::onSceneUpdated);

        // Only the action code reaches the presenter. Returning true consumes every touch on the
        // overlay.
        measureLayer.setOnTouchListener((v, event) -> {
            presenter.onScreenTouchAction(event.getAction());
            return true;
        });
        focusButton.setOnClickListener(v -> presenter.onFocusButtonClicked());
        // Returning true marks the long press as handled, so a plain click is not also fired.
        focusButton.setOnLongClickListener(v -> {
            presenter.onFocusLongClick();
            return true;
        });
        // The label is read back from the presenter right after the click, because the click may
        // start or stop recording.
        recordButton.setOnClickListener(v -> {
            presenter.onStartRecordButtonClicked(this, false);
            updateRecordButton();
        });
        // The presenter hears of the photo before the snapshot is requested at full display size.
        findViewById(R.id.ar_photo_btn).setOnClickListener(v -> {
            presenter.onPhotoButtonClicked();
            presenter.processSnapshot(arFragment, getScreenSize());
        });
        findViewById(R.id.ar_clear_btn).setOnClickListener(v -> presenter.onCancelAllButtonClicked());
        findViewById(R.id.ar_back_btn).setOnClickListener(v -> onBackPressed());
        // The focus button starts disabled, at 40% alpha, until the presenter enables it.
        setFocusButtonState(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started. Events posted while the screen is stopped do not reach
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown: the presenter is cleared, the shared AR flag is lowered, and the screen
        // capture service is stopped.
        presenter.clear();
        CommonSingleton.getInstance().setArScreenActive(false);
        stopService(new Intent(this, ScreenCaptureService.class));
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code. The record label is then refreshed,
        // since a granted capture request may change the recording state.
        presenter.permissionRequestResult(requestCode, resultCode, data);
        updateRecordButton();
    }

    @Override
    public void onBackPressed() {
        // The presenter is told before super.onBackPressed ends the screen.
        presenter.onBackButtonClicked();
        super.onBackPressed();
    }

    private void updateRecordButton() {
        // Shows Stop while recording is active, Record otherwise.
        recordButton.setText(presenter.isRecordingActive() ? R.string.ar_stop : R.string.ar_record);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // The timer shows the stream's duration text and is emptied when the stream button update
        // reports NOT_STREAM. All other elements leave it unchanged.
        if (event.element == EventUpdateUI.Element.UPDATE_STREAM_INFO) {
            timer.setText(event.durationStr);
        } else if (event.element == EventUpdateUI.Element.UPDATE_STREAM_BUTTON && event.streamState == StreamState.NOT_STREAM) {
            timer.setText(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(EventToggleStream event) {
        presenter.onToggleStreamEvent(event);
        updateRecordButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStartStream(EventStartStream event) {
        // A start-stream event takes the same path as the record button, with true instead of
        // false.
        presenter.onStartRecordButtonClicked(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(EventStopStream event) {
        presenter.onProcessStopEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHeartbeat(EventHeartbeat event) {
        presenter.onHeartBeatEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(BatteryEvent event) {
        presenter.onBatteryEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallState(EventPhoneCallState event) {
        presenter.onProcessPhoneCallStateEvent(event.getCurrentState());
    }

    /**
     * Points are drawn centred on their position, so the presenter moves them by half their size.
     */
    @Override
    public int getPointOffset() {
        // Integer division rounds down: 24 px gives 12, and 25 px also gives 12.
        return pointSize / 2;
    }

    @Override
    public Session getSession() {
        return getArSceneView().getSession();
    }

    @Override
    public ArSceneView getArSceneView() {
        return arFragment.getArSceneView();
    }

    @Override
    public Scene getScene() {
        return getArSceneView().getScene();
    }

    @Override
    public Camera getCamera() {
        return getScene().getCamera();
    }

    @Override
    public TransformationSystem getTransformationSystem() {
        return arFragment.getTransformationSystem();
    }

    @Override
    public Size getScreenSize() {
        // Measured from the whole display, not from the AR view's own size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void setFocusButtonState(boolean enabled) {
        focusButton.setEnabled(enabled);
        focusButton.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public void clearAll() {
        // Removes every overlay view, including the aim line. aimLineGuid is kept, so a later
        // updateAimLine with that guid builds a fresh view.
        measureLayer.removeAllViews();
        measureViews.clear();
    }

    @Override
    public void clearAimLine() {
        // Takes the aim line out of the map and, if it was there, off the layer.
        View aimLine = measureViews.remove(aimLineGuid);
        if (aimLine != null) {
            measureLayer.removeView(aimLine);
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public void updateAimLine(String guid, String textLabelForCurrentMeasure, float x, float y, int width, float offsetFromTextLabelCenterX, float offsetFromTextLabelCenterY, float angle, float textViewRotationAngle) {
        // The guid is remembered first so clearAimLine can find it. The aim line is then drawn
        // exactly like a measure line, label included.
        aimLineGuid = guid;
        updateLine(guid, x, y, width, offsetFromTextLabelCenterX, offsetFromTextLabelCenterY, angle, textViewRotationAngle, textLabelForCurrentMeasure);
    }

    @Override
    public void updatePoint(String guid, float x, float y, int color) {
        // Views are made lazily for a new guid and reused afterwards. Colour and position are
        // reapplied on every call.
        View point = measureViews.get(guid);
        if (point == null) {
            point = new View(this);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            point.setBackground(dot);
            measureLayer.addView(point, new FrameLayout.LayoutParams(pointSize, pointSize));
            measureViews.put(guid, point);
        }
        ((GradientDrawable) point.getBackground()).setColor(color);
        point.setX(x);
        point.setY(y);
    }

    /**
     * The line starts at (x, y) plus the offset (the centre of its first point), runs width pixels
     * turned by angle around that start, and carries its distance label in the middle.
     */
    @Override
    public void updateLine(String guid, float x, float y, int width, float offsetFromTextLabelCenterX, float offsetFromTextLabelCenterY, float angle, float textViewRotationAngle, String distance) {
        View line = measureViews.get(guid);
        if (line == null) {
            line = getLayoutInflater().inflate(R.layout.item_ar_line, measureLayer, false);
            measureLayer.addView(line);
            measureViews.put(guid, line);
        }
        // The layout params are changed in place, so requestLayout is needed for the new width and
        // height to take effect.
        line.getLayoutParams().width = width;
        line.getLayoutParams().height = pointSize;
        line.requestLayout();
        line.setX(x);
        line.setY(y);
        // Rotation turns around the pivot given by the offsets, not around the view's centre.
        line.setPivotX(offsetFromTextLabelCenterX);
        line.setPivotY(offsetFromTextLabelCenterY);
        line.setRotation(angle);
        TextView label = line.findViewById(R.id.ar_line_label);
        label.setText(distance);
        // The label gets its own rotation, applied on top of the line's rotation.
        label.setRotation(textViewRotationAngle);
    }

    @Override
    public void canShowInterface(boolean canShow) {
        // INVISIBLE hides the controls but keeps their layout space.
        controls.setVisibility(canShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onSnapshotTaken() {
        Toast.makeText(this, R.string.ar_photo_taken, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showOrHidePlaneDiscovery(boolean show) {
        // GONE removes the hint from layout while it is hidden.
        planeDiscovery.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void needToDestroyActivity() {
        finish();
    }
}
