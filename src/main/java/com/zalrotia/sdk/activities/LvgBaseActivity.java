package com.zalrotia.sdk.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the SDK screens: EventBus registration from creation on while not stopped, call-state and
 * alert events, a spinner and toasts. Subclasses call initViews/initListeners/init themselves.
 */
public abstract class LvgBaseActivity extends AppCompatActivity {

    /**
     * Identifies this screen in the NetMetaData of its requests, so answers and errors come back
     * to it only.
     */
    protected int hashCode = hashCode();

    private ProgressDialog spinnerDialog;
    private boolean inFront;

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void init() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // already while created: a screen may post to itself in onCreate (a call screen repeats its last status)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        addEventObserver(getLifecycle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // An alert for no screen in particular may have come while no screen was in front.
        EventAlert pending = EventBus.getDefault().getStickyEvent(EventAlert.class);
        if (pending != null && pending.metaData == null) {
            onBaseEventAlert(pending);
        }
    }

    @Override
    protected void onPause() {
        inFront = false;
        super.onPause();
    }

    /** A stopped screen leaves the events to the one in front (as ArActivity does). */
    @Override
    protected void onStop() {
        unregisterEventBus();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dismissSpinnerDialog();
        unregisterEventBus();
        super.onDestroy();
    }

    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Screens that follow phone calls add their lifecycle observer here.
     */
    protected void addEventObserver(Lifecycle lifecycle) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEventCallState(EventCallState event) {
        onCallStateChanged(event);
    }

    protected void onCallStateChanged(EventCallState event) {
    }

    /**
     * Shows the alerts meant for this screen: those carrying its hashCode, and those for no screen
     * when this one is in front. A shown alert is removed from the bus.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBaseEventAlert(EventAlert event) {
        boolean mine = event.metaData == null ? inFront : event.metaData.getHashCode() == hashCode;
        if (!mine || isFinishing()) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        processErrorBeforeMessage(event);
        new AlertDialog.Builder(this)
                .setMessage(event.message)
                .setPositiveButton(R.string.ok, null)
                .show();
        processErrorAfterMessage(event);
    }

    public void processErrorBeforeMessage(EventAlert event) {
    }

    public void processErrorAfterMessage(EventAlert event) {
    }

    protected void showSpinnerDialog() {
        showSpinnerDialog(getString(R.string.please_wait));
    }

    protected void showSpinnerDialog(String message) {
        if (isFinishing()) {
            return;
        }
        if (spinnerDialog == null) {
            spinnerDialog = new ProgressDialog(this);
            spinnerDialog.setCancelable(false);
        }
        spinnerDialog.setMessage(message);
        if (!spinnerDialog.isShowing()) {
            spinnerDialog.show();
        }
    }

    protected void dismissSpinnerDialog() {
        if (spinnerDialog != null && spinnerDialog.isShowing()) {
            spinnerDialog.dismiss();
        }
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
