/*
 * Gives screens one method per server request, each handing a request-specific REST call a
 * callback bound to the caller's NetMetaData. NetCallback turns the reply into a sticky EventBus
 * event, so callers get results by subscribing rather than from a return value. On success a
 * NetEvent with the payload is posted; on failure an EventAlert with a status code and a readable
 * message. errorMessage builds that message from the server's JSON error body when it can.
 */
package com.zalrotia.sdk2.net;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.events.EventAlert;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import restmodule.models.AuthService;
import restmodule.models.BaseModel;
import restmodule.models.LvgSettings;
import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.RestManager;
import restmodule.net.rest.RestAuthService;
import restmodule.net.wrappers.ReportWrapper;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The network facade screens use. Each call goes out through the REST classes; its answer is
 * posted as a sticky NetEvent carrying the request's meta data, a failure as a sticky EventAlert
 * with the HTTP status (NETWORK_ERROR_CODE when the server could not be reached) and a message.
 */
public class Net {

    /**
     * The code reported when the request never got an HTTP response, because it failed at the
     * network level or failed before a response existed.
     */
    public static final int NETWORK_ERROR_CODE = -1;

    public void getSettings(NetMetaData metaData, String objectType, Integer objectId) {
        // The payload type in each NetCallback has to match what the REST call delivers, since
        // subscribers read it back through NetEvent's unchecked cast.
        RestManager.getPublic().getSettings(objectType, objectId, new NetCallback<LvgSettings>(metaData));
    }

    public void getSelfServiceTickets(NetMetaData metaData, Session session) {
        RestManager.getTicket().getSelfServiceTickets(session, new NetCallback<List<Ticket>>(metaData));
    }

    public void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int ticketId, String userUid) {
        RestManager.getTicket().getSelfServiceTicketDetails(session, ticketId, userUid, new NetCallback<TicketDetailed>(metaData));
    }

    public void getSearchTicket(NetMetaData metaData, String query) {
        RestManager.getTicket().getSearchTicket(query, new NetCallback<List<Ticket>>(metaData));
    }

    public void createNote(NetMetaData metaData, Integer ticketId, String content) {
        RestManager.getTicket().createNote(ticketId, content, new NetCallback<Note>(metaData));
    }

    /**
     * The payload is a Pagination of the page's notes.
     */
    public void getNotes(NetMetaData metaData, Integer ticketId, int page, int count) {
        RestManager.getTicket().getNotes(ticketId, page, count, new NetCallback<Pagination>(metaData));
    }

    public void getReportSettings(NetMetaData metaData, int ticketId) {
        RestManager.getTicket().getReportSettingsByTicketId(new NetCallback<ReportModel.Settings>(metaData), ticketId);
    }

    public void postReport(NetMetaData metaData, ReportWrapper reportWrapper) {
        RestManager.getTicket().postReport(new NetCallback<ReportModel.ReportResult>(metaData), reportWrapper);
    }

    /**
     * A VoIP token for calling the phone number about the ticket.
     */
    public void getCapabilityTokenByTicketId(NetMetaData metaData, Integer ticketId, String phone) {
        RestManager.getTicket().getCapabilityToken(ticketId, phone, new NetCallback<TwilioObject>(metaData));
    }

    public void resetPassword(NetMetaData metaData, String email) {
        RestManager.getPublic().resetPassword(email, new NetCallback<ResetPassword>(metaData));
    }

    public void getEnterpriseEndPoint(NetMetaData metaData, String enterpriseName) {
        new RestAuthService().getEnterpriseEndPoint(enterpriseName, new NetCallback<AuthService>(metaData));
    }

    /**
     * The profile of the signed-in user (the session the request's headers carry).
     */
    public void getUserProfile(Context context, NetMetaData metaData, Session session) {
        RestManager.getUser().getUserProfile(new NetCallback<UserProfile>(metaData));
    }

    /**
     * The payload is the user's profile whose uploading part says where to upload the file.
     */
    public void getS3UploadAvatarSettings(NetMetaData metaData, Session session, File file) {
        RestManager.getUser().getS3UploadAvatarSettings(file, new NetCallback<UserProfile>(metaData));
    }

    public void setInspectorAvailable(NetMetaData metaData, Location location, int periodSeconds) {
        RestManager.getUser().setInspectorAvailable(location, periodSeconds, new NetCallback<Response>(metaData));
    }

    public void deleteInspectorAvailable(NetMetaData metaData) {
        RestManager.getUser().deleteInspectorAvailable(new NetCallback<Response>(metaData));
    }

    /**
     * Posts the answer of one request.
     */
    private static class NetCallback<T> implements Callback<T> {

        /**
         * Returned unchanged in the posted event, so a subscriber can tell which request the
         * answer belongs to.
         */
        private final NetMetaData metaData;

        NetCallback(NetMetaData metaData) {
            this.metaData = metaData;
        }

        @Override
        public void success(T payload, Response response) {
            // A sticky post stays stored in EventBus until removed, so a screen that registers
            // after the answer arrived still receives it.
            EventBus.getDefault().postSticky(new NetEvent(metaData, payload));
        }

        @Override
        public void failure(RetrofitError error) {
            // Three cases. A NETWORK failure keeps -1 and the connection message. A failure with
            // an HTTP response, such as a 404, gets that status and the body's error text. Any
            // other failure without a response keeps -1 but uses the error's own message.
            int code = NETWORK_ERROR_CODE;
            String message = "No connection to the server. Please check your internet connection.";
            if (error.getKind() != RetrofitError.Kind.NETWORK) {
                message = error.getMessage();
                if (error.getResponse() != null) {
                    code = error.getResponse().getStatus();
                    message = errorMessage(error.getResponse());
                }
            }
            EventBus.getDefault().postSticky(new EventAlert(metaData, code, message));
        }
    }

    /**
     * The "error" text of the answer's JSON body, else its status and reason.
     */
    private static String errorMessage(Response response) {
        // Any failure while reading or parsing is swallowed on purpose, so a bad body falls back
        // to the status line instead of throwing.
        try {
            // Only a body fully held in memory as bytes is parsed; any other body type goes
            // straight to the fallback.
            if (response.getBody() instanceof TypedByteArray) {
                String body = new String(((TypedByteArray) response.getBody()).getBytes(), "UTF-8");
                JsonObject json = BaseModel.getGson().fromJson(body, JsonObject.class);
                // For a body like {"error":"Ticket closed"} the result is "Ticket closed". An
                // empty body parses to null, and a body without an "error" key also falls through.
                if (json != null && json.has("error")) {
                    return json.get("error").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
        // Fallback such as "500 Internal Server Error", made from the status code and reason
        // phrase.
        return response.getStatus() + " " + response.getReason();
    }
}
