/*
 * Thin asynchronous wrapper over the VoIP service, built with the critical UI client, the true
 * flag and the VoIP log level. Each method forwards its arguments and callback unchanged; cancel
 * alone adds a value of its own.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

import restmodule.models.VoipActiveCall;
import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.ResponseCallback;

public class RestVOIP extends Rest {

    private IRestApi.IVoip service;

    public RestVOIP() {
        service = createThreadService(IRestApi.IVoip.class, true,
                uiHTTPCriticalClient, LOG_LEVEL_VOIP);
    }

    public void getActiveCalls(String contactUuid, String orderBy, String order, Callback<VoipActiveCall> callback) {
        service.getActiveCalls(contactUuid, orderBy, order, callback);
    }

    public void postRefCode(String refCode, String refCodeUuid, Integer expDuration, String phoneUuid, Callback<VoipRefCode> callback) {
        service.postRefCode(refCode, refCodeUuid, expDuration, phoneUuid, callback);
    }

    public void deleteRefCode(int id, ResponseCallback callback) {
        service.deleteRefCode(id, callback);
    }

    public void getAudio(String audioId, Callback<VoipAudio> callback) {
        service.getAudio(audioId, callback);
    }

    public void cancel(String callId, ResponseCallback callback) {
        // The cancel time is the device clock at the moment of the call, formatted as an ISO
        // string, not a time the server supplies.
        String canceledAt = DateUtilities.getDateTimeAsISOString(new Date(System.currentTimeMillis()));
        service.cancel(callId, canceledAt, callback);
    }
}
