package com.zalrotia.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazonaws.event.ProgressEvent;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Attachment;
import restmodule.models.Photo;
import restmodule.models.Session;
import restmodule.net.rest.RestAttachment;
import restmodule.net.rest.RestPhoto;
import restmodule.net.rest.RestStream;
import retrofit.RetrofitError;

/**
 * Upload work shared by the upload services: the server record of a file is created through
 * RestPhoto (type 1) or RestAttachment, then the content is sent to the upload address the
 * server gave. Progress goes to EventUploadInfo, UploadStatistic and the service's notification.
 */
public abstract class BaseUploadService extends Service {

    private static final String TAG = BaseUploadService.class.getSimpleName();

    public interface OnAmazonS3UploadResult {
        void success();

        void failure();

        void progress(ProgressEvent progressEvent);
    }

    /**
     * Sends the file to key in bucket (the bucket is the storage URL the server hands out) on a
     * background thread; the result comes back on that thread.
     */
    public static void uploadFileToAmazonS3(String uuidHash, String bucket, String key, File file,
                                            OnAmazonS3UploadResult result) {
        CommonSingleton.submit(() -> {
            Log.d(TAG, "upload " + uuidHash + " to " + bucket);
            if (putFile(bucket + "/" + key, file, result::progress)) {
                result.success();
            } else {
                result.failure();
            }
        });
    }

    interface ProgressListener {
        void progress(ProgressEvent progressEvent);
    }

    /**
     * PUTs the file's bytes to the url; every event carries the bytes sent so far.
     */
    static boolean putFile(String url, File file, ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            listener.progress(new ProgressEvent(ProgressEvent.STARTED_EVENT_CODE, 0));
            long sent = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    sent += count;
                    listener.progress(new ProgressEvent(sent));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            listener.progress(new ProgressEvent(ok ? ProgressEvent.COMPLETED_EVENT_CODE : ProgressEvent.FAILED_EVENT_CODE, sent));
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "upload failed: " + e.getMessage());
            listener.progress(new ProgressEvent(ProgressEvent.FAILED_EVENT_CODE, 0));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uploads one pending file; true when it is done. A refused file gets an error status
     * (160 access denied, 150 not found, 140 ticket error) and is left out of later runs.
     */
    protected boolean uploadFile(UploadFiles file) {
        String uuidHash;
        String uploadUrl;
        Integer remoteId;
        try {
            if (!new File(file.getFilePath()).isFile()) {
                file.setStatus(150);
                file.save();
                return false;
            }
            if (file.getType() == 1) {
                // a photo taken outside a live stream joins its ticket through a demonstration of its own
                if (file.getDemonstrationUUID() == null && Session.sessionAndUserValidation(file)) {
                    file.setDemonstrationUUID(new RestStream().createDemonstration(file.getClaims().getTicketId(),
                            new Date(file.getContentCreatedAt())).getUuidHash());
                    file.save();
                }
                Photo photo = new RestPhoto().createPhotoObjectBackground(file);
                uuidHash = photo.getUuidHash();
                uploadUrl = photo.getUploadUrl();
                remoteId = photo.getId();
            } else {
                Attachment attachment = new RestAttachment().createAttachmentsObjectBackground(file);
                uuidHash = attachment.getUuidHash();
                uploadUrl = attachment.getUploadUrl();
                remoteId = attachment.getId();
            }
        } catch (ENoAuthSession | EUserFromOtherTenant e) {
            file.setStatus(160);
            file.save();
            return false;
        } catch (ECantCreateThumbnail e) {
            file.setStatus(170);
            file.save();
            return false;
        } catch (RetrofitError e) {
            UploadStatistic.getInstance().incError();
            if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                file.setStatus(140);
                file.save();
            }
            return false;
        }
        file.setFileUUID(uuidHash);
        if (remoteId != null) {
            file.setRemoteId(remoteId);
        }
        file.save();

        final long size = file.getFileSize();
        boolean done = putFile(uploadUrl, new File(file.getFilePath()), event -> {
            long sent = event.getBytesTransferred();
            boolean isError = event.getEventCode() == ProgressEvent.FAILED_EVENT_CODE;
            UploadStatistic.getInstance().update(event.getEventCode(), isError, size, sent);
            if (!isError && sent > 0) {
                file.setOffset(sent);
                EventUploadInfo info = EventUploadInfo.postEventUploadInfo(true, file, sent);
                startForeground(777, NotificationByCmd.getForegroundProgressNotify(
                        info.totalUploadedFilesCountInCurrentTicket + 1, 100, info.currentUploadFileProgress));
            }
        });
        if (!done) {
            return false;
        }
        file.setAwsIsUpload(true);
        file.setStatus(1);
        file.save();
        // The task zeroes the sync time before queueing, so the time is set after it.
        SyncTasks.addTask(SyncTasks.Type.NOTIFY_UPLOAD_COMPLETE, file);
        file.setSyncTimestamp(System.currentTimeMillis());
        file.save();
        EventUploadInfo.postEventUploadInfo(false, file, size);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
