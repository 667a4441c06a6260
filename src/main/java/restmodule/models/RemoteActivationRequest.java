package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The device state reported for remote activation: the FCM token and the state of the
 * flashlight, the snapshot maker and the GPS ("ON"/"OFF"/"READY").
 */
public class RemoteActivationRequest extends BaseModel {

    @Expose
    @SerializedName("fcm_token")
    public String fcmToken;

    @Expose
    @SerializedName("state")
    public State state = new State();

    public static RemoteActivationRequest create(String fcmToken) {
        RemoteActivationRequest request = new RemoteActivationRequest();
        request.fcmToken = fcmToken;
        return request;
    }

    public static class State {
        @Expose
        @SerializedName("flashlight")
        public String flashlight;

        @Expose
        @SerializedName("snapshoter")
        public String snapshoter;

        @Expose
        @SerializedName("gps")
        public String gps;
    }
}
