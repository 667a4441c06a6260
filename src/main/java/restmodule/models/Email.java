/*
 * Models a diagnostic report email that is queued as a SEND_EMAIL sync task rather than sent at
 * once. The object is serialized with BaseModel's Gson into the task, together with a hash of its
 * result, subject, exception and file info. Static helpers build report bodies from the session
 * user, device and network state, upload statistics, an optional exception and the upload queue.
 * sendError, sendReportAboutSuccessUploadedFiles and sendManualReport build an Email and hand it
 * to SyncTasks.addTask, and getEmailFromSyncTask turns a stored task back into an Email.
 */
package restmodule.models;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.utils.SendEmail;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class Email {
    /**
     * Marks parameters meant to hold one of the string constants below; with source retention it
     * leaves nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {
    }
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CRITICAL = "CRITICAL";
    public static final String LOGS_AND_DB = "LOGS_AND_DB";

    @SerializedName("result")
    private String result;
    @SerializedName("exception")
    private String exception;
    @SerializedName("file_info")
    private String file_info;
    @SerializedName("subject")
    private String subject;
    @SerializedName("body")
    private String body;


    public String getResult() {
        return result;
    }

    /**
     * Trims, so result must be non-null; makeErrorEmail maps a null result to FAILURE before it
     * gets here.
     */
    public void setResult(String result) {
        this.result = result.trim();
    }

    /**
     * This getter and the next three replace a null field with "", so isEmpty and getHash never
     * meet null; this matters for Gson-loaded objects, whose missing fields stay null.
     */
    public String getException() {
        if (exception == null) exception = "";
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getFileInfo() {
        if (file_info == null) file_info = "";
        return file_info;
    }

    public void setFileInfo(String file_info) {
        this.file_info = file_info;
    }

    public String getSubject() {
        if (subject == null) subject = "";
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject.trim();
    }

    /**
     * Trims again because bodies loaded by Gson never pass through setBody.
     */
    public String getBody() {
        if (body == null) body = "";
        return body.trim();
    }

    public void setBody(String body) {
        this.body = body.trim();
    }


    /**
     * Exception and file info start as "", so an email built here hashes only by result and
     * subject.
     */
    public Email(@Result final String result,
                 final String subject,
                 final String body) {
        setResult(result);
        setSubject(subject);
        setBody(body);
        setException("");
        setFileInfo("");
    }

    public Email(@Result final String result,
                 final String subject,
                 final String body,
                 final String exception,
                 final String file_info) {
        setResult(result);
        setSubject(subject);
        setBody(body);
        setException(exception);
        setFileInfo(file_info);
    }

    /**
     * Return mail from sync task
     *
     * @return Created email from sync task
     */
    static public Email getEmailFromSyncTask(final SyncTasks task) {
        // Only a SEND_EMAIL task with non-empty JSON is parsed. Any other input, including a null
        // task, yields an email with empty fields, which isEmpty reports as true. With no
        // no-argument constructor, Gson builds the object without running a constructor.
        Email email;
        if (task != null &&
                task.getType() == SyncTasks.Type.SEND_EMAIL &&
                !TextUtils.isEmpty(task.getJson())) {
            final String json = task.getJson();
            email = BaseModel.getGson().fromJson(json, getEmailReflectType());
        } else {
            email = new Email("", "", "");
        }
        return email;
    }

    private static Type getEmailReflectType() {
        return new TypeToken<Email>() {
        }.getType();
    }

    /**
     * True when either subject or body is empty, not only when both are.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(getSubject()) ||
                TextUtils.isEmpty(getBody());
    }

    @Override
    public String toString() {
        return "Email result = " + getResult() + ", subject = " + getSubject();
    }

    /**
     * Joins the decimal hash codes of four fields and leaves out the body, so emails that differ
     * only in body share a hash; for Email("", "", "") each "" hashes to 0, giving "0000".
     */
    public String getHash() {
        return "" + getResult().hashCode() + getSubject().hashCode() +
                getException().hashCode() + getFileInfo().hashCode();
    }

    /**
     * Return sync task from this object that ready to insert to db.
     *
     * @return Generated sync task.
     */
    public SyncTasks getSyncTask() {
        // New task with the serialized email, its hash and the current time; nothing is saved
        // here.
        SyncTasks task = new SyncTasks();
        final Type type = getEmailReflectType();
        final Gson gson = BaseModel.getGson();
        final String json = gson.toJson(this, type);
        task.setType(SyncTasks.Type.SEND_EMAIL);
        task.setJson(json);
        task.setTaskHash(getHash());
        task.setTimestamp(new Date(System.currentTimeMillis()));
        return task;
    }

    /**
     * Update passed SyncTasks by current Email object. The object from DB updates (without save).
     *
     * @return Updated object from DB.
     */
    public SyncTasks updateExistSyncTask(final SyncTasks task) {
        // Same content as getSyncTask, but the task's timestamp and identity are kept.
        final Type type = getEmailReflectType();
        final Gson gson = BaseModel.getGson();
        final String json = gson.toJson(this, type);
        task.setType(SyncTasks.Type.SEND_EMAIL);
        task.setJson(json);
        task.setTaskHash(getHash());
        return task;
    }

    /**
     * @return True if email was create else false.
     */
    public static synchronized boolean sendError(@Result String result,
                                                 String subject,
                                                 UploadFiles file,
                                                 Exception cause) {
        // Returns false without queuing anything when EmailBlockHelper reports that mail is
        // blocked for this file.
        if (EmailBlockHelper.isEmailBlockedForFile(file)) return false;
        SyncTasks.addTask(makeErrorEmail(result, subject, file, cause));
        return true;
    }

    /**
     * A SUCCESS or null result becomes FAILURE, since an error report must not read as success.
     * The exception text is the root cause's toString when one exists, otherwise the message
     * itself; for example, a wrapped IOException gives "java.io.IOException: ..." followed by its
     * message. A null message is later read as "" through getException.
     */
    private static synchronized Email makeErrorEmail(@Result String result, String subject, UploadFiles file, Exception cause) {
        result = (SUCCESS.equals(result) || result == null) ? FAILURE : result;
        subject = getMailTitle("Upload Error: " + subject);
        String file_info = file == null ? "" : file.getFilePath();
        String body = "UPLOAD ERROR.\n\n" + getBaseInformation(result, subject, cause) + getOfflineFileInformation(file);
        String exception = cause == null ? "" : cause.getCause() == null ? cause.getMessage() : cause.getCause().toString();
        return new Email(result, subject, body, exception, file_info);
    }

    /**
     * Example: getMailTitle("Upload daily report") on production gives the long app name, then "
     * PRODUCTION Upload daily report"; getBaseInformation calls it with "" to get just the name
     * and environment.
     */
    public static String getMailTitle(final String main) {
        String domainName = CommonSingleton.getInstance().isStagingEnvironment() ? "STAGING" : "PRODUCTION";
        Resources resources = LvgApplication.getContext().getResources();
        return resources.getString(R.string.app_name_long) + " " + domainName + " " + main;
    }

    public synchronized static String getBaseInformation(String result,
                                                         String subjectTitle,
                                                         Exception exception) {
        final Session session = SessionPrefs.getSession();
        // The user stays null, and is printed as "no user auth", unless a session exists with a
        // non-empty email.
        String authUser = null;
        if (session != null) {
            final String email = session.getEmail();
            if (email != null && !email.isEmpty()) authUser = email;
        }

        final Context context = LvgApplication.getContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String stringNetworkType = NetworkUtils.getNetworkType();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is reported enabled only when the active network is connected or connecting and
        // is of mobile type; a null ConnectivityManager leaves it false.
        boolean isMobileNetworkEnabled = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            isMobileNetworkEnabled = isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        String mobileOperator = null;
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Without a telephony service the operator is "Not found"; otherwise it is whatever name
        // the system reports.
        if (telephonyManager == null) {
            mobileOperator = "Not found";
        } else {
            mobileOperator = telephonyManager.getNetworkOperatorName();
        }

        // Each part of the exception section tests for null separately, so a null exception adds
        // nothing. A RetrofitError adds its stack trace plus the server response body, and any
        // other exception adds only its stack trace.
        return new StringBuilder()
                .append("User: ")
                .append(authUser == null ? "no user auth" : authUser)
                .append(" ")
                .append(result == null ? "" : "report type = " + result + ", ")
                .append(subjectTitle == null ? "" : "subject = " + subjectTitle)
                .append("\n\n\n")

                .append("\tDEVICE INFORMATION")
                .append("\n\n")
                .append("Device ID: ").append(CommonUtils.getDeviceAppUUID()).append("\n")
                .append("Device: ").append(DeviceName.getDeviceName()).append("\n")
                .append("App version: ").append(getMailTitle("")).append(" ").append(CommonUtils.getVersionName()).append(" ").append("(").append(CommonUtils.getVersionCode()).append(")").append("\n")
                .append("WiFi: ").append(wifiManager != null && wifiManager.isWifiEnabled() ? "ENABLED" : "DISABLED").append("\n")
                .append("Mobile Network: ").append(isMobileNetworkEnabled ? "ENABLED" : "DISABLED").append("\n")
                .append("NetworkType: ").append(stringNetworkType).append("\n")
                .append("Mobile operator: ").append(mobileOperator == null ? "none" : mobileOperator).append("\n")
                .append("Set sync as \"only WIFI:\" ").append(CommonSingleton.getInstance().getAppSetting().isWifiSync() ? "YES" : "NO").append("\n")
                .append("\n\n\n")

                .append("\tUPLOAD STATISTIC\n\n")
                .append(OfflineUploadStatistic.buildStatisticReport())
                .append("\n\n\n")

                .append(exception == null ? "" : "\tEXCEPTION INFORMATION").append(exception == null ? "" : "\n\n")
                .append(exception == null ? "" : "Message:").append(exception == null ? "" : exception.getMessage())
                .append(exception == null ? "" : exception instanceof RetrofitError ? getServerResponseBodyText((RetrofitError) exception) : Log.getStackTraceString(exception))
                .append(exception == null ? "" : "\n\n\n")
                .toString();
    }

    /**
     * Reads the error response body as raw bytes; a missing response, a body that is not a
     * TypedByteArray, or any other failure falls back to the stack trace alone.
     */
    private static String getServerResponseBodyText(RetrofitError exception) {
        try {
            // Bytes are decoded with the platform default charset.
            String bodyAsString = new String(((TypedByteArray) exception.getResponse().getBody()).getBytes());

            return new StringBuilder()
                    .append(Log.getStackTraceString(exception))
                    .append("\n\n\n")
                    .append("\tSERVER RESPONSE ").append("\n\n")
                    .append(bodyAsString)
                    .append("\n\n\n")
                    .toString();
        } catch (Exception e2) {
            return Log.getStackTraceString(exception) + "\n\n\n";
        }
    }

    /**
     * Optionally describes one file, then counts the upload queue by type code, with codes other
     * than 0 to 2 counted only in the total.
     */
    public synchronized static String getOfflineFileInformation(UploadFiles file) {
        StringBuilder builder = new StringBuilder();
        if (file != null) {
            builder.append("\tFILE INFORMATION").append("\n\n").append(file.toString()).append("\n\n\n");
        }
        builder.append("\tUPLOAD QUEUE").append("\n");
        List<UploadFiles> list = UploadFiles.getAllUploadingFiles();
        int videoCount = 0;
        int photoCount = 0;
        int attachmentCount = 0;
        // file types: 0 - video, 1 - photo, 2 - attachment
        for (UploadFiles queuedFile : list) {
            if (queuedFile.getType() == 0) videoCount++;
            if (queuedFile.getType() == 1) photoCount++;
            if (queuedFile.getType() == 2) attachmentCount++;
        }
        builder.append("Total file:").append(list.size()).append("\n");
        builder.append("Video file:").append(videoCount).append("\n");
        builder.append("Photo file:").append(photoCount).append("\n");
        builder.append("Attachment file:").append(attachmentCount).append("\n");

        // count starts at 1 and is raised after each entry, and the loop stops once it reaches 20,
        // so at most 19 queued files are listed even when the totals above are higher.
        int count = 1;
        for (UploadFiles queuedFile : list) {
            builder.append("\t\t\t").append("File:").append(count++).append("\n");
            builder.append(queuedFile.toString()).append("\n");
            if (count == 20) break;
        }
        return builder.toString();
    }

    /**
     * Returns null when the file is null, missing or nameless, so callers must check; the
     * attachment is named after the file.
     */
    public static BodyPart bodyPartFromFile(File file) throws MessagingException {
        if (file != null && file.exists() && !TextUtils.isEmpty(file.getName())) {
            BodyPart messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(file);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(file.getName());
            return messageBodyPart;
        } else {
            return null;
        }
    }

    /**
     * Body for a success report: a report-type line, a subject label, no exception section and no
     * single-file section.
     */
    public static String getDefaultBody() {
        return getBaseInformation(SUCCESS, "File information", null) + getOfflineFileInformation(null);
    }

    /**
     * Send report about uploaded success.
     *
     * @return True if report ready to send
     */
    public static boolean sendReportAboutSuccessUploadedFiles() {
        // With no files at all, no report is built and false is returned.
        final List<UploadFiles> files = UploadFiles.getAllFiles();
        if (files.isEmpty()) {
            return false;
        } else {
            for (final UploadFiles file : files) {
                // status 1 files are marked with status -5
                if (file.getStatus() == 1) {
                    file.setStatus(-5);
                    file.save();
                }
            }

            // The body is built only after the status changes above have been saved.
            final String subject = getMailTitle("Upload daily report");
            final String body = getDefaultBody();
            final Email object = new Email(SUCCESS, subject, body);
            SyncTasks.addTask(object);
            return true;
        }
    }

    /**
     * Send report about logs and database.
     *
     * @param subject Message subject
     */
    public static void sendManualReport(String subject, boolean isForce) {
        // An empty subject falls back to a fixed text; unlike the other reports, the subject is
        // not passed through getMailTitle. The header is called with null result and subject, so
        // it shows only the user.
        subject = TextUtils.isEmpty(subject) ? "Force send db and logs" : subject;
        final String body = "There are Logs and the Database from user.\n\n" + getBaseInformation(null, null, null) + getOfflineFileInformation(null);
        final Email object = new Email(LOGS_AND_DB, subject, body);
        // A forced report first clears whatever SendEmail keeps under this email's hash value.
        if (isForce) {
            SendEmail.clearEmailHash(object.getHash());
        }
        SyncTasks.addTask(object);
        // Unlike the other senders, this one also starts processing the sync tasks right after
        // queuing.
        SyncTasks.runSyncTicketSyncTasks();
    }

    /**
     * Same as the two-argument form with isForce false, so no stored hash is cleared.
     */
    public static void sendManualReport(String subject) {
        sendManualReport(subject, false);
    }
}
