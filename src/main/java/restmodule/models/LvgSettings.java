/*
 * Gson model of the server's settings, covering labels, self-service collaboration flows,
 * attachment size limit, streaming server address, video bandwidths and bitrate, measurement
 * options, recording mode, snapshot options and a check-in timeout. Fields are read only through
 * accessors. Two accessors derive a value: checkSelfServiceLiveCollaboration tests list
 * membership, and getDefaultRecordingMode maps the mode string to a WorkStatus. Numbers missing
 * from the JSON stay 0, booleans stay false and strings stay null.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.enums.WorkStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the server gives for the app, a ticket or a user.
 */
public class LvgSettings extends BaseModel {

    /**
     * Null when the server omits it; the getter returns it unchanged.
     */
    @Expose
    @SerializedName("ticket_label")
    private String ticketLabel;

    /**
     * The live collaboration flows the self-service customer may use: "voip", "live", "photo".
     */
    @Expose
    @SerializedName("self_service_live_collaboration")
    private List<String> selfServiceLiveCollaboration = new ArrayList<>();

    @Expose
    @SerializedName("max_attachment_size")
    private long maxAttachmentSizeInBytes;

    /**
     * A null host makes Video.isSettingValid return false.
     */
    @Expose
    @SerializedName("streaming_server_host")
    private String streamingServerHost;

    /**
     * Stays 0 when absent, which also makes Video.isSettingValid return false.
     */
    @Expose
    @SerializedName("streaming_server_port")
    private int streamingServerPort;

    @Expose
    @SerializedName("video_bandwidth_ld")
    private long videoBandwidthLd;

    @Expose
    @SerializedName("video_bandwidth_md")
    private long videoBandwidthMd;

    @Expose
    @SerializedName("video_bandwidth_hd")
    private long videoBandwidthHd;

    @Expose
    @SerializedName("video_bitrate_offline")
    private int videoBitrateOffline;

    @Expose
    @SerializedName("measurements_enabled")
    private boolean measurementsEnabled;

    @Expose
    @SerializedName("measurements_system_unit")
    private String measurementsSystemUnit;

    @Expose
    @SerializedName("back_button_label")
    private String backButtonLabel;

    @Expose
    @SerializedName("custom_eula")
    private String customEula;

    @Expose
    @SerializedName("offline_recording_only")
    private boolean offlineRecordingOnly;

    /**
     * "online" or "offline".
     */
    @Expose
    @SerializedName("default_recording_mode")
    private String defaultRecordingMode;

    @Expose
    @SerializedName("snapshot_quality_hd")
    private int snapshotQualityHd;

    @Expose
    @SerializedName("snapshot_resolution_hd")
    private String snapshotResolutionHd;

    @Expose
    @SerializedName("snapshot_behavior_hd")
    private String snapshotBehaviorHd;

    @Expose
    @SerializedName("snapshot_behavior_md")
    private String snapshotBehaviorMd;

    @Expose
    @SerializedName("snapshot_behavior_ld")
    private String snapshotBehaviorLd;

    /**
     * Stays 0 when the server sends no timeout.
     */
    @Expose
    @SerializedName("check_in_timeout_ms")
    private long checkInTimeoutMs;

    public String getTicketLabel() {
        return ticketLabel;
    }

    public boolean checkSelfServiceLiveCollaboration(String flow) {
        // The null check covers JSON that sends an explicit null, which replaces the empty default
        // list. Matching is exact and case-sensitive, so "Live" does not match "live".
        return selfServiceLiveCollaboration != null && selfServiceLiveCollaboration.contains(flow);
    }

    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    public String getStreamingServerHost() {
        return streamingServerHost;
    }

    public int getStreamingServerPort() {
        return streamingServerPort;
    }

    public long getVideoBandwidthLd() {
        return videoBandwidthLd;
    }

    public long getVideoBandwidthMd() {
        return videoBandwidthMd;
    }

    public long getVideoBandwidthHd() {
        return videoBandwidthHd;
    }

    public int getVideoBitrateOffline() {
        return videoBitrateOffline;
    }

    public boolean isMeasurementsEnabled() {
        return measurementsEnabled;
    }

    public String getMeasurementsSystemUnit() {
        return measurementsSystemUnit;
    }

    public String getBackButtonLabel() {
        return backButtonLabel;
    }

    public String getCustomEula() {
        return customEula;
    }

    public boolean isOfflineRecordingOnly() {
        return offlineRecordingOnly;
    }

    public WorkStatus getDefaultRecordingMode() {
        // Only a case-insensitive match of "online" gives ONLINE_MODE; "ONLINE" maps to online,
        // while "offline", "online " with a trailing space, any other text or null map to
        // OFFLINE_MODE.
        return "online".equalsIgnoreCase(defaultRecordingMode) ? WorkStatus.ONLINE_MODE : WorkStatus.OFFLINE_MODE;
    }

    public int getSnapshotQualityHd() {
        return snapshotQualityHd;
    }

    public String getSnapshotResolutionHd() {
        return snapshotResolutionHd;
    }

    public String getSnapshotBehaviorHd() {
        return snapshotBehaviorHd;
    }

    public String getSnapshotBehaviorMd() {
        return snapshotBehaviorMd;
    }

    public String getSnapshotBehaviorLd() {
        return snapshotBehaviorLd;
    }

    public long getCheckInTimeoutMs() {
        return checkInTimeoutMs;
    }
}
