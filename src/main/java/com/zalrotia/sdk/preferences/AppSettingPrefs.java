/*
 * StoreBox generates the implementation, backed by the preferences file lvg_app_settings. The
 * string in each KeyByString is the stored key, so changing one leaves earlier values under the
 * old key unread. Some keys have only a setter or only a getter here. These prefs are separate
 * from the terms acceptance that TermsHelper keeps in its own file.
 */
package com.zalrotia.sdk.preferences;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.type.FilePreferences;

/**
 * The app's persisted settings and state (StoreBox: each getter and setter pair shares a key).
 * Unset values read as false, 0 or null.
 */
@FilePreferences("lvg_app_settings")
public interface AppSettingPrefs {

    @KeyByString("agree")
    boolean getAgree();

    @KeyByString("agree")
    void setAgree(boolean agree);

    @KeyByString("api_token")
    String getApiToken();

    @KeyByString("api_token")
    void setApiToken(String token);

    @KeyByString("backup_in_progress")
    boolean isBackupInProgress();

    @KeyByString("backup_in_progress")
    void setBackupInProgress(boolean inProgress);

    @KeyByString("backup_failed")
    boolean isBackupFailed();

    @KeyByString("backup_failed")
    void setBackupFailed(boolean failed);

    /**
     * Together with the uploaded count below, these two ints describe backup progress; nothing
     * here keeps one below the other.
     */
    @KeyByString("backup_total_files_count")
    int getBackupTotalFilesCount();

    @KeyByString("backup_total_files_count")
    void setBackupTotalFilesCount(int count);

    @KeyByString("backup_total_uploaded_file_count")
    int getBackupTotalUploadedFileCount();

    @KeyByString("backup_total_uploaded_file_count")
    void setBackupTotalUploadedFileCount(int count);

    @KeyByString("wifi_sync")
    boolean isWifiSync();

    @KeyByString("wifi_sync")
    void setWifiSync(boolean wifiSync);

    @KeyByString("hint_seen")
    boolean isHintSeen();

    @KeyByString("idle_start_time")
    long getIdleStartTime();

    @KeyByString("idle_start_time")
    void setIdleStartTime(long time);

    @KeyByString("uid_device")
    void setUidDevice(String uid);

    @KeyByString("entered_email")
    String getEnteredEmail();

    @KeyByString("entered_email")
    void setEnteredEmail(String email);

    /**
     * The map is held as JSON text; callers serialize and parse it themselves.
     */
    @KeyByString("inspection_datetime_map")
    String getInspectionDatetimeMapAsJson();

    @KeyByString("inspection_datetime_map")
    void setInspectionDatetimeMapAsJson(String json);

    /**
     * Also JSON text; the key demonstration_id used by setID is a different entry.
     */
    @KeyByString("demonstration")
    String getDemonstration();

    @KeyByString("demonstration")
    void setDemonstration(String json);

    @KeyByString("begin_stream_time")
    void setBeginStreamTime(long time);

    @KeyByString("end_stream_time")
    long getEndStreamTime();

    @KeyByString("end_stream_time")
    void setEndStreamTime(long time);

    @KeyByString("demonstration_id")
    void setID(String id);

    /**
     * A boxed Long, unlike the other numeric keys.
     */
    @KeyByString("ticket_id")
    Long getTicketId();

    @KeyByString("ticket_id")
    void setTicketId(Long ticketId);

    @KeyByString("last_check_in_time")
    long getLastCheckInTime();

    @KeyByString("last_check_in_time")
    void setLastCheckInTime(long time);

    @KeyByString("offline_last_record")
    void setOfflineLastRecord(long time);

    @KeyByString("uri_deeplink")
    String getUriDeeplink();

    @KeyByString("uri_deeplink")
    void setUriDeeplink(String uri);

    /**
     * Dates under the AsLong names are stored as long numbers, not date objects.
     */
    @KeyByString("first_start_date")
    long getFirstStartDateAsLong();

    @KeyByString("first_start_date")
    void setFirstStartDateAsLong(long date);

    /**
     * The type and date of the last FCM command are separate keys, so writing one leaves the other
     * as it was.
     */
    @KeyByString("fcm_last_command_type")
    String getFcmLastCommandType();

    @KeyByString("fcm_last_command_type")
    void setFcmLastCommandType(String type);

    @KeyByString("fcm_last_command_date")
    long getFcmLastCommandDateAsLong();

    @KeyByString("fcm_last_command_date")
    void setFcmLastCommandDateAsLong(long date);

    @KeyByString("fcm_last_voip_date")
    long getFcmLastVoipDate();

    @KeyByString("fcm_last_voip_date")
    void setFcmLastVoipDate(long date);
}
