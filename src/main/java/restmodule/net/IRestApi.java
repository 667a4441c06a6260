/*
 * Declares the server's HTTP calls as Retrofit 1 service interfaces grouped by area, binding each
 * path, verb, form field, query parameter and header to a method argument. Many calls appear in up
 * to three forms on one path: a void method whose trailing Callback receives the converted answer,
 * a blocking method that returns it or throws RetrofitError, and a method returning Observable.
 * Rest.createService builds a service from one of these interfaces. It wraps the service so each
 * Observable method becomes a deferred blocking call that runs on the subscribing thread and
 * reports failure through the Observable's error. Request and response JSON goes through
 * BaseModel's Gson, while retrofit.client.Response results reach the caller without conversion.
 */
package restmodule.net;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import restmodule.models.Assigned;
import restmodule.models.Attachment;
import restmodule.models.AuthService;
import restmodule.models.ChangePasswordResponse;
import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.Photo;
import restmodule.models.ResetPassword;
import restmodule.models.SelfServiceTicketsResults;
import restmodule.models.Session;
import restmodule.models.TicketsCount;
import restmodule.models.ValidApi;
import restmodule.models.Video;
import restmodule.models.VoipActiveCall;
import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.models.profile.UserProfile;
import restmodule.models.sync.SyncListRequest;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.models.ticket.shares.ShareResponse;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.ReportWrapper;
import restmodule.net.wrappers.TicketWrapper;
import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedOutput;

/**
 * The server's REST API, one Retrofit interface per group of calls. The stand-in API server
 * (stubs/java/com/zalrotia/standin/server) serves the same paths.
 */
public interface IRestApi {

    /**
     * Tickets, their notes, reports, shares and attachments. Location arguments of the create and
     * update calls are longitude first; those of the list calls latitude first. The trailing
     * boolean of the list and search calls asks for the mobile (short) form of each ticket.
     */
    interface ITicket {

        /**
         * Asynchronous create sent as a URL-encoded form; a null Double or String argument leaves
         * its field out of the form instead of sending an empty value.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        void postNew(@Field("reference_uid") String referenceUid, @Field("note") String note, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("video_capture") String videoCapture, Callback<Ticket> callback);

        /**
         * Same form as postNew; nothing is sent until the Observable is subscribed, and each new
         * subscription sends the request again.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        Observable<Ticket> rxPostNew(@Field("reference_uid") String referenceUid, @Field("note") String note, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("video_capture") String videoCapture);

        /**
         * Blocking create for background work; a network failure or a non-2xx status surfaces as a
         * thrown RetrofitError rather than a null result.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        Ticket postNewTicket(@Field("reference_uid") String referenceUid, @Field("note") String note, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("video_capture") String videoCapture);

        /**
         * The request id makes a retried create of the same offline ticket return the same ticket.
         */
        @POST("/api/tickets")
        Ticket postNewTicket(@Header("Request-Id") String requestId, @Body TicketWrapper ticket);

        /**
         * Partial update of an existing ticket; the int id fills the path, and a null within
         * leaves that field out of the form.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}")
        Observable<Ticket> rxPutNew(@Path("id") int id, @Field("reference_uid") String referenceUid, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("within") Integer within);

        /**
         * Custom fields are sent as form fields under their own names.
         */
        @FormUrlEncoded
        @POST("/api/tickets")
        void createTicket(@Field("reference_uid") String referenceUid, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("video_capture") String videoCapture, @FieldMap HashMap<String, String> customFields, Callback<Ticket> callback);

        /**
         * Sends the whole wrapper as a JSON body; a null id cannot fill the path, so Retrofit
         * refuses to build the request.
         */
        @PUT("/api/tickets/{id}")
        Ticket updateTicket(@Path("id") Integer id, @Body TicketWrapper ticket);

        /**
         * Same JSON update as the blocking overload, but the callback gets the detailed form of
         * the updated ticket.
         */
        @PUT("/api/tickets/{id}")
        void updateTicket(@Path("id") Integer id, @Body TicketWrapper ticket, Callback<TicketDetailed> callback);

        /**
         * Form-encoded update with the same fields as rxPutNew, delivered to a callback as the
         * short Ticket model.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}")
        void updateTicket(@Path("id") int id, @Field("reference_uid") String referenceUid, @Field("longitude") Double longitude, @Field("latitude") Double latitude, @Field("source_tag_id") String sourceTag, @Field("customer[first_name]") String firstName, @Field("customer[last_name]") String lastName, @Field("customer[address]") String address, @Field("customer[city]") String city, @Field("customer[state]") String state, @Field("customer[zip]") String zip, @Field("customer[account_uid]") String accountUid, @Field("within") Integer within, Callback<Ticket> callback);

        /**
         * Same request as the blocking updateTicket overload on the same path with the same JSON
         * body.
         */
        @PUT("/api/tickets/{id}")
        Ticket putTicket(@Path("id") Integer id, @Body TicketWrapper ticket);

        @GET("/api/tickets?sort=location")
        Observable<List<Ticket>> getTicketsOrderByLocation(@Query("page") int page, @Query("per_page") int count, @Query("within") Integer within, @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("mobile") boolean mobile);

        /**
         * Date-sorted page; page and per_page are primitives, so both are always sent.
         */
        @GET("/api/tickets?sort=date")
        Observable<List<Ticket>> getTicketsOrderByDate(@Query("page") int page, @Query("per_page") int count, @Query("mobile") boolean mobile);

        /**
         * Blocking form of getTicketsOrderByLocation, throwing RetrofitError on failure.
         */
        @GET("/api/tickets?sort=location")
        List<Ticket> getListTicketsOrderByLocation(@Query("page") int page, @Query("per_page") int count, @Query("within") Integer within, @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("mobile") boolean mobile);

        /**
         * Blocking form of getTicketsOrderByDate.
         */
        @GET("/api/tickets?sort=date")
        List<Ticket> getListTicketsOrderByDate(@Query("page") int page, @Query("per_page") int count, @Query("mobile") boolean mobile);

        /**
         * Callback form of the location-sorted page, with the same parameter rules.
         */
        @GET("/api/tickets?sort=location")
        void getOrderByLocation(@Query("page") int page, @Query("per_page") int count, @Query("within") Integer within, @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("mobile") boolean mobile, Callback<List<Ticket>> callback);

        /**
         * Callback form of the date-sorted page.
         */
        @GET("/api/tickets?sort=date")
        void getOrderByDate(@Query("page") int page, @Query("per_page") int count, @Query("mobile") boolean mobile, Callback<List<Ticket>> callback);

        /**
         * Free-text search; the query is URL-encoded into q, and a null query leaves q out.
         */
        @GET("/api/tickets/search")
        Observable<List<Ticket>> getTicketSearch(@Query("q") String query, @Query("mobile") boolean mobile);

        /**
         * Callback form of the search.
         */
        @GET("/api/tickets/search")
        void getTicketSearch(@Query("q") String query, @Query("mobile") boolean mobile, Callback<List<Ticket>> callback);

        /**
         * Tickets assigned to the signed-in user, whose session headers identify them; no paging
         * parameters.
         */
        @GET("/api/tickets/assigned")
        Observable<List<Ticket>> getRxTicketsAssignedToMe();

        /**
         * Blocking form of the assigned-tickets call.
         */
        @GET("/api/tickets/assigned")
        List<Ticket> getTicketsAssignedToMe();

        /**
         * Detailed form of one ticket.
         */
        @GET("/api/tickets/{id}")
        Observable<TicketDetailed> getTicketDetailed(@Path("id") int id);

        /**
         * Callback form of the detailed fetch.
         */
        @GET("/api/tickets/{id}")
        void getTicketDetailed(@Path("id") int id, Callback<TicketDetailed> callback);

        /**
         * Same path as the detailed fetch but read as the short Ticket model; the id is a String
         * placed into the path.
         */
        @GET("/api/tickets/{id}")
        void getTicketById(@Path("id") String id, Callback<Ticket> callback);

        /**
         * Observable overload with an int id, also read as the short Ticket model.
         */
        @GET("/api/tickets/{id}")
        Observable<Ticket> getTicketById(@Path("id") int id);

        /**
         * The self-service key and token go as headers and again as query parameters.
         */
        @GET("/api/self_service/tickets")
        void getSelfServiceTickets(@Header("Self-Service-Auth-Key") String headerKey, @Header("Self-Service-Auth-Token") String headerToken, @Query("scope") String scope, @Query("self_service_auth_key") String key, @Query("self_service_auth_token") String token, Callback<SelfServiceTicketsResults> callback);

        /**
         * userUid: the device's push token, registered for incoming calls about the ticket.
         */
        @GET("/api/self_service/tickets/{id}")
        void getSelfServiceTicketDetails(@Header("Self-Service-Auth-Key") String headerKey, @Header("Self-Service-Auth-Token") String headerToken, @Path("id") int id, @Query("self_service_auth_key") String key, @Query("self_service_auth_token") String token, @Query("user_uid") String userUid, Callback<TicketDetailed> callback);

        /**
         * Self-service notes are authorized by headers alone, unlike the ticket calls, which also
         * repeat the key and token in the query.
         */
        @GET("/api/self_service/tickets/{id}/notes")
        void getSelfServiceNotes(@Path("id") int id, @Query("page") int page, @Query("per_page") int count, @Header("Self-Service-Auth-Key") String key, @Header("Self-Service-Auth-Token") String token, Callback<List<Note>> callback);

        /**
         * Paged notes of a ticket for a signed-in user.
         */
        @GET("/api/tickets/{id}/notes")
        void getNotes(@Path("id") int id, @Query("page") int page, @Query("per_page") int count, Callback<List<Note>> callback);

        /**
         * Adds one note; the content goes as a single form field.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        void createNote(@Path("id") int id, @Field("content") String content, Callback<Note> callback);

        /**
         * Blocking form of createNote.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        Note createNote(@Path("id") int id, @Field("content") String content);

        /**
         * Creates several notes in one request from the JSON body and returns every created note.
         */
        @POST("/api/tickets/{id}/notes/bulk")
        List<Note> createBulkNote(@Path("id") int id, @Body NoteListRequest notes);

        /**
         * Observable form of a single-note create on the same path.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        Observable<Note> rxPostNote(@Path("id") int ticketId, @Field("content") String content);

        /**
         * Edits one note's content; both ids fill path segments.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/notes/{note_id}")
        Observable<Note> rxPutNote(@Path("id") int ticketId, @Path("note_id") int noteId, @Field("content") String content);

        /**
         * The JsonObject is written to the body as given, so the caller builds the bulk payload's
         * shape itself.
         */
        @POST("/api/tickets/{id}/notes/bulk")
        Observable<Note> rxPostNoteBulk(@Path("id") int ticketId, @Body JsonObject notes);

        /**
         * accept is sent as an integer form field, and the server's answer on the assignment goes
         * to the callback.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/assignment")
        void acceptAssignment(@Path("id") int id, @Field("accept") int accept, Callback<Assigned> callback);

        /**
         * Marks the job done; the completion time goes as a string exactly as the caller formats
         * it.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/job_complete")
        Ticket completeJob(@Path("id") int id, @Field("job_completed_at") String completedAt);

        /**
         * Callback form of completeJob.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/job_complete")
        void completeJob(@Path("id") int id, @Field("job_completed_at") String completedAt, Callback<Ticket> callback);

        /**
         * The arrival details go as a JSON body built from the wrapper.
         */
        @PUT("/api/tickets/{id}/arrival")
        void acceptArrival(@Path("id") int id, @Body AcceptArrivalWrapper arrival, Callback<Ticket> callback);

        /**
         * Records when the inspection finished, formatted by the caller.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/inspection_complete")
        void putInspectionComplete(@Path("id") int id, @Field("inspection_completed_at") String inspectionCompletedAt, Callback<Ticket> callback);

        /**
         * Report settings that do not depend on a ticket.
         */
        @GET("/api/reports/settings")
        void getReportSettings(Callback<ReportModel.Settings> callback);

        /**
         * Report settings for one ticket.
         */
        @GET("/api/tickets/{id}/reports/settings")
        void getReportSettingsByTicketId(@Path("id") int ticketId, Callback<ReportModel.Settings> callback);

        /**
         * The most recent report of a ticket.
         */
        @GET("/api/tickets/{id}/reports/last")
        void getReport(@Path("id") int ticketId, Callback<ReportModel.ReportResult> callback);

        /**
         * Creates a report; which ticket it belongs to travels inside the JSON body.
         */
        @POST("/api/reports")
        void postReport(@Body ReportWrapper report, Callback<ReportModel.ReportResult> callback);

        /**
         * Because the callback type is retrofit.client.Response, the raw answer, including the
         * file bytes, reaches the callback without Gson conversion; the token goes as the t query
         * parameter.
         */
        @GET("/api/content_entities/{id}/download")
        void downloadFile(@Path("id") String id, @Query("t") String token, Callback<Response> callback);

        /**
         * Each address in the list becomes its own emails[] field, e.g. emails[]=a&emails[]=b, so
         * one request shares with several addresses.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/shares")
        void createTicketShares(@Path("id") int id, @Field("emails[]") List<String> emails, @Field("message") String message, Callback<List<ShareResponse>> callback);

        /**
         * Current shares of a ticket.
         */
        @GET("/api/tickets/{id}/shares")
        void getTicketShares(@Path("id") int id, Callback<List<ShareResponse>> callback);

        /**
         * A share is removed by its own id, not the ticket's, on a path outside the ticket.
         */
        @DELETE("/api/shares/{id}")
        void deleteShare(@Path("id") int shareId, Callback<ShareResponse> callback);

        /**
         * phone: the number the call goes to.
         */
        @GET("/api/tickets/{id}/voip_token")
        void getCapabilityToken(@Path("id") int id, @Query("phone") String phone, Callback<TwilioObject> callback);

        /**
         * Creates the attachment record; the answer says where to upload the file.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/attachments")
        Attachment createAttachment(@Header("Request-Id") String requestId, @Path("id") int ticketId, @Field("title") String title, @Field("file_path") String filePath, @Field("file_size") long fileSize, @Field("file_checksum") String checksum, @Field("file_extension") String fileExtension, @Field("mime_type") String mimeType, @Field("taken_at") String createdAt, @Field("created_at") String createdAtAgain);
    }

    /**
     * Calls on the app and the account: versions, settings, sign-in, passwords, upload state,
     * sync errors and deep links.
     */
    interface IPublic {

        /**
         * Versions the server accepts for this app, OS and app version.
         */
        @GET("/api/versions")
        void getApiVersions(@Query("app") String app, @Query("os") String os, @Query("app_version") String appVersion, Callback<List<ValidApi>> callback);

        /**
         * Settings scoped to an object when objectType and objectId are given; a null objectId
         * drops that query parameter.
         */
        @GET("/api/settings")
        void getSettings(@Query("app") String app, @Query("os") String os, @Query("app_version") String appVersion, @Query("object_type") String objectType, @Query("object_id") Integer objectId, Callback<LvgSettings> callback);

        /**
         * Blocking form of getSettings.
         */
        @GET("/api/settings")
        LvgSettings getSettings(@Query("app") String app, @Query("os") String os, @Query("app_version") String appVersion, @Query("object_type") String objectType, @Query("object_id") Integer objectId);

        /**
         * Sign-in with email and password as form fields; the session comes back to the callback.
         */
        @FormUrlEncoded
        @POST("/api/auth")
        void postAuth(@Field("email") String user, @Field("password") String password, Callback<Session> callback);

        /**
         * Starts a password reset for the given email.
         */
        @FormUrlEncoded
        @POST("/api/password/reset")
        void postResetPassword(@Field("email") String email, Callback<ResetPassword> callback);

        /**
         * Every map entry becomes a form field named by its key, so the caller picks the field
         * names.
         */
        @FormUrlEncoded
        @PUT("/api/password")
        void putNewPassword(@FieldMap Map<String, String> fields, Callback<ChangePasswordResponse> callback);

        /**
         * Reports upload progress of one file; the raw Response is returned, and a non-2xx status
         * throws RetrofitError.
         */
        @FormUrlEncoded
        @PUT("/api/uploads/progress")
        Response updateProgressUpload(@Field("file_type") String fileType, @Field("uuid") String uuid, @Field("checksum") String checksum);

        /**
         * Asks whether one file's upload is complete.
         */
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        Response checkIfUploadCompleted(@Field("file_type") String type, @Field("uuid") String uuid, @Field("checksum") String checksum);

        /**
         * Same path with only a sync field, leaving file_type, uuid and checksum out of the form.
         */
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        Response checkIfUploadCompleted(@Field("sync") String sync);

        /**
         * Sends the collected sync errors as one JSON body.
         */
        @POST("/api/sync_errors")
        Response uploadSyncError(@Body SyncListRequest syncListRequest);

        /**
         * Sends a deep-link URL; the answer is read as a tickets count.
         */
        @FormUrlEncoded
        @POST("/api/deep_links")
        void sendDeepLink(@Field("url") String url, Callback<TicketsCount> callback);
    }

    /**
     * Creating the record of a photo to upload, with its thumbnail.
     */
    interface IPhoto {

        /**
         * Multipart request: each String becomes a text part and a null one is left out, while the
         * thumbnail goes as its own TypedOutput; numbers and the timestamp are passed as
         * already-formatted strings.
         */
        @Multipart
        @POST("/api/photos")
        Photo createPhoto(@Header("Request-Id") String requestId, @Part("demonstration_uuid") String demonstrationUUID, @Part("parent_video_uuid") String parentVideoUUID, @Part("latitude") String latitude, @Part("longitude") String longitude, @Part("file_size") String fileSize, @Part("file_checksum") String checksum, @Part("video_timestamp") String videoTimestamp, @Part("thumbnail") TypedOutput thumbnail, @Part("app_id") String appId, @Part("device_uuid") String deviceUUID, @Part("local_path") String localPath, @Part("title") String title, @Part("taken_at") String createdAt);
    }

    /**
     * VoIP calls, reference codes and call audio.
     */
    interface IVoip {

        /**
         * Active calls of a contact, with sort field and direction as query parameters.
         */
        @GET("/api/voip/calls")
        void getActiveCalls(@Query("contact_uuid") String contactUuid, @Query("order_by") String orderBy, @Query("order") String order, Callback<VoipActiveCall> callback);

        /**
         * Registers a reference code for a phone; a null expiration duration leaves that field
         * out.
         */
        @FormUrlEncoded
        @POST("/api/voip/ref_codes")
        void postRefCode(@Field("ref_code") String refCode, @Field("ref_code_uuid") String refCodeUuid, @Field("expiration_duration") Integer expDuration, @Field("phone_uuid") String phoneUuid, Callback<VoipRefCode> callback);

        /**
         * ResponseCallback takes the raw Response, so no body is converted on success.
         */
        @DELETE("/api/voip/ref_codes/{id}")
        void deleteRefCode(@Path("id") int id, ResponseCallback callback);

        /**
         * Audio of a call, looked up by its string id.
         */
        @GET("/api/voip/audios/{id}")
        void getAudio(@Path("id") String audioId, Callback<VoipAudio> callback);

        /**
         * Cancels a call, sending the caller-formatted cancel time; the answer is taken raw.
         */
        @FormUrlEncoded
        @PUT("/api/voip/calls/{id}/cancel")
        void cancel(@Path("id") String callId, @Field("canceled_at") String canceledAt, ResponseCallback callback);
    }

    /**
     * The lookup service that names the API server of an enterprise or a self-service customer.
     */
    interface IAuthService {

        /**
         * Production lookup of an enterprise; the name is URL-encoded into the path.
         */
        @GET("/production/enterprises/{name}")
        void getEnterpriseEndPointProduction(@Path("name") String enterpriseName, Callback<AuthService> callback);

        /**
         * Staging lookup of an enterprise.
         */
        @GET("/staging/enterprises/{name}")
        void getEnterpriseEndPointStaging(@Path("name") String enterpriseName, Callback<AuthService> callback);

        /**
         * Production lookup of a self-service customer.
         */
        @GET("/production/customers/{name}")
        void getSelfServiceEndPointProduction(@Path("name") String customerName, Callback<AuthService> callback);

        /**
         * Staging lookup of a self-service customer.
         */
        @GET("/staging/customers/{name}")
        void getSelfServiceEndPointStaging(@Path("name") String customerName, Callback<AuthService> callback);
    }

    /**
     * The signed-in user: profile, avatar upload, and availability as an inspector.
     */
    interface IUser {

        /**
         * Profile of the user the session headers belong to.
         */
        @GET("/api/profile")
        void getUserProfile(Callback<UserProfile> callback);

        /**
         * The answer's uploading part says where to upload the new avatar.
         */
        @FormUrlEncoded
        @POST("/api/profile/avatar")
        void getS3UploadAvatarSettings(@Field("file_name") String fileName, @Field("file_size") long fileSize, Callback<UserProfile> callback);

        /**
         * Marks the inspector available at a position for periodSeconds; all three are primitives
         * and always sent.
         */
        @FormUrlEncoded
        @POST("/api/inspector/availability")
        void setInspectorAvailable(@Field("latitude") double latitude, @Field("longitude") double longitude, @Field("period") int periodSeconds, Callback<Response> callback);

        /**
         * Clears the inspector's availability; the raw answer goes to the callback.
         */
        @DELETE("/api/inspector/availability")
        void deleteInspectorAvailable(Callback<Response> callback);
    }

    /**
     * Live streams: a demonstration (stream session) of a ticket and its video.
     */
    interface IStream {

        /**
         * Opens a stream session for a ticket with its start time.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/demonstrations")
        Demonstration createDemonstration(@Path("id") int ticketId, @Field("started_at") String startedAt);

        /**
         * Creates the video record from the JSON-serialized Video and returns the server's version
         * of it.
         */
        @POST("/api/videos")
        Video createVideo(@Body Video video);

        /**
         * Keep-alive of a stream carrying the duration so far; the answer stays a raw JSON tree.
         */
        @FormUrlEncoded
        @POST("/api/videos/{uuid}/heartbeats")
        JsonObject heartbeat(@Path("uuid") String videoUUID, @Field("stream_duration") long streamDuration);

        /**
         * Records a stream event with its reason; the raw Response is returned.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{id}/stream_events")
        Response streamEvent(@Path("id") int demonstrationId, @Field("video_uuid") String videoUUID, @Field("reason") String reason);
    }
}
