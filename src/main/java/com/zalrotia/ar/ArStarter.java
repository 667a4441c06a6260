package com.zalrotia.ar;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.async.AsyncResultCallback;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk2.R;

public class ArStarter {
	private static final int MAX_CHECK_ATTEMPTS = 25;

	public static void onMeasurementsClick(AppCompatActivity context, WorkStatus workStatus) {
		if (context == null || context.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			startMeasurements(context, workStatus);
		} else {
			LvgDialogs.showArError(context, LvgApplication.getContext().getString(R.string.ar_error_os), null);
		}
	}

	private static void startMeasurements(AppCompatActivity context, WorkStatus workStatus) {
		checkDeviceSupportAr(supported -> {
			if (supported != null && supported) {
				startIfArInstalled(context, workStatus);
			} else {
				LvgDialogs.showArError(context, LvgApplication.getContext().getString(R.string.ar_error_phone), null);
			}
		});
	}

	public static void checkDeviceSupportAr(AsyncResultCallback<Boolean> callback) {
		checkDeviceSupportAr(callback, 0);
	}

	private static void checkDeviceSupportAr(AsyncResultCallback<Boolean> callback, int attempt) {
		// Below Android N, the result is always false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			if (callback != null) {
				callback.onResultReceived(false);
			}
			return;
		}
		ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(LvgApplication.getContext());
		if (availability.isTransient() && attempt < MAX_CHECK_ATTEMPTS) {
			// The availability check can still be running. It is retried every 200 ms, for up to
			// 5 s; an answer still open then counts as not supported.
			new Handler().postDelayed(() -> checkDeviceSupportAr(callback, attempt + 1), 200);
			return;
		}
		if (callback != null) {
			callback.onResultReceived(availability.isSupported());
		}
	}

	private static void startIfArInstalled(AppCompatActivity context, WorkStatus workStatus) {
		try {
			// A true second argument means the user asked for the install. INSTALL_REQUESTED is
			// handled the same as not installed, so the install dialog is shown.
			switch (ArCoreApk.getInstance().requestInstall(context, true)) {
				case INSTALL_REQUESTED:
					throw new UnavailableArcoreNotInstalledException();
				case INSTALLED:
					ArActivity.starter(context, workStatus);
					break;
			}
		} catch (UnavailableException e) {
			// Dialogs are shown only while the activity is resumed. Otherwise the failure is
			// dropped.
			if (context == null || context.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
				return;
			}
			// 1 asks to install, 2 asks to update, 3 means the device is unsupported, and 0 covers
			// any other failure.
			int type = 0;
			if (e instanceof UnavailableArcoreNotInstalledException) {
				type = 1;
			} else if (e instanceof UnavailableApkTooOldException) {
				type = 2;
			} else if (e instanceof UnavailableSdkTooOldException || e instanceof UnavailableDeviceNotCompatibleException) {
				type = 3;
			}
			final String alert = context.getString(R.string.alert);
			// In the unsupported and generic cases, pressing OK closes the calling activity.
			final LvgDialogs.OnOk onOk = context::finish;
			final LvgDialogs.OnOkAndCancel onOkAndCancel = new LvgDialogs.OnOkAndCancel() {
				@Override
				public void ok() {
					goToArCorePlayMarket(context);
				}

				@Override
				public void cancel() {
					Toast.makeText(context, "ARCore software is required", Toast.LENGTH_LONG).show();
				}
			};
			switch (type) {
				case 1:
					LvgDialogs.showArError(context, alert,
							"ARCore software is required for this function. Proceed with the install?",
							context.getString(R.string.install),
							context.getString(R.string.cancel),
							onOkAndCancel);
					break;
				case 2:
					LvgDialogs.showArError(context, alert,
							"Please update ARCore to the latest version.",
							context.getString(R.string.update),
							context.getString(R.string.cancel),
							onOkAndCancel);
					break;
				case 3:
					LvgDialogs.showArError(context, "This device does not support AR", onOk);
					break;
				default:
					LvgDialogs.showArError(context, "Something went wrong. Please retry.", onOk);
					break;
			}
		}
	}

	private static void goToArCorePlayMarket(AppCompatActivity context) {
		if (context == null || context.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
			return;
		}
		String playMarketLink = context.getString(R.string.ar_core_in_google_play);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(playMarketLink));
		context.startActivity(intent);
	}
}
