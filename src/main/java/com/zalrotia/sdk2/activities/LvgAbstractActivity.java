package com.zalrotia.sdk2.activities;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the SDK2 screens: network answers for this screen, connectivity changes, call state and
 * the permission check.
 */
public abstract class LvgAbstractActivity extends LvgBaseActivity {

    private static final int PERMISSIONS_REQUEST_CODE = 1001;

    public Net getNet() {
        return ((LvgBaseApplication) getApplicationContext()).getNet();
    }

    public int getHashCode() {
        return hashCode;
    }

    protected AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Answers to this screen's requests (their NetMetaData carries its hashCode); others are left
     * to their screens. A delivered answer is removed from the bus.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBaseNetEvent(NetEvent event) {
        if (event.getMetaData() == null || event.getMetaData().getHashCode() != hashCode) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(event);
        onNewNetEvent(event);
    }

    public void onNewNetEvent(NetEvent event) {
        onNewStickyNetEvent(event);
    }

    protected void onNewStickyNetEvent(NetEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        networkConnectivityChanged(event);
    }

    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
    }

    @Override
    protected void onCallStateChanged(EventCallState event) {
        eventCallState(event);
    }

    protected void eventCallState(EventCallState event) {
    }

    /**
     * The base screen shows no incoming-call view; screens that show one hide it here.
     */
    protected void hideIncomingCallView() {
    }

    /**
     * Asks for the permissions the screens need; onPermissionGranted follows once all are granted.
     */
    protected void checkPermissions(Activity activity) {
        String[] permissions = Injection.injectPermissions();
        if (PermissionUtil.checkPermissions(activity, permissions)) {
            onPermissionGranted((AppCompatActivity) activity);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE && PermissionUtil.checkPermissions(this, permissions)) {
            onPermissionGranted(this);
        }
    }

    protected void onPermissionGranted(AppCompatActivity activity) {
    }
}
