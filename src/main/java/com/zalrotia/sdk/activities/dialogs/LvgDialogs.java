/*
 * Builds and shows every alert here through the single AlertFragment type. Each public helper
 * resolves its title, message and button labels from string resources, then calls show or
 * showOkAndCancel, which copy them into the fragment's fields and add it to the activity's
 * fragment manager under a tag. The fragment reads those fields only when it builds its dialog and
 * when it is dismissed, so they are set before the transaction is committed. Two-button callers
 * pass an OnOkAndCancel; single-button callers pass an OnOk or nothing.
 */
package com.zalrotia.sdk.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.onApplyButtonClickListener;

import java.util.List;

/**
 * The app's alert dialogs, each shown as a DialogFragment under the given tag.
 */
public class LvgDialogs {

    /**
     * Callback for the single button of an error or notice alert.
     */
    public interface OnOk {
        void ok();
    }

    /**
     * ok runs when the positive button is pressed and cancel when the negative one is; which label
     * each button carries depends on the helper.
     */
    public interface OnOkAndCancel {
        void ok();

        void cancel();
    }

    /**
     * One alert: title, message and up to two buttons, or a list of entries.
     */
    public static class AlertFragment extends DialogFragment {
        /**
         * All fields are filled by the static helpers of the outer class before the fragment is
         * added; the fragment does not set them itself.
         */
        private String title;
        private String message;
        private String positive;
        private String negative;
        /**
         * When non-null the dialog is a plain list: message, button labels and the button
         * Runnables are not used.
         */
        private List<String> items;
        /**
         * Gets the position of the tapped entry in items as its second argument.
         */
        private DialogInterface.OnClickListener itemsListener;
        /**
         * Run after the positive button is pressed; null means the button only closes the dialog.
         */
        private Runnable onPositive;
        private Runnable onNegative;
        /**
         * Only showAlertWithDissmiss sets this; for every other alert it stays null.
         */
        private DialogInterface.OnDismissListener onDismissListener;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(title);
            // A list dialog stays cancelable by back or a tap outside, while a message dialog is
            // made non-cancelable so it can close only through its buttons.
            if (items != null) {
                // Passing an empty array lets toArray allocate a String array of the list's own
                // size.
                builder.setItems(items.toArray(new String[0]), itemsListener);
            } else {
                setCancelable(false);
                builder.setMessage(message);
                // The positive button is added to every message dialog; with no custom label it
                // reads the localized OK string.
                builder.setPositiveButton(positive != null ? positive : getString(R.string.lvg_dialog_ok), (d, w) -> {
                    if (onPositive != null) onPositive.run();
                });
                // A null negative label gives a single-button alert, and onNegative is then never
                // run.
                if (negative != null) {
                    builder.setNegativeButton(negative, (d, w) -> {
                        if (onNegative != null) onNegative.run();
                    });
                }
            }
            return builder.create();
        }

        /**
         * Runs however the dialog closes, after a button's own handler; super goes first so the
         * DialogFragment's own dismissal handling happens before the listener hears.
         */
        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        }
    }

    /**
     * The fragment is added without a container, so it lives only as a dialog.
     * commitAllowingStateLoss lets this run even after the activity saved its state, where commit
     * would throw. The fragment is returned so callers can set more fields or dismiss it later.
     */
    private static AlertFragment show(AppCompatActivity activity, String tag, String title, String message,
                                      String positive, String negative, Runnable onPositive, Runnable onNegative) {
        AlertFragment fragment = new AlertFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.positive = positive;
        fragment.negative = negative;
        fragment.onPositive = onPositive;
        fragment.onNegative = onNegative;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        return fragment;
    }

    /**
     * Turns the two-method callback into two Runnables by method reference; with a null callback
     * both buttons only close the dialog.
     */
    private static AlertFragment showOkAndCancel(AppCompatActivity activity, String tag, String title, String message,
                                                 String positive, String negative, OnOkAndCancel onOkAndCancel) {
        return show(activity, tag, title, message, positive, negative,
                onOkAndCancel != null ? onOkAndCancel::ok : null,
                onOkAndCancel != null ? onOkAndCancel::cancel : null);
    }

    /**
     * One OK button; the callback, if any, runs when it is pressed.
     */
    public static void showErrorAlert(AppCompatActivity activity, String tag, String title, String message, OnOk onOk) {
        show(activity, tag, title, message, null, null, onOk != null ? onOk::ok : null, null);
    }

    /**
     * Button labels come from resource ids: yesRes labels the positive button, which calls ok, and
     * noRes the negative one, which calls cancel.
     */
    public static void showErrorAlert(AppCompatActivity activity, String tag, String title, String message,
                                      int yesRes, int noRes, OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, tag, title, message, activity.getString(yesRes), activity.getString(noRes), onOkAndCancel);
    }

    public static void showAlertWithDissmiss(AppCompatActivity activity, String tag, String title, String message,
                                             OnOk onOk, DialogInterface.OnDismissListener onDismissListener) {
        // The listener is read only in onDismiss, so setting it on the returned fragment after
        // show still takes effect.
        show(activity, tag, title, message, null, null, onOk != null ? onOk::ok : null, null).onDismissListener = onDismissListener;
    }

    /**
     * A list under the fixed tag choose_media_source; tapping the second entry, for example, hands
     * the listener position 1.
     */
    public static void showChooseMediaSourceDialog(AppCompatActivity activity, String title, List<String> entries,
                                                   DialogInterface.OnClickListener listener) {
        AlertFragment fragment = new AlertFragment();
        fragment.title = title;
        fragment.items = entries;
        fragment.itemsListener = listener;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "choose_media_source").commitAllowingStateLoss();
    }

    /**
     * The ticket name goes into both title and message; the message also gets the user name.
     */
    public static void showClosedClaimAlert(AppCompatActivity activity, String ticketName, String userName, OnOk onOk) {
        showErrorAlert(activity, "closed_claim_alert", activity.getString(R.string.lvg_dialog_closed_title, ticketName),
                activity.getString(R.string.lvg_dialog_closed_message, ticketName, userName), onOk);
    }

    public static void showInternetProblemDialog(AppCompatActivity activity, OnOk onOk) {
        showErrorAlert(activity, "internet_problem", activity.getString(R.string.lvg_dialog_alert),
                activity.getString(R.string.lvg_dialog_no_internet), onOk);
    }

    /**
     * No callback, so OK only closes the alert.
     */
    public static void showNoGooglePlayServicesAlert(AppCompatActivity activity) {
        showErrorAlert(activity, "no_play_services", activity.getString(R.string.lvg_dialog_alert),
                activity.getString(R.string.lvg_dialog_no_play_services), null);
    }

    /**
     * Yes opens the location settings; the listener (may be null) hears which button was pressed.
     */
    public static void showEnableGPSDialog(AppCompatActivity activity, String tag, onApplyButtonClickListener listener) {
        // Yes starts the location settings screen first and then reports true; No only reports
        // false.
        show(activity, tag, activity.getString(R.string.lvg_dialog_alert), activity.getString(R.string.lvg_dialog_enable_gps),
                activity.getString(R.string.lvg_dialog_yes), activity.getString(R.string.lvg_dialog_no),
                () -> {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    if (listener != null) listener.onClick(true);
                },
                () -> {
                    if (listener != null) listener.onClick(false);
                });
    }

    /**
     * The message is formatted with the current email first, then the new one; Yes calls ok, No
     * calls cancel.
     */
    public static void changeSessionDialog(AppCompatActivity activity, OnOkAndCancel onOkAndCancel,
                                           String currentSessionEmail, String newSessionEmail) {
        showOkAndCancel(activity, "change_session", activity.getString(R.string.lvg_dialog_alert),
                activity.getString(R.string.lvg_dialog_change_session, currentSessionEmail, newSessionEmail),
                activity.getString(R.string.lvg_dialog_yes), activity.getString(R.string.lvg_dialog_no), onOkAndCancel);
    }

    /**
     * No title; the message alone asks whether to resume.
     */
    public static void showResumeStreamDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_stream),
                activity.getString(R.string.lvg_dialog_yes), activity.getString(R.string.lvg_dialog_no), onOkAndCancel);
    }

    /**
     * The positive button is labelled new demonstration and calls ok, the negative is labelled
     * continue and calls cancel, so cancel means keep the held demonstration.
     */
    public static void showResumeDemonstration(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_demonstration),
                activity.getString(R.string.lvg_dialog_new_demonstration), activity.getString(R.string.lvg_dialog_continue), onOkAndCancel);
    }

    public static void showResumeRecordingDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_recording),
                activity.getString(R.string.lvg_dialog_yes), activity.getString(R.string.lvg_dialog_no), onOkAndCancel);
    }

    public static void showOfflineDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, tag, activity.getString(R.string.lvg_dialog_alert), activity.getString(R.string.lvg_dialog_offline),
                activity.getString(R.string.lvg_dialog_yes), activity.getString(R.string.lvg_dialog_no), onOkAndCancel);
    }

    /**
     * Title only, no message. The fragment is returned so the caller can dismiss the alert itself.
     */
    public static DialogFragment showIncomingCall(AppCompatActivity activity, OnOkAndCancel onOkAndCancel) {
        return showOkAndCancel(activity, "incoming_call", activity.getString(R.string.lvg_dialog_incoming_call), null,
                activity.getString(R.string.lvg_dialog_answer), activity.getString(R.string.lvg_dialog_decline), onOkAndCancel);
    }

    /**
     * Shares the ar_error tag with the two-button variant below.
     */
    public static void showArError(AppCompatActivity activity, String message, OnOk onOk) {
        showErrorAlert(activity, "ar_error", activity.getString(R.string.lvg_dialog_alert), message, onOk);
    }

    /**
     * Caller supplies every string; yes maps to ok and no to cancel.
     */
    public static void showArError(AppCompatActivity activity, String title, String message, String yes, String no,
                                   OnOkAndCancel onOkAndCancel) {
        showOkAndCancel(activity, "ar_error", title, message, yes, no, onOkAndCancel);
    }
}
