/*
 * Registers attachment records on the server for files being uploaded, through a ticket service
 * built on the long-operation HTTP client with full logging. The background variant rejects the
 * call when no session is valid or the file's user does not match the stored session. It then
 * aligns the file's claim id with its claim's ticket id, saving the change, before it formats the
 * creation time and calls the service. The other variant sends the caller's values as given. Both
 * block and return the service's Attachment.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;

import java.util.Date;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Attachment;
import restmodule.models.Session;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.RestAdapter;

public class RestAttachment extends Rest {

    private static final String TAG = RestAttachment.class.getSimpleName();

    public RestAttachment() {
    }

    /**
     * Built once per instance when the field is initialized. The true flag matches the one
     * RestPublic passes for its private service.
     */
    private IRestApi.ITicket serviceBackground = createThreadService(
            IRestApi.ITicket.class, true, srvHTTPLongOperationClient, RestAdapter.LogLevel.FULL);

    /**
     * Both checks throw before any database write or request is made.
     */
    public Attachment createAttachmentsObjectBackground(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {

        //user has been logged?
        if (!Session.sessionValidation()) {
            throw new ENoAuthSession();
        }

        //user from the same tenant?
        if (!Session.userValidation(file.getUser(), SessionPrefs.getSession())) {
            throw new EUserFromOtherTenant();
        }

        // Requires the file to have a linked claim; a null claim stops the call with a
        // NullPointerException before anything is sent.
        int ticketId = file.getClaims().getTicketId();

        //keep the file's claim id in sync with the ticket id of its claim
        if (file.getClaimId() != ticketId) {
            file.setClaimId(ticketId);
            // Saves only when the id actually changes. The request below reads getClaimId again,
            // so it always carries the ticket id.
            file.save();
        }

        // contentCreatedAt is taken as epoch milliseconds. The same formatted string fills both of
        // the last two service parameters.
        String datetime = DateUtilities.getCurrentDateTimeAsString("yyyy-MM-dd'T'HH:mm:ssZZ", new Date(file.getContentCreatedAt()));

        Log.d(TAG, "createAttachmentsObjectBackground -> try to make object file.getAttachmentRequestID() = " + file.getAttachmentRequestID() + ", " + "file.getClaimId() = " + file.getClaimId() + ", " + "file.getTitle() = " + (file.getTitle() != null ? file.getTitle() : "none") + ", " + "file.getFilePath() = " + file.getFilePath() + ", " + "file.getFileSize() = " + file.getFileSize() + ", " + "file.getChecksum()" + file.getChecksum() + ", " + "file.getFileExtension() = " + file.getFileExtension() + ", " + "file.getMimeType() = " + file.getMimeType() + ", " + "file.getContentCreatedAt() = " + datetime);

        // A null title is sent as an empty string, while the log above shows it as "none".
        return serviceBackground.createAttachment(
                file.getAttachmentRequestID(), file.getClaimId(), (file.getTitle() != null ? file.getTitle() : ""),
                file.getFilePath(), file.getFileSize(), file.getChecksum(), file.getFileExtension(), file.getMimeType(),
                datetime, datetime);
    }

    /**
     * Runs none of the session, tenant or claim checks of the background variant. It only formats
     * contentCreatedAt and passes the other values through, including a null title.
     */
    public Attachment createAttachmentsObject(String attachmentRequestID, int claimId, String title, String filePath,
                                              long fileSize, final String checksum, String fileType,
                                              byte[] fileContent, String fileName, String fileExtension,
                                              String mimeType, long contentCreatedAt) {

        String datetime = DateUtilities.getCurrentDateTimeAsString("yyyy-MM-dd'T'HH:mm:ssZZ", new Date(contentCreatedAt));

        return serviceBackground.createAttachment(
                attachmentRequestID, claimId, title,
                filePath, fileSize, checksum, fileExtension, mimeType,
                datetime, datetime);
    }
}
