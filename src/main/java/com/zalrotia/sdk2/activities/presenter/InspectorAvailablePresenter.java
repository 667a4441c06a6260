/*
 * Runs a countdown of how long an inspector stays marked available, keeps its state as JSON on the
 * user record and reports it through the InspectorAvailable callback. The constructor restores the
 * model from that JSON. ON_CREATE and ON_START start a loop that ticks once a second, and ON_STOP
 * cancels it and leaves EventBus. updateValue sends a set request (id 36) or a delete request (id
 * 37), and the matching NetEvent reply rebuilds or clears the model, saves it and restarts the
 * loop. The handler and the pending period, hour and minute are static, so every instance shares
 * them.
 */
package com.zalrotia.sdk2.activities.presenter;

import android.location.Location;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk2.activities.LvgSelectClaimsActivity;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;

public class InspectorAvailablePresenter implements LifecycleObserver {
    /**
     * Shared by every instance, so clearing it on one presenter also cancels a loop started by
     * another.
     */
    private static Handler handlerInspector = new Handler();
    /**
     * Milliseconds chosen in updateValue START; read only when the id 36 reply arrives, to work
     * out the end time.
     */
    private static long saveInspectorAvailablePeriod;
    /**
     * Together with minute, kept from updateValue so the reply can store the chosen period as
     * display text.
     */
    private static int hour;
    private static int minute;
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String UPDATE = "update";
    private InspectorAvailableModel availableModel;
    private Users user;
    private InspectorAvailable inspectorAvailable;

    /**
     * Receives START, STOP or UPDATE; the model is null whenever no time is left.
     */
    public interface InspectorAvailable {
        void onUpdateCounter(@Action String action, InspectorAvailableModel inspectorAvailableModel);
    }

    /**
     * Source-only marker for action parameters; it is gone after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {

    }

    public InspectorAvailablePresenter(InspectorAvailable inspectorAvailable, Users user) {
        this.inspectorAvailable = inspectorAvailable;
        this.user = user;
        if (user.getInspectorAvailableJson() != null) {
            Type type = new TypeToken<InspectorAvailableModel>() {
            }.getType();
            availableModel = BaseModel.getGson().fromJson(user.getInspectorAvailableJson(), type);
        }
        // Covers both a missing stored JSON and a parse that yields null, so availableModel is
        // non-null from here on.
        if (availableModel == null) availableModel = new InspectorAvailableModel();
    }

    /**
     * Null when the model holds no location.
     */
    public LatLng getLocationAsLatLng() {
        Location location = getLocation();
        if (location == null) return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Treats latitude and longitude both zero as unset; a point with only one zero coordinate is
     * still returned.
     */
    public Location getNotEmptyLocation() {
        Location location = getLocation();
        if (location != null) {
            if (location.getLatitude() != 0 || location.getLongitude() != 0) {
                return location;
            } else return null;
        } else return null;
    }

    /**
     * Both ON_CREATE and ON_START start the loop; the loop clears earlier callbacks first, so it
     * never runs twice.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        startInspectorAvailabilityCount();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        startInspectorAvailabilityCount();
        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        // Removes every pending tick on the shared handler.
        handlerInspector.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; only request ids 36 and 37 are handled, and any other reply is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewStickyNetEvent(NetEvent event) {
        NetMetaData netMetaData = event.getMetaData();
        Type type = new TypeToken<InspectorAvailableModel>() {
        }.getType();
        switch (netMetaData.getRequestId()) {
            case 36:
                // For example, a 1 h 30 min period gives an end 5,400,000 ms from now.
                long endPeriod = saveInspectorAvailablePeriod + System.currentTimeMillis();
                availableModel = new InspectorAvailableModel();
                availableModel.setEndPeriod(endPeriod);
                // For example, hour 1 and minute 5 give "01:05".
                String period = String.format(Locale.US, "%02d:%02d", hour, minute);

                availableModel.setPeriod(period);
                // Lets the loop report STOP once the countdown later runs out.
                availableModel.setShowMessage(true);
                availableModel.setLocation(LvgLocationManager.getCurrentLocation());
                String setInspectorAvailableJson = BaseModel.getGson().toJson(availableModel, type);

                user.setInspectorAvailableJson(setInspectorAvailableJson);
                user.save();
                startInspectorAvailabilityCount();
                inspectorAvailable.onUpdateCounter(START, getInspectorAvailabilityCount());
                break;
            case 37:
                // An end of 0 leaves no time, so the restart below takes the expired branch.
                availableModel.setEndPeriod(0);
                String deleteInspectorAvailableJson = BaseModel.getGson().toJson(availableModel, type);
                user.setInspectorAvailableJson(deleteInspectorAvailableJson);
                user.save();
                startInspectorAvailabilityCount();
                break;
        }
    }

    /**
     * When no time is left, it reports STOP once if a message is pending, clearing and saving the
     * flag first, and otherwise reports UPDATE with null. When time remains, it posts a tick that
     * reports the counts every second until they expire, then re-enters here to send that final
     * report.
     */
    private void startInspectorAvailabilityCount() {
        if (getInspectorAvailabilityCount() == null) {
            if (availableModel.isShowMessage()) {
                availableModel.setShowMessage(false);
                Type type = new TypeToken<InspectorAvailableModel>() {
                }.getType();
                String setInspectorAvailableJson = BaseModel.getGson().toJson(availableModel, type);
                user.setInspectorAvailableJson(setInspectorAvailableJson);
                user.save();
                inspectorAvailable.onUpdateCounter(STOP, null);
            } else {
                inspectorAvailable.onUpdateCounter(UPDATE, null);
            }
            return;
        }
        // One ticking loop at a time: a loop already running is replaced.
        handlerInspector.removeCallbacksAndMessages(null);
        handlerInspector.post(new Runnable() {
            @Override
            public void run() {
                InspectorAvailableModel status = getInspectorAvailabilityCount();
                inspectorAvailable.onUpdateCounter(UPDATE, status);
                if (status != null) {
                    InspectorAvailablePresenter.handlerInspector.postDelayed(this, 1000);
                } else {
                    // Re-enters so the expired branch sends the final STOP or UPDATE and no
                    // further tick is posted.
                    startInspectorAvailabilityCount();
                }
            }
        });
    }

    /**
     * Updates and returns the shared model rather than a copy. For example, 3,725,000 ms left
     * gives sec 3725, min 62, hour 1, minute 2 and second 5. Returns null once the end time is
     * reached.
     */
    public InspectorAvailableModel getInspectorAvailabilityCount() {
        long timestamp = availableModel.getEndPeriod() - System.currentTimeMillis();
        if (timestamp <= 0)
            return null;
        int sec = (int) (timestamp / 1000);
        int min = sec / 60;
        int hour = min / 60;
        availableModel.setHour(hour);
        availableModel.setMinute(min - (hour * 60));
        availableModel.setSecond(sec % 60);
        return availableModel;
    }

    public void updateValue(LvgSelectClaimsActivity activity, String action, int hour, int minute) throws EInspectorAvailableTimeIsZero {
        // Zero is allowed only for STOP.
        if (hour == 0 && minute == 0 && !STOP.equals(action))
            throw new EInspectorAvailableTimeIsZero("Can't set zero time period");
        // Milliseconds; for example, 1 h 30 min gives 5,400,000.
        int newPeriod = (hour * 60 + minute) * 60 * 1000;

        LvgBaseApplication lvgBaseApplication = (LvgBaseApplication) activity.getApplicationContext();
        switch (action) {
            case START:
                Location location = LvgLocationManager.getCurrentLocation();
                // Without a current location, START sends nothing and stores nothing.
                if (location != null) {
                    saveInspectorAvailablePeriod = newPeriod;
                    InspectorAvailablePresenter.hour = hour;
                    InspectorAvailablePresenter.minute = minute;
                    availableModel.setLocation(location);
                    // The server gets the period in seconds, and the reply for id 36 finishes the
                    // start.
                    lvgBaseApplication.getNet().setInspectorAvailable(new NetMetaData(36, activity.getHashCode()),
                            location, newPeriod / 1000);
                }
                break;
            case STOP:
                lvgBaseApplication.getNet().deleteInspectorAvailable(new NetMetaData(37, activity.getHashCode()));
                break;
        }
    }

    /**
     * Returns the location stored in the model, not a live reading.
     */
    public Location getLocation() {
        return availableModel.getLocation();
    }


    /**
     * Thrown by updateValue when a non-STOP action has a zero period.
     */
    public class EInspectorAvailableTimeIsZero extends Exception {
        EInspectorAvailableTimeIsZero(String message) {
            super(message);
        }
    }
}
