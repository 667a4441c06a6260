/*
 * Describes one UI change for screens subscribed on the default EventBus. Each static helper
 * creates an event with one Element and sets only the fields that element uses, leaving the rest
 * at their defaults (null, zero or false), so subscribers must read fields according to element.
 * Every helper posts through the private post method without the sticky flag, so a screen that is
 * not registered when the event fires misses it.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.helpers.online.StreamState;

import org.greenrobot.eventbus.EventBus;

/**
 * UI update event: the element says what changed, the fields carry its values.
 */
public class EventUpdateUI {

    /**
     * Fields per element: FILE_SAVE_* set claimId; CALL_STATE sets callState; UPDATE_STREAM_INFO
     * sets durationStr, seconds and demonstrationCode; UPDATE_STREAM_BUTTON sets streamState;
     * FLASH_STATE sets isFlashOn and message; DOWNLOAD_FILE_* set downloadId, and
     * DOWNLOAD_FILE_PROGRESS also progress. The others carry no values.
     */
    public enum Element {
        FILE_SAVE_STARTED,
        FILE_SAVE_STOPPED,
        REFRESH_APP_WORK_MODE,
        RELEASE_TAKE_SNAPSHOT_BUTTON,
        CALL_STATE,
        UPDATE_STREAM_INFO,
        UPDATE_SNAPSHOT_UPLOAD_COUNT,
        SHOW_DIALOG_SNAPSHOT_UPLOAD_ALERT,
        UPDATE_STREAM_BUTTON,
        ADJUST_STREAM_START,
        ADJUST_STREAM_STOP,
        FLASH_STATE,
        DOWNLOAD_FILE_PROGRESS,
        DOWNLOAD_FILE_RESULT,
        DOWNLOAD_FILE_ERROR
    }

    public enum CallState {
        ON_CALL_STATUS,
        OFF_CALL_STATUS
    }

    /**
     * The only final field; all others are public and set after construction by the helpers.
     */
    public final Element element;
    public CallState callState;
    public StreamState streamState;
    public String durationStr;
    public long seconds;
    public String demonstrationCode;
    public boolean isFlashOn;
    public String message;
    public int downloadId;
    public int progress;
    public Long claimId;

    public EventUpdateUI(Element element) {
        this.element = element;
    }

    /**
     * Every helper posts through here, on the calling thread; each subscriber's thread mode
     * decides where it is handled.
     */
    private static void post(EventUpdateUI event) {
        EventBus.getDefault().post(event);
    }

    public static void postUISaveFileStarted(Long claimId) {
        EventUpdateUI event = new EventUpdateUI(Element.FILE_SAVE_STARTED);
        event.claimId = claimId;
        post(event);
    }

    public static void postUISaveFileStopped(Long claimId) {
        EventUpdateUI event = new EventUpdateUI(Element.FILE_SAVE_STOPPED);
        event.claimId = claimId;
        post(event);
    }

    public static void postRefreshWorkMode() {
        post(new EventUpdateUI(Element.REFRESH_APP_WORK_MODE));
    }

    public static void postReleaseTakeSnapshotButton() {
        post(new EventUpdateUI(Element.RELEASE_TAKE_SNAPSHOT_BUTTON));
    }

    public static void postCallState(CallState callState) {
        EventUpdateUI event = new EventUpdateUI(Element.CALL_STATE);
        event.callState = callState;
        post(event);
    }

    /**
     * durationStr and seconds are stored as given; nothing here checks that they describe the same
     * time.
     */
    public static void postUpdateStreamInfo(String durationStr, long seconds, String demonstrationCode) {
        EventUpdateUI event = new EventUpdateUI(Element.UPDATE_STREAM_INFO);
        event.durationStr = durationStr;
        event.seconds = seconds;
        event.demonstrationCode = demonstrationCode;
        post(event);
    }

    public static void postUpdateSnapshotUploadCount() {
        post(new EventUpdateUI(Element.UPDATE_SNAPSHOT_UPLOAD_COUNT));
    }

    public static void postShowDialogSnapshotUploadAlert() {
        post(new EventUpdateUI(Element.SHOW_DIALOG_SNAPSHOT_UPLOAD_ALERT));
    }

    public static void postUIUpdateStreamBtn(StreamState streamState) {
        EventUpdateUI event = new EventUpdateUI(Element.UPDATE_STREAM_BUTTON);
        event.streamState = streamState;
        post(event);
    }

    public static void postUIAdjustStreamStart() {
        post(new EventUpdateUI(Element.ADJUST_STREAM_START));
    }

    public static void postUIAdjustStreamStop() {
        post(new EventUpdateUI(Element.ADJUST_STREAM_STOP));
    }

    public static void postFlashState(boolean isFlashOn, String message) {
        EventUpdateUI event = new EventUpdateUI(Element.FLASH_STATE);
        event.isFlashOn = isFlashOn;
        event.message = message;
        post(event);
    }

    /**
     * progress is stored without a range check; downloadId links the progress, result and error
     * events of one download.
     */
    public static void postDownloadFileProgress(int id, int progress) {
        EventUpdateUI event = new EventUpdateUI(Element.DOWNLOAD_FILE_PROGRESS);
        event.downloadId = id;
        event.progress = progress;
        post(event);
    }

    public static void postDownloadFileResult(int id) {
        EventUpdateUI event = new EventUpdateUI(Element.DOWNLOAD_FILE_RESULT);
        event.downloadId = id;
        post(event);
    }

    public static void postDownloadFileError(int id) {
        EventUpdateUI event = new EventUpdateUI(Element.DOWNLOAD_FILE_ERROR);
        event.downloadId = id;
        post(event);
    }
}
