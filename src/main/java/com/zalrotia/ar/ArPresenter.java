package com.zalrotia.ar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.helpers.ArFiles;
import com.zalrotia.ar.helpers.Triangle;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.DebugStream;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.stream.DisplayRecord;
import com.zalrotia.sdk.helpers.online.stream.DisplayStream;
import com.zalrotia.sdk.helpers.online.stream.UIDisplay;
import com.zalrotia.sdk.managers.BatteryChargerManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk2.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArPresenter implements LifecycleObserver, ArInteractor.ArInteractorCallback, ArFiles.ArFilesCallback {
	private static final String TAG = ArPresenter.class.getSimpleName() + "Debug";
	public static final int REQUEST_CODE_STREAM = 1025;
	private ArPresenterCallback mCallback;
	private ArInteractor mInteractor;
	private ArPresenter mInstance;
	private UIDisplay uiDisplay;
	private boolean isRecordingActive, isOnlineModeEnabled;
	private Intent storedPermissionData;
	private AtomicBoolean isMetricEnabled;

	public interface ArPresenterCallback {
		int getPointOffset();
		Session getSession();
		ArSceneView getArSceneView();
		Scene getScene();
		Camera getCamera();
		TransformationSystem getTransformationSystem();
		Size getScreenSize();
		void setFocusButtonState(boolean enabled);
		void clearAll();
		void clearAimLine();
		AppCompatActivity getActivity();
		void updateAimLine(String guid, String textLabelForCurrentMeasure, float x, float y, int width, float offsetFromTextLabelCenterX, float offsetFromTextLabelCenterY, float angle, float textViewRotationAngle);
		void updatePoint(String guid, float x, float y, int color);
		void updateLine(String guid, float x, float y, int width, float offsetFromTextLabelCenterX, float offsetFromTextLabelCenterY, float angle, float textViewRotationAngle, String distance);
		void canShowInterface(boolean canShow);
		void onSnapshotTaken();
		void showOrHidePlaneDiscovery(boolean show);
		void needToDestroyActivity();
	}

	public ArPresenter(ArPresenterCallback callback) {
		mCallback = callback;
	}

	public void onPhotoButtonClicked() {
		getInteractor().onPhotoButtonClicked();
	}

	public void onScreenTouchAction(int event) {
		switch (event) {
			case MotionEvent.ACTION_DOWN:
				canShowInterface(false);
				break;
			case MotionEvent.ACTION_UP:
				canShowInterface(true);
				break;
		}
	}

	private void canShowInterface(boolean canShow) {
		if (mCallback != null) {
			mCallback.canShowInterface(canShow);
		}
		getInteractor().canShowInterface(canShow);
	}

	public void setOnlineMode(boolean isOnline, AppCompatActivity context) {
		Log.d(TAG, "new mode for ArPresenter = " + (isOnline ? "ONLINE" : "OFFLINE"));
		uiDisplay = isOnline ? new DisplayStream(context) : new DisplayRecord(context);
		isOnlineModeEnabled = isOnline;
	}

	public boolean isOnlineModeEnabled() {
		return isOnlineModeEnabled;
	}

	public void onStartRecordButtonClicked(AppCompatActivity context, boolean ignoreReset) {
		if (context == null || uiDisplay == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, ScreenCaptureService.class));
		}

		uiDisplay.getDemonstrationManager().setIgnoreReset(ignoreReset);

		// A second press while recording toggles the stream off. The flag is cleared first so
		// onToggleStreamEvent picks the stop sound.
		if (isRecordingActive) {
			isRecordingActive = false;
			onToggleStreamEvent(new EventToggleStream());
			return;
		}
		if (mCallback != null) {
			clearAll();
		}
		onCancelAllButtonClicked();
		uiDisplay.setStartForResult(true);
		// The screen-capture permission result comes back through permissionRequestResult under
		// REQUEST_CODE_STREAM, which starts the stream and keeps the grant for later resumes.
		context.startActivityForResult(uiDisplay.sendIntent(), REQUEST_CODE_STREAM);
	}

	public void permissionRequestResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE_STREAM != requestCode) {
			return;
		}
		if (Activity.RESULT_OK == resultCode) {
			isRecordingActive = true;
			storedPermissionData = data;
			uiDisplay.setIntentResult(resultCode, data);
			onToggleStreamEvent(new EventToggleStream());
		} else if (mCallback != null) {
			Toast.makeText(mCallback.getActivity(), LvgApplication.toString(R.string.no_permissions_available), Toast.LENGTH_SHORT).show();
		}
	}

	public void onHeartBeatEvent(EventHeartbeat eventHeartbeat) {
		if (uiDisplay != null) {
			uiDisplay.processHeartBeat(eventHeartbeat);
		}
	}

	public void onProcessStopEvent(EventStopStream event) {
		if (uiDisplay != null) {
			uiDisplay.processStopStream(event);
		}
	}

	public void onToggleStreamEvent(EventToggleStream event) {
		if (uiDisplay != null) {
			// The sound depends on isRecordingActive, so callers must set the flag before
			// toggling.
			if (isRecordingActive) {
				NativeSoundHandler.playSound(2);
			} else {
				NativeSoundHandler.playSound(3);
			}
			if (uiDisplay instanceof DisplayStream) {
				((DisplayStream) uiDisplay).updateAuth();
			}
			uiDisplay.toggleStream(event);
		}
	}

	public void onProcessPhoneCallStateEvent(int event) {
		switch(event){
			case TelephonyManager.CALL_STATE_IDLE:
				DebugStream.toLog("Call state is idle, enable audio");
				CommonSingleton.getInstance().setCall(false);
				EventUpdateUI.postCallState(EventUpdateUI.CallState.OFF_CALL_STATUS);
				uiDisplay.enableAudio();
				uiDisplay.processGSMCall();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				DebugStream.toLog("Call state is off hook, disable audio");
				CommonSingleton.getInstance().setCall(true);
				uiDisplay.disableAudio();
				EventUpdateUI.postCallState(EventUpdateUI.CallState.ON_CALL_STATUS);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				DebugStream.toLog("Call state is ringing, disable audio");
				break;
			case EventPhoneCallState.INCOMING_CALL_WAS_REJECTED:
				DebugStream.toLog("Call state is reject, enable audio");
				break;
		}
	}

	public void onBackButtonClicked() {
		if (isRecordingActive && uiDisplay != null) {
			uiDisplay.stop(false);
			isRecordingActive = false;
			CommonSingleton.getInstance().setNeedChooseDemoFlow(true);
			CommonSingleton.getInstance().stopDemonstration();
			NativeSoundHandler.playSound(3);
		}
		// Camera settings are kept when the flow has to go back to demo selection. Stopping an
		// active recording above sets that flag.
		if (!CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
			LvgApplication.clearCameraSettings();
		}
	}

	public void onBatteryEvent(BatteryEvent event) {
		if (event == null || mCallback == null) {
			return;
		}
		BatteryChargerManager.isLow();
		// A critical battery level during recording posts a toggle, which stops the stream.
		if (BatteryChargerManager.isCritical() && isRecordingActive) {
			EventToggleStream.postToggleStream();
		}
	}

	public void checkIsRecordingActive() {
		if (uiDisplay != null && uiDisplay instanceof DisplayStream) {
			isRecordingActive = ((DisplayStream) uiDisplay).getRTMPDisplay().isStreaming();
		}
	}

	public boolean isRecordingActive() {
		return isRecordingActive;
	}

	private AppCompatActivity getActivity() {
		// Returns null unless the activity is RESUMED. Every callback forward below depends on
		// this check, so they do nothing while the screen is paused or stopped.
		if (mCallback == null || mCallback.getActivity().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
			return null;
		} else {
			return mCallback.getActivity();
		}
	}

	public void clear() {
		mCallback = null;
	}

	protected void onCreate() {
		getInteractor();
	}

	private ArInteractor getInteractor() {
		if (mInteractor == null) {
			mInteractor = new ArInteractor(this);
			mInteractor.is3dEnabled = false;
		}
		return mInteractor;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	private void onDestroy() {
		// Files still being prepared for upload are deleted when the screen is destroyed.
		if (UploadFiles.getPreparingUploadFiles().size() > 0) {
			for (UploadFiles file : UploadFiles.getPreparingUploadFiles()) {
				file.delete();
			}
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	private void onResume() {
		final boolean versionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

		ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(LvgApplication.getContext());
		// The availability check can still be running. It is retried every 200 ms until a final
		// answer arrives, and the rest of the method waits for it.
		if (availability.isTransient()) {
			new Handler().postDelayed(this::onResume, 200);
			return;
		}
		final boolean arCoreSupported = availability.isSupported();
		if (!arCoreSupported || !versionSupported) {
			if (mCallback != null) {
				mCallback.needToDestroyActivity();
			}
			return;
		}
		if (mCallback == null || getScreenSize() == null) {
			if (mCallback != null) {
				mCallback.needToDestroyActivity();
			}
			return;
		}
		getInteractor().clearAll();
		getInteractor().onResume();
		// The stored screen-capture grant is reapplied only for a valid streaming demonstration.
		// Without a stored grant there is nothing to restore.
		final boolean validDemo = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();
		if (!validDemo || storedPermissionData == null) {
			return;
		}
		if (uiDisplay instanceof DisplayStream) {
			((DisplayStream) uiDisplay).updateAuth();
		}
		uiDisplay.setIntentResult(Activity.RESULT_OK, storedPermissionData);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	void onStop() {
		// Only offline recordings are stopped here. The flag is cleared in both modes, and
		// checkIsRecordingActive can read it back from the RTMP display.
		if (isRecordingActive && !isOnlineModeEnabled) {
			uiDisplay.stop(false);
		}
		isRecordingActive = false;
		getInteractor().onStop();
		// The interactor is dropped on stop. The next getInteractor call builds a new one with 3D
		// turned off.
		mInteractor = null;
	}

	private boolean isMetricSystemEnabled() {
		// Read once and cached. Later changes to the setting are not seen by this presenter.
		if (isMetricEnabled == null) {
			isMetricEnabled = new AtomicBoolean(CommonSingleton.getInstance().isMetricEnabled());
		}
		return isMetricEnabled.get();
	}

	void onCancelAllButtonClicked() {
		getInteractor().disableLinesAndPoints();
		getInteractor().enableAim();
	}

	void onFocusLongClick() {
		getInteractor().onFocusLongClick();
	}

	void onFocusButtonClicked() {
		getInteractor().onFocusButtonClicked();
	}

	void onSceneUpdated(FrameTime frameTime) {
		getInteractor().onSceneUpdated(frameTime);
	}

	@Override
	public Session getSession() {
		return getActivity() == null ? null : mCallback.getSession();
	}

	@Override
	public ArSceneView getArSceneView() {
		return getActivity() == null ? null : mCallback.getArSceneView();
	}

	@Override
	public Scene getScene() {
		return getActivity() == null ? null : mCallback.getScene();
	}

	@Override
	public Camera getCamera() {
		return getActivity() == null ? null : mCallback.getCamera();
	}

	@Override
	public TransformationSystem getTransformationSystem() {
		return getActivity() == null ? null : mCallback.getTransformationSystem();
	}

	@Override
	public Size getScreenSize() {
		return getActivity() == null ? null : mCallback.getScreenSize();
	}

	@Override
	public void setFocusButtonState(boolean isVisible) {
		if (getActivity() != null) {
			mCallback.setFocusButtonState(isVisible);
		}
	}

	@Override
	public void clearAll() {
		if (getActivity() != null) {
			mCallback.clearAll();
		}
	}

	/**
	 * A null triangle gives 90 degrees. Otherwise the line angle is built from the triangle's
	 * angles, depending on which quadrant the line points into.
	 */
	private float getRotationAngle(Triangle triangle) {
		float angle = 90;
		if (triangle != null) {
			switch (triangle.getDirection()) {
				case TOP_LEFT:
					angle = triangle.getBetta();
					break;
				case TOP_RIGHT:
					angle = 90 + triangle.getAlpha();
					break;
				case BOTTOM_RIGHT:
					angle = triangle.getBetta() - 180;
					break;
				case BOTTOM_LEFT:
					angle = triangle.getAlpha() - 90;
					break;
			}
		}
		return angle;
	}

	/**
	 * Labels on right-pointing lines are turned 180 degrees. All others stay at 0.
	 */
	private float getRotationAngleForText(Triangle triangle) {
		float angle = 0;
		if (triangle != null) {
			switch (triangle.getDirection()) {
				case TOP_RIGHT:
				case BOTTOM_RIGHT:
					angle = 180;
					break;
			}
		}
		return angle;
	}

	private String getTextLabelDistance(float distance) {
		// Rounds to three decimals before formatting, so both unit systems work from the same
		// value, e.g. 1.23456 becomes 1.235.
		distance = (float) (Math.round(distance * 1000.0) / 1000.0);
		return isMetricSystemEnabled() ? distanceInMetricSystem(distance) : distanceInImperialSystem(distance);
	}

	/**
	 * Takes metres. Whole feet plus leftover whole inches, e.g. 1.0 m is 39.37 in, giving "~3ft
	 * 3in". Under one foot the fraction is kept as a half, e.g. 0.2 m is 7.874 in, giving "~7½in".
	 */
	private String distanceInImperialSystem(float distance) {
		float inchesInMeter = 39.37f,
				inches = distance * inchesInMeter;
		int inchesInFoot = 12,
				foot = (int) inches / inchesInFoot,
				leftover = ((int) inches) % inchesInFoot;
		boolean needFloat = inches - leftover > 0.5f;
		Log.d(TAG, "inches = " + inches + ", feet = " + foot + ", leftover = " + leftover);
		String in = String.format(Locale.ENGLISH, "%s%sin", leftover > 0 || !needFloat ? "" + leftover : "", needFloat ? "½" : "");
		return foot > 0 ? String.format(Locale.ENGLISH, "~%dft%s", foot, leftover == 0 ? "" : (" " + leftover + "in")) : String.format(Locale.ENGLISH, "~%s", in);
	}

	/**
	 * Whole metres plus the two-digit fraction read as centimetres, e.g. 1.234 gives "~1m 23cm".
	 * Below one metre only "~" is kept and a leading zero is dropped, so 0.05 gives "~ 5cm".
	 */
	private String distanceInMetricSystem(float distance) {
		// Rounded to whole centimetres first, so that 1.999 m carries into "~2m 0cm".
		distance = Math.round(distance * 100) / 100f;
		int metres = (int) distance;
		String intPart = metres > 0 ? String.format(Locale.ENGLISH, "~%dm", metres) : "~", decimalPart = "0 cm";
		try {
			// The formatted value is split on the dot and the text after it is kept, unit suffix
			// included. If the split fails, the default "0 cm" is used.
			decimalPart = String.format(Locale.ENGLISH, "%.2fcm", distance).split("\\.")[1];
			if (decimalPart.startsWith("0")) {
				decimalPart = decimalPart.replaceFirst("0", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.format("%s %s", intPart, decimalPart);
	}

	@Override
	public void updateAimLine(Triangle triangle, float distance) {
		if (getActivity() == null) {
			return;
		}
		// No triangle means there is nothing to aim at. The aim line is cleared and the focus
		// button turned off.
		if (triangle == null) {
			mCallback.clearAimLine();
			mCallback.setFocusButtonState(false);
			return;
		}
		String textLabelForCurrentMeasure = getTextLabelDistance(distance);
		// Positions are shifted by the point offset, and the label offset uses the same amount.
		float bottomPointX = triangle.getAx() - mCallback.getPointOffset(), bottomPointY = triangle.getAy() - mCallback.getPointOffset();
		int width = (int) triangle.getLengthSideC();
		float offsetFromTextLabelCenterX = 0, offsetFromTextLabelCenterY = 0;
		offsetFromTextLabelCenterX += mCallback.getPointOffset();
		offsetFromTextLabelCenterY += mCallback.getPointOffset();
		float angle = getRotationAngle(triangle);
		float textViewRotationAngle = getRotationAngleForText(triangle);

		mCallback.setFocusButtonState(true);
		mCallback.updateAimLine("aimLineName", textLabelForCurrentMeasure, bottomPointX, bottomPointY, width, offsetFromTextLabelCenterX, offsetFromTextLabelCenterY, angle, textViewRotationAngle);
	}

	@Override
	public void updatePoint(String guid, float[] viewXY, int color) {
		if (getActivity() == null) {
			return;
		}
		float x = viewXY[0] - mCallback.getPointOffset(), y = viewXY[1] - mCallback.getPointOffset();
		mCallback.updatePoint(guid, x, y, color);
	}

	@Override
	public void updateLine(String guid, Triangle triangle, float distance) {
		if (getActivity() == null) {
			return;
		}
		// The suffix keeps the line's key apart from the point that shares this guid.
		guid += "line";
		float bottomPointX = triangle.getAx() - mCallback.getPointOffset(), bottomPointY = triangle.getAy() - mCallback.getPointOffset();
		int width = (int) triangle.getLengthSideC();
		float offsetFromTextLabelCenterX = 0, offsetFromTextLabelCenterY = 0;
		offsetFromTextLabelCenterX += mCallback.getPointOffset();
		offsetFromTextLabelCenterY += mCallback.getPointOffset();
		float angle = getRotationAngle(triangle);
		float textViewRotationAngle = getRotationAngleForText(triangle);
		String textLabelDistance = getTextLabelDistance(distance);
		mCallback.updateLine(guid, bottomPointX, bottomPointY, width, offsetFromTextLabelCenterX, offsetFromTextLabelCenterY, angle, textViewRotationAngle, textLabelDistance);
	}

	@Override
	public void onSnapshotTaken() {
		if (mCallback != null) {
			mCallback.onSnapshotTaken();
		}
		getInteractor().onSnapshotTaken();
		NativeSoundHandler.playSound(0);
	}

	@Override
	public void showOrHidePlaneDiscovery(boolean value) {
		if (mCallback != null) {
			mCallback.showOrHidePlaneDiscovery(value);
		}
	}

	@Override
	public void setFlagIsPlaneTextureUpdated(boolean value) {
		getInteractor().setFlagIsPlaneTextureUpdated(value);
	}

	public void processSnapshot(LvgArFragment fragment, Size size) {
		ArFiles.snapshotTaken(this, fragment, size, uiDisplay.getVideoIdFromDB(), isOnlineModeEnabled);
	}

	public void stopStream() {
		uiDisplay.stop(false);
	}
}
