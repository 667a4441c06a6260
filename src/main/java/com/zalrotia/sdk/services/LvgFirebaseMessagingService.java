package com.zalrotia.sdk.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the pushes: Twilio call pushes go to VoipController; any other push names its command
 * in "type" (remote_activation with "action" snapshot, gps, flashlight_on or flashlight_off;
 * refresh; stream_start; stream_stop; block_time; block_claims; unblock_claims).
 */
public class LvgFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FCM.registerFirebaseDatabaseByToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (VoipController.handlePush(data)) {
            CommonSingleton.getInstance().setFcmLastVoip();
            return;
        }
        String type = data.get("type");
        CommonSingleton.getInstance().setFcmLastCommand(type);
        if (type == null) {
            return;
        }
        boolean streaming = CommonSingleton.getInstance().isStreaming();
        switch (type) {
            case "remote_activation":
                String action = data.get("action");
                EventRemoteActivation event = new EventRemoteActivation();
                event.takeSnapshotAction = "snapshot".equals(action);
                event.enableGPS = "gps".equals(action);
                event.flashlightTurnOn = "flashlight_on".equals(action);
                event.flashlightTurnOff = "flashlight_off".equals(action);
                EventBus.getDefault().post(event);
                break;
            case "refresh":
                EventRefreshClaimDetail.post();
                break;
            case "stream_start":
            case "stream_stop":
                // The stream toggles only when it is not yet in the state asked for.
                if (streaming != "stream_start".equals(type)) {
                    EventToggleStream.postToggleStream();
                }
                break;
            case "block_time":
                EmailBlockHelper.blockTimeByFCM(remoteMessage);
                break;
            case "block_claims":
                EmailBlockHelper.blockClaimsByFCM(remoteMessage);
                break;
            case "unblock_claims":
                EmailBlockHelper.unblockClaimsByFCM();
                break;
        }
    }
}
