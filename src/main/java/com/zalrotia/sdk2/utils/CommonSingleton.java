package com.zalrotia.sdk2.utils;

import com.zalrotia.sdk2.model.AudioEntity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton class for managing common application-wide state and data.
 */
public class CommonSingleton {

    /**
     * Created eagerly at class load, so the null branch in getInstance does not run unless this
     * field is cleared.
     */
    private static CommonSingleton ourInstance = new CommonSingleton();

    /**
     * Reads as unexpected until a status is set.
     */
    private VOIPStatus voipStatus = VOIPStatus.unexpected;

    private String wrongAppVersionName;

    public static List<AudioEntity> audioList = new ArrayList<>();

    // Flags to indicate if video is playing and if calls can be made
    public static boolean isVideoPlaying;
    /**
     * canCall is static, so setCanCall on any instance changes the value every caller sees.
     */
    public static boolean canCall = false;

    // Private constructor to prevent instantiation
    private CommonSingleton() {
    }

    /**
     * Get the singleton instance of CommonSingleton.
     *
     * @return The singleton instance of CommonSingleton.
     */
    public static CommonSingleton getInstance() {
        if (ourInstance == null) {
            ourInstance = new CommonSingleton();
        }
        return ourInstance;
    }

    /**
     * Check if calls can be made.
     *
     * @return True if calls can be made, otherwise false.
     */
    public boolean isCanCall() {
        return canCall;
    }

    /**
     * Set whether calls can be made or not.
     *
     * @param can Boolean value indicating if calls can be made.
     */
    public void setCanCall(boolean can) {
        canCall = can;
    }

    /**
     * Get the current VOIP status.
     *
     * @return The current VOIP status.
     */
    public VOIPStatus getVoipStatus() {
        return voipStatus;
    }

    /**
     * Repeat the last known VOIP status through an event.
     */
    public void repeatLastVoipStatus() {
        // Posts the stored enum value itself as the event, so subscribers listen for VOIPStatus.
        // setVoipStatus does not post anything.
        EventBus.getDefault().post(getVoipStatus());
    }

    /**
     * Set the VOIP status.
     *
     * @param voipStatus The new VOIP status.
     */
    public void setVoipStatus(VOIPStatus voipStatus) {
        this.voipStatus = voipStatus;
    }

    /**
     * Enum defining the possible VOIP status values.
     */
    public enum VOIPStatus {
        unexpected,
        onConnecting,
        onConnected,
        onDisconnected,
        onDisconnectedError,
        receivePresenceEvents
    }

    /**
     * Get the name of the wrong app version.
     *
     * @return The name of the wrong app version.
     */
    public String getWrongAppVersionName() {
        return wrongAppVersionName;
    }

    /**
     * Set the name of the wrong app version.
     *
     * @param wrongAppVersionName The name of the wrong app version.
     */
    public void setWrongAppVersionName(String wrongAppVersionName) {
        this.wrongAppVersionName = wrongAppVersionName;
    }
}
