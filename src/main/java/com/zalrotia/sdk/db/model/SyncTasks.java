/*
 * Stores pending offline work as rows of the sync_tasks table through ActiveAndroid and later
 * replays that work against the REST backend. The addTask overloads turn a ticket, an arrival
 * confirmation, a note, an email, an upload notification or a report into JSON, then either update
 * an existing row (found by claim id or by hash) or insert a new one. runSyncTicketSyncTasks
 * drains the queue in a fixed order: reports, emails, upload checks, locally created claims,
 * ticket updates, job completions, notes and finally arrival confirmations.
 * runAsyncTicketSyncTasks runs that drain through CommonSingleton.submit and reports the result
 * through OnSync, and updateOfflineData moves files and a queued task from a local ticket id to
 * the id the server assigned.
 */
package com.zalrotia.sdk.db.model;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.SendEmail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.BaseModel;
import restmodule.models.Email;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.RestManager;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each row is one queued operation; the type column decides which payload class json holds and
 * which drain step consumes the row.
 */
@Table(name = "sync_tasks", id = "_id")
public class SyncTasks extends Model {

    private static final String TAG = SyncTasks.class.getSimpleName() + "Debug";
    /**
     * 86,400,000 ms: after an HTTP failure, an upload check sends at most one error email per day
     * per row.
     */
    private static final long NOTIFY_FILES_DELAY = TimeUnit.DAYS.toMillis(1);
    /**
     * 60,000 ms: the shortest gap between two post attempts for the same offline report.
     */
    private static final long REPORT_DELAY = TimeUnit.MINUTES.toMillis(1);


    /**
     * Used to find emails, upload notifications and reports again and to delete them; the ticket
     * and note overloads never set it.
     */
    @Column(name = "task_hash")
    private String taskHash;
    /**
     * Claim or ticket id the task belongs to; updateOfflineData rewrites it once the server
     * assigns a real id.
     */
    @Column(name = "remoteId")
    private int remoteId;
    /**
     * Drains read rows newest first by this column, and the upload and report steps also use it to
     * space out retries.
     */
    @Column(name = "timestamp")
    private Date timestamp;
    /**
     * Set only by the arrival and upload-notification overloads.
     */
    @Column(name = "Claims")
    private Claims claim;
    @Column(name = "type")
    private Type type;
    @Column(name = "json")
    private String json;

    /**
     * Counts rows of every type, including tasks that are waiting for a delay to pass.
     */
    public static int getAllTasksCount() {
        return new Select().from(SyncTasks.class).count();
    }

    public SyncTasks() {
    }

    public String getTaskHash() {
        return taskHash;
    }

    public void setTaskHash(String taskHash) {
        this.taskHash = taskHash;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Claims getClaim() {
        return claim;
    }

    public void setClaim(Claims claim) {
        this.claim = claim;
    }


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }


    /**
     * Update or insert keyed by ticket id and type, so repeated edits of one ticket keep a single
     * row holding the latest snapshot. Example: two PUT_TICKET calls for ticket 42 leave one row
     * whose json is the second ticket.
     */
    public static void addTask(Type type, Ticket ticket) {
        if (type == null || ticket == null) {

            return;
        }
        // Gson needs the runtime Type from a TypeToken subclass to serialize into the exact Ticket
        // shape that the drain later decodes.
        final java.lang.reflect.Type TICKET_TYPE = new TypeToken<Ticket>() {
        }.getType();
        String jsonTicket = BaseModel.getGson().toJson(ticket, TICKET_TYPE);
        SyncTasks syncTasks = new Select().from(SyncTasks.class)
                .where("remoteId=? and type=?", ticket.getId(), type).executeSingle();
        if (syncTasks == null) {
            syncTasks = new SyncTasks();
        }
        syncTasks.type = type;
        syncTasks.json = jsonTicket;
        syncTasks.timestamp = new Date();
        syncTasks.remoteId = ticket.getId();
        // save() inserts a row that is new and updates one that was found by the query.
        syncTasks.save();
    }

    /**
     * Only CONFIRM_ARRIVAL with a non-null wrapper is stored; any other type is ignored without a
     * message. The same update-or-insert by claim id applies.
     */
    public static void addTask(Type type, AcceptArrivalWrapper acceptArrival) {
        if (type == Type.CONFIRM_ARRIVAL && acceptArrival != null) {
            final java.lang.reflect.Type ACCEPT_ARRIVAL_TYPE = new TypeToken<AcceptArrivalWrapper>() {
            }.getType();
            String jsonAcceptArrival = BaseModel.getGson().toJson(acceptArrival, ACCEPT_ARRIVAL_TYPE);
            SyncTasks syncTasks = new Select().from(SyncTasks.class)
                    .where("remoteId=? and type=?", acceptArrival.getClaimId(), type).executeSingle();
            if (syncTasks == null) {
                syncTasks = new SyncTasks();
            }
            syncTasks.type = type;
            syncTasks.json = jsonAcceptArrival;
            syncTasks.timestamp = new Date();
            syncTasks.remoteId = acceptArrival.getClaimId();
            syncTasks.taskHash = acceptArrival.getHash();
            syncTasks.claim = Claims.getClaimById(acceptArrival.getClaimId());
            syncTasks.save();
        }
    }

    /**
     * Keeps one CREATE_NOTE row per claim holding a NoteListRequest. Each call decodes the stored
     * list, adds the note and encodes it again. Example: notes A then B for claim 7 give one row
     * containing [B, A].
     */
    public static void addTask(Note note) {
        if (note == null) {
            return;
        }

        SyncTasks syncTasks = new Select().from(SyncTasks.class)
                .where("remoteId=? and type=?", note.getClaimId(), Type.CREATE_NOTE).executeSingle();

        if (syncTasks == null) {
            syncTasks = new SyncTasks();
        }
        syncTasks.type = Type.CREATE_NOTE;
        final java.lang.reflect.Type NOTE_LIST_TYPE = new TypeToken<NoteListRequest>() {
        }.getType();
        NoteListRequest noteList = new NoteListRequest();
        // A newly created row has null json, so it starts from an empty NoteListRequest instead of
        // decoding.
        if (syncTasks.json != null) {
            noteList = BaseModel.getGson().fromJson(syncTasks.json, NOTE_LIST_TYPE);
        }
        // Index 0 keeps the newest note first in the stored list.
        noteList.notes.add(0, note);
        syncTasks.json = BaseModel.getGson().toJson(noteList, NOTE_LIST_TYPE);
        syncTasks.timestamp = new Date();
        syncTasks.remoteId = note.getClaimId();
        syncTasks.save();
    }

    /**
     * Emails are matched by their own hash. Email builds or refreshes the row, and after the
     * commit the full drain runs at once on the calling thread, so this call waits on every
     * network step of runSyncTicketSyncTasks.
     */
    public static void addTask(Email email) {
        if (email == null || email.isEmpty()) {
            return;
        }
        final String hash = email.getHash();
        SyncTasks syncTasks = new Select().from(SyncTasks.class)
                .where("task_hash=? and type=?", hash, Type.SEND_EMAIL).executeSingle();

        // check if exist task
        if (syncTasks != null) {
            syncTasks = email.updateExistSyncTask(syncTasks);
        } else {
            syncTasks = email.getSyncTask();
        }

        // The transaction commits the row before the drain that follows reads the SEND_EMAIL rows.
        ActiveAndroid.beginTransaction();
        try {
            syncTasks.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        runSyncTicketSyncTasks();
    }

    /**
     * Only NOTIFY_UPLOAD_COMPLETE is handled; for any other type nothing is stored.
     */
    public static void addTask(Type type, UploadFiles uploadFiles) {
        switch (type) {
            case NOTIFY_UPLOAD_COMPLETE:
                // The sync timestamp is set to 0 before encoding, so two snapshots of one upload
                // that differ only in that field produce the same JSON and the same
                // String.hashCode key, and the second is skipped.
                uploadFiles.setSyncTimestamp(0);
                final String json = BaseModel.getGson().toJson(uploadFiles, UploadFiles.getTypeToken());
                final String hash = json.hashCode() + "";

                if (getTaskByHash(hash) == null) {
                    SyncTasks syncTasks = new SyncTasks();
                    syncTasks.setTaskHash(hash);
                    syncTasks.setClaim(uploadFiles.getClaims());
                    syncTasks.setRemoteId(uploadFiles.getClaimId());
                    syncTasks.setType(Type.NOTIFY_UPLOAD_COMPLETE);
                    syncTasks.setJson(json);
                    syncTasks.setTimestamp(new Date());
                    syncTasks.save();
                }
                break;
            default:

                break;

        }
    }

    /**
     * Each report gets its own new row with no merging; when ReportWrapper.toJson returns null
     * nothing is saved. The epoch-0 timestamp lets the first drain pass the REPORT_DELAY check
     * right away.
     */
    public static void addTask(ReportWrapper wrapper) {
        final String json = ReportWrapper.toJson(wrapper);
        if (json == null) {
            return;
        }
        SyncTasks syncTasks = new SyncTasks();
        syncTasks.setTimestamp(new Date(0));
        syncTasks.setJson(json);
        syncTasks.setType(Type.OFFLINE_REPORT);
        // The hash here only labels the row in syncReports log lines; this method does no
        // duplicate check.
        syncTasks.setTaskHash(json.hashCode() + "");
        syncTasks.save();
    }

    /**
     * A null or empty hash returns null without a query; the match ignores type.
     */
    private static SyncTasks getTaskByHash(String hash) {
        if (TextUtils.isEmpty(hash)) {
            return null;
        }
        return new Select().from(SyncTasks.class).where("task_hash = ?", hash).executeSingle();
    }

    public static void removeEmailSyncTask(String emailHash) {
        removeSyncTask(emailHash, Type.SEND_EMAIL);
    }

    /**
     * A null or empty hash makes this a no-op; otherwise rows matching both hash and type are
     * deleted.
     */
    public static void removeSyncTask(String hash, Type type) {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        new Delete().from(SyncTasks.class).where("task_hash=? and type=?", hash, type).execute();
    }

    /**
     * Stored in the type column and used as the query value by every drain step.
     */
    public enum Type {
        PUT_TICKET,
        CREATE_NOTE,
        JOB_COMPLETE,
        SEND_EMAIL,
        NOTIFY_UPLOAD_COMPLETE,
        OFFLINE_REPORT,
        CONFIRM_ARRIVAL
    }

    /**
     * Synchronized on the class, so the drains started by addTask(Email) and by
     * runAsyncTicketSyncTasks never overlap. Returns null when every stage finishes. A
     * RetrofitError in a ticket, job or note stage returns that error at once and leaves the later
     * stages, including arrivals, for the next call.
     */
    public static synchronized SyncOfflineDataError runSyncTicketSyncTasks() {
        Log.d(TAG, "runSyncTicketSyncTasks()");
        syncReports();
        syncEmails();
        syncCompleteFiles();

        // Claims created offline that the server does not know yet; each one is posted as a new
        // ticket.
        List<Claims> allLocalClaims = Claims.getAllLocalClaims();
        for (Claims claim : allLocalClaims) {
            try {
                // The request id is stored before the post, so a retry after a failed or lost
                // response sends the same id to postNewTicket.
                if (claim.getRequestID() == null) {
                    claim.setRequestID(FileUtils.getRequestUUID());
                    claim.save();
                }

                Ticket ticketAsMsg = Claims.toTicket(claim);
                Ticket createdTicket = RestManager.getTicket().postNewTicket(claim.getUser(),
                        claim.getRequestID(), ticketAsMsg);

                Audit.add(JSONAudit.create().objectType("ticket")
                        .objectId(String.valueOf(createdTicket.getId()))
                        .eventType("create").eventStatus("success").level("tenant"));

                // The local id and the server id are recorded, published in the event and passed
                // to updateOfflineData, so files and a queued task follow the ticket to its new
                // id.
                int localTicketId = claim.getTicketId();
                CommonSingleton.getInstance().storeRecentlyUpdatedClaims(localTicketId, createdTicket.getId());

                createdTicket.toLocalModel(localTicketId).save();
                EventSyncClaimComplete.post(localTicketId, createdTicket.getId());
                updateOfflineData(localTicketId, createdTicket);
            } catch (ENoAuthSession eAuth) {
                Log.e(TAG, SyncOfflineDataError.SyncType.ERROR_TICKET_NO_USER_AUTH);
            } catch (EUserFromOtherTenant diffTenantEx) {
                Log.e(TAG, SyncOfflineDataError.SyncType.ERROR_TICKET_FROM_OTHER_TENANT);
            } catch (RetrofitError e) {
                return new SyncOfflineDataError(SyncOfflineDataError.SyncType.ERROR_TICKET, e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Put ticket network call
        List<SyncTasks> listPutTicketTask = new Select().from(SyncTasks.class)
                .where("type=?", Type.PUT_TICKET).orderBy("timestamp desc")
                .execute();
        if (listPutTicketTask == null) {
            listPutTicketTask = new ArrayList<>();
        }
        final java.lang.reflect.Type TICKET_TYPE = new TypeToken<Ticket>() {
        }.getType();
        for (SyncTasks syncTask : listPutTicketTask) {
            Ticket ticket = BaseModel.getGson().fromJson(syncTask.json, TICKET_TYPE);
            // A queued ticket without an owner gets the current login's profile; without a profile
            // it is sent unchanged.
            if (ticket.getOwner() == null) {
                UserProfile userProfile = Users.getCurrentUserLogin().getUserProfile();
                if (userProfile != null) {
                    ticket.setOwner(userProfile);
                    ticket.setOwnerId(userProfile.getId());
                }
            }
            try {
                Ticket updatedTicket = RestManager.getTicket().updateTicket(ticket);

                updatedTicket.toLocalModel(updatedTicket.getId()).save();
                // The task is deleted only after the update and the local save both succeed, so a
                // failed call keeps it queued for the next drain.
                updateOfflineData(ticket.getId(), updatedTicket);
                syncTask.delete();
            } catch (RetrofitError e) {
                return new SyncOfflineDataError(SyncOfflineDataError.SyncType.ERROR_TICKET_SYNC_TASK, e);
            }
        }

        // Job complete network calls
        List<SyncTasks> listJobCompleteTasks = new Select().from(SyncTasks.class)
                .where("type=?", Type.JOB_COMPLETE).orderBy("timestamp desc")
                .execute();
        // Rows are deleted one by one as each call succeeds; a failure returns and leaves the rest
        // of the rows queued.
        for (SyncTasks syncTasks : listJobCompleteTasks) {
            try {
                int remoteId = syncTasks.getRemoteId();
                RestManager.getTicket().completeJobSync(remoteId);
                syncTasks.delete();
            } catch (RetrofitError e) {
                return new SyncOfflineDataError(SyncOfflineDataError.SyncType.ERROR_TICKET_JOB_COMPLETE, e);
            }
        }

        // create note network calls
        List<SyncTasks> listTasks = new Select().from(SyncTasks.class)
                .where("type=?", Type.CREATE_NOTE).orderBy("timestamp desc")
                .execute();
        if (listTasks == null) {
            listTasks = new ArrayList<>();
        }
        final java.lang.reflect.Type NOTE_LIST_TYPE = new TypeToken<NoteListRequest>() {
        }.getType();
        for (SyncTasks syncTasks : listTasks) {
            int remoteId = syncTasks.getRemoteId();
            NoteListRequest listNotes = BaseModel.getGson().fromJson(syncTasks.json, NOTE_LIST_TYPE);
            // Rows without a claim id, or whose claim is missing or still local, are skipped and
            // stay queued until the claim has a server identity.
            if (remoteId == 0) {
                continue;
            }
            Claims claim = Claims.getClaimById(remoteId);
            if (claim == null || claim.isLocal()) {
                continue;
            }
            try {
                if (listNotes != null) {
                    // Note and claim ids are cleared before upload; the target ticket is given
                    // only by the remoteId argument.
                    for (Note note : listNotes.notes) {
                        note.setId(null);
                        note.setClaimId(null);
                    }
                }
                RestManager.getTicket().createBulkNote(remoteId, listNotes);
                syncTasks.delete();
            } catch (RetrofitError e) {
                return new SyncOfflineDataError(SyncOfflineDataError.SyncType.ERROR_TICKET_SYNC_TASK, e);
            }
        }
        // Reached only when no earlier stage returned an error.
        syncAcceptArrivalTasks();
        return null;
    }

    /**
     * Replays each CONFIRM_ARRIVAL row only when its inspector is the same user as the current
     * login. Rows without an inspector are skipped, and rows from a different user are only
     * logged.
     */
    private static void syncAcceptArrivalTasks() {
        List<SyncTasks> listTasks = new Select().from(SyncTasks.class)
                .where("type=?", Type.CONFIRM_ARRIVAL).orderBy("timestamp desc")
                .execute();
        // An empty or null result returns early without building the TypeToken.
        if (listTasks == null || listTasks.size() <= 0) {
            return;
        }
        for (SyncTasks syncTasks : listTasks) {
            final java.lang.reflect.Type ACCEPT_ARRIVAL_TYPE = new TypeToken<AcceptArrivalWrapper>() {
            }.getType();
            AcceptArrivalWrapper acceptArrival =
                    BaseModel.getGson().fromJson(syncTasks.getJson(), ACCEPT_ARRIVAL_TYPE);
            final Users inspector = acceptArrival.getInspector();
            if (inspector != null) {
                final Users currentUserLogin = Users.getCurrentUserLogin();
                if (Users.isTheSameUser(inspector, currentUserLogin)) {
                    // TODO add success/bad response
                    RestManager.getTicket().acceptArrival(acceptArrival, acceptArrival.getClaimId(), null);
                } else {
                    Log.d(TAG, "different users, sync of arrival not be available. "
                            + inspector.getEmail() + " != " + currentUserLogin.getEmail()
                            + ", task = " + syncTasks.getJson());
                }
            }
        }
    }

    /**
     * Handles at most 2000 upload notifications per pass. A successful server check removes the
     * row by its hash. An HTTP error sends a throttled error email. Other RetrofitError kinds
     * leave the row for the next pass, and any other exception ends the pass after printing the
     * stack trace.
     */
    private static void syncCompleteFiles() {
        try {
            List<SyncTasks> filesList = new Select().from(SyncTasks.class)
                    .where("type=?", Type.NOTIFY_UPLOAD_COMPLETE).limit(2000)
                    .execute();

            if (filesList == null) {
                return;
            }
            for (SyncTasks tasks : filesList) {
                if (TextUtils.isEmpty(tasks.getJson())) {
                    continue;
                }
                UploadFiles uploadFiles = BaseModel.getGson().fromJson(tasks.getJson(), UploadFiles.getTypeToken());

                try {
                    RestManager.getPublic().checkIfUploadCompleted(uploadFiles.getTypeAsString(),
                            uploadFiles.getFileUUID(), uploadFiles.getChecksum());
                    removeSyncTask(tasks.getTaskHash(), Type.NOTIFY_UPLOAD_COMPLETE);
                } catch (RetrofitError error) {
                    switch (error.getKind()) {
                        case HTTP:
                            // status other than 2XX, but we can post message
                            final Date date = tasks.getTimestamp();
                            final Date currentDate = new Date();
                            final long timeStamp = date.getTime();
                            // Example: a row stamped Monday 10:00 that fails on Tuesday at 11:00
                            // passes the check, so its timestamp moves to now and one email is
                            // sent; another failure on Tuesday at 12:00 sends nothing.
                            if (timeStamp + NOTIFY_FILES_DELAY < currentDate.getTime()) {
                                tasks.setTimestamp(currentDate);
                                tasks.save();
                                Email.sendError("CRITICAL", "Can,t check upload completed.", uploadFiles, error);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole SEND_EMAIL list to SendEmail.syncEmailsList, which does the sending;
     * nothing is called for an empty list.
     */
    private static void syncEmails() {
        List<SyncTasks> syncEmails = getSyncByType(Type.SEND_EMAIL);
        if (!syncEmails.isEmpty()) {
            SendEmail.syncEmailsList(syncEmails);
        }
    }

    /**
     * For each OFFLINE_REPORT row: decode it, match each photo hash against UploadFiles records,
     * apply the throttle, then post without waiting. A report is held back when any referenced
     * file record has a status other than -6; such a report is still stamped but not posted.
     */
    private static void syncReports() {
        Log.d(TAG, "syncReports!");
        final List<SyncTasks> syncReportsList = getSyncByType(Type.OFFLINE_REPORT);
        final long currentTimeMillis = System.currentTimeMillis();
        for (final SyncTasks syncTask : syncReportsList) {
            if (TextUtils.isEmpty(syncTask.getJson())) {
                continue;
            }
            final ReportWrapper report = ReportWrapper.fromJson(syncTask.getJson());
            if (report == null) {
                continue;
            }
            Log.d(TAG, "post report " + syncTask.getTaskHash());
            boolean isOfflineStatus = false;
            for (ReportWrapper.ReportPhotos reportPhotos : report.reportPhotos) {
                final String uuidHash = reportPhotos.getUuidHash();
                Log.d(TAG, "check photo for hash " + uuidHash);
                // A hash with no photo record is looked up again as an attachment.
                UploadFiles photoFile = UploadFiles.getPhotoFileByHash(uuidHash);
                if (photoFile == null) {
                    photoFile = UploadFiles.getAttachmentFileByHash(uuidHash);
                }
                if (photoFile != null && -6 != photoFile.getStatus()) {
                    isOfflineStatus = true;
                    Log.e(TAG, "non synchronized file! status " + photoFile.getStatus() + ", path " + photoFile.getFilePath());
                }
                if (photoFile != null) {
                    String realFileUUID = photoFile.getPhotoUUID();
                    if (TextUtils.isEmpty(realFileUUID)) {
                        realFileUUID = photoFile.getAttachmentUUID();
                    }

                    final String reportPhotoHash = reportPhotos.getUuidHash();
                    // When the file record holds a UUID different from the hash in the report, the
                    // report entry is rewritten and the row saved at once. Example: entry "h1"
                    // with file UUID "u9" becomes "u9".
                    if (!TextUtils.isEmpty(realFileUUID) && !realFileUUID.equals(reportPhotoHash)) {
                        // hash fixed. Update!
                        Log.d(TAG, "Change local hash! from " + reportPhotoHash + " to " + realFileUUID);

                        reportPhotos.setUuidHash(realFileUUID);
                        syncTask.setJson(ReportWrapper.toJson(report));
                        syncTask.save();
                    }
                }
            }

            // Example: a row stamped 12:00:00 and checked at 12:00:30 gives 12:01:00, which is
            // later than now, so it is skipped; at 12:01:05 it proceeds. New rows stamped at epoch
            // 0 always pass.
            if (syncTask.getTimestamp().getTime() + REPORT_DELAY > currentTimeMillis) {
                Log.d(TAG, "report delay. not send");
                continue;
            }
            // update sync time (don't try to send too often)
            syncTask.setTimestamp(new Date());
            syncTask.save();

            if (isOfflineStatus) {
                continue;
            }
            // The post is asynchronous, so the loop and the drain do not wait for it. On success
            // the row is deleted and a SUCCESS email is queued through addTask(Email), which
            // starts another drain. On failure the row stays queued and an error email is sent.
            RestManager.getTicket().postReport(new Callback<ReportModel.ReportResult>() {
                @Override
                public void success(ReportModel.ReportResult result, Response response) {
                    Log.d(TAG, "post successful! " + syncTask.getTaskHash());
                    syncTask.delete();
                    String mailTitle = Email.getMailTitle("Offline Report with MIXED Content was sent SUCCESSFUL. " + DateUtilities.getCurrentDateTimeAsString());
                    String body = Email.getDefaultBody();
                    SyncTasks.addTask(new Email("SUCCESS", mailTitle, body));
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "post failure! " + error.getMessage());
                    Email.sendError("FAILURE", "Offline Report Synchronize Error", null, error);
                }
            }, report);
        }
    }

    /**
     * Never returns null: a null type or a null query result gives an empty list; rows come newest
     * first.
     */
    private static List<SyncTasks> getSyncByType(Type type) {
        if (type == null) {
            return new ArrayList<>();
        }
        final List<SyncTasks> filesList = new Select().from(SyncTasks.class)
                .where("type=?", type).orderBy("timestamp desc")
                .execute();
        if (filesList == null) {
            return new ArrayList<>();
        }
        return filesList;
    }

    /**
     * Sync offline data
     */
    public static void runAsyncTicketSyncTasks(OnSync onSync) {
        // A null callback is replaced with a no-op, so the code below can call it without checks.
        if (onSync == null) {
            onSync = new OnSync() {
                @Override
                public void complete() {

                }

                @Override
                public void failure(SyncOfflineDataError syncOfflineDataError) {

                }
            };
        }
        // When offline, the queue is left as it is and complete is reported at once. When online,
        // the drain runs inside the task passed to CommonSingleton.submit, and the callback is
        // called from that task.
        if (CommonUtils.isHasInternetConnection()) {
            final OnSync finalOnSync = onSync;
            CommonSingleton.submit(() -> {
                SyncOfflineDataError error = runSyncTicketSyncTasks();
                if (error != null) {
                    finalOnSync.failure(error);
                } else {
                    finalOnSync.complete();
                }
            });
        } else {
            onSync.complete();
        }
    }


    /**
     * Moves references from a local ticket id to the server id. Each UploadFiles row of the local
     * claim is moved in its own transaction. Then the one task that executeSingle finds with that
     * remoteId gets the new id. A null ticket or an id of null or 0 is logged and ignored.
     */
    public static void updateOfflineData(int localTicketId, Ticket newTicket) {
        if (newTicket == null || newTicket.getId() == null || newTicket.getId() == 0) {
            Log.e(TAG, "updateOfflineData error while ticket update");
            return;
        }
        Log.i(TAG, "updateOfflineData(). From localId " + localTicketId + " to -> newTicket.getId() = " + newTicket.getId());
        // update all files, attachments etc.
        List<UploadFiles> files = UploadFiles.getClaimById(localTicketId);
        for (UploadFiles file : files) {
            ActiveAndroid.beginTransaction();
            try {
                file.setClaimId(newTicket.getId());
                file.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        SyncTasks tasks = new Select().from(SyncTasks.class)
                .where("remoteId=?", localTicketId).executeSingle();
        if (tasks == null) {
            return;
        }
        ActiveAndroid.beginTransaction();
        try {
            tasks.setRemoteId(newTicket.getId());

            final java.lang.reflect.Type TICKET_TYPE = new TypeToken<Ticket>() {
            }.getType();
            Ticket ticket = BaseModel.getGson().fromJson(tasks.getJson(), TICKET_TYPE);
            // The JSON is rewritten only when its ticket id is still the local one. Example: local
            // 5, server 812: remoteId 5 becomes 812, and the ticket's id becomes 812 with the
            // server's customer.
            if (localTicketId == ticket.getId()) {
                ticket.setId(newTicket.getId());
                ticket.setCustomerId(newTicket.getCustomerId());
                ticket.setCustomer(newTicket.getCustomer());
                tasks.json = BaseModel.getGson().toJson(ticket, TICKET_TYPE);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error while updateOfflineData localTicketId " + localTicketId + ", " + e.getMessage());
        } finally {
            ActiveAndroid.endTransaction();
        }
        tasks.save();
    }

    /**
     * runAsyncTicketSyncTasks calls failure with the drain's error, or complete when the drain
     * returned null or the device is offline.
     */
    public interface OnSync {
        void complete();

        void failure(SyncOfflineDataError syncOfflineDataError);
    }

    /**
     * Returns true at the first local claim whose user Users.isDifferentUsers reports as different
     * from the current login, and false when there are no local claims or none differ.
     */
    public static boolean isHasOfflineTicketsFromOtherTenants() {
        List<Claims> allLocalClaims = Claims.getAllLocalClaims();
        final Users cUser = Users.getCurrentUserLogin();
        for (Claims claim : allLocalClaims) {
            final Users claimUser = claim.getUser();
            if (Users.isDifferentUsers(cUser, claimUser)) {
                return true;
            }
        }
        return false;
    }
}
