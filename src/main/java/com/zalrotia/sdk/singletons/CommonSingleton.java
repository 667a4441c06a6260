/*
 * Process-wide store of SDK state, reached through a single lazily created instance, with
 * StreamInfo and NetworkInfo as lazily created static companions. It holds server settings, the
 * current and offline demonstrations, the video, audio and work-mode status, network, battery and
 * device readings, upload flags and AWS clients. init must run before any method that reads or
 * writes preferences, because it builds appSettingPrefs and serverSettingPrefs from the
 * application context. Some values, such as demonstration JSON, ticket id, deep link, FCM command
 * times and the inspection date map, go through AppSettingPrefs so they outlive the process, while
 * most fields live only in memory. A few flags are atomic and some accessors are synchronized; the
 * other plain fields are read and written without locks.
 */
package com.zalrotia.sdk.singletons;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.services.s3.AmazonS3;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.online.AudioStatusEnum;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.log.debug.Debug;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.ServerSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.zalrotia.sdk2.utils.DateUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.orange_box.storebox.StoreBox;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.RemoteActivationRequest;
import restmodule.models.Session;
import restmodule.models.Video;
import restmodule.models.VoipActiveCall;

public class CommonSingleton {

    public static final String TAG = CommonSingleton.class.getSimpleName();

    /**
     * Result of getSnapshotBehavior, which maps the server's per-quality behavior string onto one
     * of these two values.
     */
    public enum SnapshotBehavior {
        SNAPSHOT_IN_BACKGROUND, PAUSE_FOR_SNAPSHOT
    }

    /**
     * Created on the first getInstance call and reused afterwards; the static stream and network
     * holders below follow the same pattern.
     */
    private static CommonSingleton sSingleton;
    private static StreamInfo sStreamInfo;
    private static NetworkInfo sNetworkInfo;
    private boolean isInForeground = false;
    private boolean isSelfServiceDetailsOpened = false;
    /**
     * Stays true only until the first setServerSetting call, so only the first settings received
     * seed mAppWorkStatus.
     */
    private boolean isFirstSettingSet = true;
    private LvgSettings settings;
    private AppSettingPrefs appSettingPrefs;
    private ServerSettingPrefs serverSettingPrefs;
    private Demonstration demonstration;
    private Video video;
    /**
     * Holds -1 until setLastSyncTime stores a value.
     */
    private long mLastSyncTime = -1;
    private boolean isValidAPIVersion = false;
    private boolean isProduction = false;
    private String mPackageName;
    private String mVersionCode;
    private boolean isCall = false;
    private boolean isStreaming = false;
    private boolean isRecording = false;
    private int mNetworkType = -1;
    private String mCurrentNetworkType;
    /**
     * Starts at 100, but getCompressLevel overwrites it from server settings on every read, so a
     * value from setCompressLevel lasts only until the next read.
     */
    private int mCompressLevel = 100;
    /**
     * When the global status is DISABLE_AUDIO, the online and offline getters return it in place
     * of their own values, and updateIsAudioEnable leaves both unchanged.
     */
    private AudioStatusEnum globalAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum offlineAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum onlineAudioStatus = AudioStatusEnum.RECORDING;
    private StreamQualityMode mStreamQualityMode = StreamQualityMode.MD_MODE;
    /**
     * Last call state for which a phone-call audit event was logged; setCall compares against it
     * so each start or end is logged once per transition.
     */
    public boolean isCallLast = false;
    private String mWiFiSSIDName;
    LvgConf lvgConf;
    /**
     * Holds -1 until setBatteryLevel is called.
     */
    private AtomicInteger mBatteryLevel = new AtomicInteger(-1);
    private int mDifferenceValueWiFiSignal = -1;

    /**
     * Default mode until the first server settings arrive or setAppWorkStatus is called;
     * getAppWorkStatus ignores it for the BASE library variant.
     */
    private WorkStatus mAppWorkStatus = WorkStatus.OFFLINE_MODE;
    private AtomicBoolean isFlashlight = new AtomicBoolean(false);
    private boolean isBatteryCharging = false;
    private boolean isStreamActivityOpen = false;
    private boolean isArScreenActive;
    private AtomicBoolean isSnapshoterBusy = new AtomicBoolean(false);
    private BaseDeepLink baseDeepLink;
    private AmazonS3 awsUploadClient;
    private AmazonS3 awsAuditClient;
    private Demonstrations offlineDemonstration;
    /**
     * Shared by all callers of submit and created on first use.
     */
    private static ExecutorService service;
    private int videoTimerValue;
    private String mCellularType;
    private String mCellularProvider;
    private int mAvailableBandwidth;
    private String mMacAddress;
    private String mWiFiSSID;
    private StreamActivityResult streamActivityResult;
    private AtomicBoolean isPitchGauge = new AtomicBoolean(false);
    private UploadFiles uploadFiles;
    private AtomicBoolean isOnlineDataUploading = new AtomicBoolean(false), isOfflineDataUploading = new AtomicBoolean(false);

    private AtomicBoolean isVOIPCall = new AtomicBoolean(false);
    private String uriDeepLink;

    /**
     * Maps a claim detail id to the remote id it received after an update; created on the first
     * store call.
     */
    private Map<Integer, Integer> recentlyUpdatedClaims;

    private DeviceName.DeviceInfo deviceInfo;
    private Gson gson;

    public VoipActiveCall voipAudio;
    public boolean isManualStoppedRecord;

    private boolean isNeedStartStreamForAR;

    /**
     * Private so instances come only from getInstance; the Gson from BaseModel serializes and
     * restores the Demonstration kept in preferences.
     */
    private CommonSingleton() {//Add gson instance for pure gson objects
        gson = BaseModel.getGson();
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public void setIsForeground(boolean isForeground) {
        this.isInForeground = isForeground;
    }

    /**
     * Lazily creates the instance on first call; init still has to be called once before
     * preference-backed methods work.
     */
    public static CommonSingleton getInstance() {
        if (sSingleton == null) {
            sSingleton = new CommonSingleton();
        }
        return sSingleton;
    }

    public static StreamInfo getStreamInfo() {
        if (sStreamInfo == null) {
            sStreamInfo = new StreamInfo();
        }
        return sStreamInfo;
    }

    public static NetworkInfo getNetworkInfo() {
        if (sNetworkInfo == null) {
            sNetworkInfo = new NetworkInfo();
        }
        return sNetworkInfo;
    }

    /**
     * Both preference stores are created here and the cached settings are loaded from the server
     * preference store, which may yield null; getServerSetting then falls back to the database.
     */
    public void init() {
        final Context context = LvgApplication.getContext();
        appSettingPrefs = StoreBox.create(context, AppSettingPrefs.class);
        serverSettingPrefs = StoreBox.create(context, ServerSettingPrefs.class);
        this.settings = serverSettingPrefs.getSettings();
    }

    /**
     * On the first call only, the work status is seeded from the server's default recording mode
     * and forced to OFFLINE_MODE when the server allows offline recording only; later calls just
     * replace and persist the settings, leaving the work status untouched.
     */
    public synchronized void setServerSetting(LvgSettings serverSetting) {
        if (isFirstSettingSet) {
            mAppWorkStatus = serverSetting.getDefaultRecordingMode();
            if (serverSetting.isOfflineRecordingOnly()) {
                mAppWorkStatus = WorkStatus.OFFLINE_MODE;
            }
        }
        isFirstSettingSet = false;
        this.settings = serverSetting;
        serverSettingPrefs.setSettings(serverSetting);
    }

    /**
     * Lookup order is the cached field, then the record scoped to the session user, then the
     * unscoped record; if all are null it throws LvgSettingIsNull, so callers never receive null
     * from here.
     */
    public LvgSettings getServerSetting() {
        if (this.settings == null) {
            this.settings = getServerSettingByUserSession();
            if (this.settings == null) {
                settings = Settings.findSettings(null, null);
            }
            if (settings == null) {
                throw new LvgSettingIsNull();
            }
        }
        return this.settings;
    }

    /**
     * Get actual setting of User.
     *
     * @return Settings
     */
    public LvgSettings getServerSettingByUserSession() {
        // With no session the unscoped record is returned without caching it; with a session the
        // user-scoped record is stored into this.settings, even when the lookup gives null.
        Session session = SessionPrefs.getSession();
        if (session == null) {
            return Settings.findSettings(null, null);
        }
        this.settings = Settings.findSettings("user", session.getId());
        return this.settings;
    }

    public boolean isServerSettingsExist() {
        // The assignment inside the condition caches the unscoped record, so a later
        // getServerSetting returns it without another lookup.
        return this.settings != null || (this.settings = Settings.findSettings(null, null)) != null;
    }


    public AppSettingPrefs getAppSetting() {
        return appSettingPrefs;
    }

    public void setSelfServiceDetailsOpened(boolean openInSelfService) {
        isSelfServiceDetailsOpened = openInSelfService;
    }

    public boolean isSelfServiceDetailsOpened() {
        return isSelfServiceDetailsOpened;
    }

    public static Debug getDebug() {
        return Debug.getInstance();
    }

    public boolean isProduction() {
        return isProduction;
    }

    public boolean isStagingEnvironment() {
        // True for STAGING or BETA; requires setLvgConf to have been called first, since lvgConf
        // is read directly.
        return LvgConf.Environment.STAGING == lvgConf.getEnvironment() || LvgConf.Environment.BETA == lvgConf.getEnvironment();
    }

    public void setProduction(boolean value) {
        isProduction = value;
    }

    public String getPackageName() {
        // Returns an empty string rather than null when no package name has been set;
        // getVersionCode below does the same.
        if (mPackageName == null) {
            return "";
        } else return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getVersionCode() {
        if (mVersionCode == null) {
            return "";
        } else return mVersionCode;
    }

    public void setVersionCode(String versionCode) {
        mVersionCode = versionCode;
    }

    public boolean isValidAPIVersion() {
        return isValidAPIVersion;
    }

    public void setValidAPIVersion(boolean validAPIVersion) {
        isValidAPIVersion = validAPIVersion;
    }

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(long mLastSyncTime) {
        this.mLastSyncTime = mLastSyncTime;
    }

    public void startDemonstration() {
        // Stores the stream start time in preferences so it outlives the process.
        appSettingPrefs.setBeginStreamTime(System.currentTimeMillis());
    }

    public void stopDemonstration() {
        // Dropping the video and blanking the stored ID ends the stream, and the end time recorded
        // here is what isValidDemonstration measures against.
        video = null;
        appSettingPrefs.setID("");
        appSettingPrefs.setEndStreamTime(System.currentTimeMillis());
    }

    public boolean isValidDemonstration() {
        // Reads the field directly, not through getDemonstration, so a demonstration only present
        // in preferences counts as invalid here.
        if (demonstration == null) return false;
        else {
            long time = appSettingPrefs.getEndStreamTime();
            //5 min
            if (System.currentTimeMillis() - time > 5 * 60 * 1000) {
                return false;
            } else {
                return true;
            }
        }
    }

    public Demonstration getDemonstration() {
        // On first access after a restart the demonstration is rebuilt from the JSON in
        // preferences; when nothing is stored it returns null and the field stays null.
        if (demonstration == null) {
            if (appSettingPrefs.getDemonstration() == null) {
                return null;
            }

            Type type = new TypeToken<Demonstration>() {
            }.getType();

            demonstration = gson.fromJson(appSettingPrefs.getDemonstration(), type);
        }
        return demonstration;
    }

    public void setDemonstration(Demonstration demonstration) {
        // The field and the stored JSON are kept in step; passing null stores null JSON, so
        // getDemonstration then returns null as well.
        this.demonstration = demonstration;
        String jsonDemo = null;
        if (demonstration != null) {
            Type type = new TypeToken<Demonstration>() {
            }.getType();

            jsonDemo = gson.toJson(demonstration, type);
        }

        appSettingPrefs.setDemonstration(jsonDemo);

        // Any video belongs to the previous demonstration, so it is cleared whenever a new one is
        // set.
        video = null;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        // Stamps the creation time on the passed video, so the argument must not be null.
        this.video = video;
        video.setCreateDate(System.currentTimeMillis());
    }


    /**
     * Audio status of streaming and uploading.
     *
     * @return Current audio status.
     */
    public AudioStatusEnum getGlobalAudioStatus() {
        return globalAudioStatus;
    }

    public AudioStatusEnum getOfflineAudioStatus() {
        // A globally disabled audio status wins over the offline value; getOnlineAudioStatus
        // applies the same rule.
        if (globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO) {
            return globalAudioStatus;
        }
        return offlineAudioStatus;
    }

    public void setOfflineAudioStatus(AudioStatusEnum offlineAudioStatus) {
        this.offlineAudioStatus = offlineAudioStatus;
    }

    public AudioStatusEnum getOnlineAudioStatus() {
        if (globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO) {
            return globalAudioStatus;
        }
        return onlineAudioStatus;
    }

    public void setOnlineAudioStatus(AudioStatusEnum onlineAudioStatus) {
        this.onlineAudioStatus = onlineAudioStatus;
    }

    /**
     * Set status of current audio recording.
     *
     * @param isEnable Audio recording enable parameter.
     */
    public void updateIsAudioEnable(boolean isEnable) {
        // Maps the flag to RECORDING or DISABLE_AUDIO and applies it to both online and offline
        // status, unless the global status is disabled, in which case nothing changes.
        AudioStatusEnum status;
        if (isEnable) {
            status = AudioStatusEnum.RECORDING;
        } else {
            status = AudioStatusEnum.DISABLE_AUDIO;
        }
        if (globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO) {
            return;
        } else {
            onlineAudioStatus = status;
            offlineAudioStatus = status;
        }
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    //Recording is live recording
    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public String getCurrentNetworkType() {
        // A missing value is replaced by "Unknown" and kept, so later reads return "Unknown" until
        // setCurrentNetworkType runs.
        if (mCurrentNetworkType == null) {
            mCurrentNetworkType = "Unknown";
        }
        return mCurrentNetworkType;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int type) {
        mNetworkType = type;
    }

    public boolean isCall() {
        return isCall;
    }

    public void setCall(boolean isCall) {

        // Audit events fire only when the state differs from isCallLast, so calling setCall(true)
        // twice logs one call start; isCall itself is updated on every call.
        if (isCallLast != isCall) {
            if (isCall) {
                //CALL START
                AuditMobileConnectivityLog.startPhoneCall();
            } else {
                //CALL END
                AuditMobileConnectivityLog.stopPhoneCall();
            }
            this.isCallLast = isCall;
        }

        this.isCall = isCall;
    }

    public void setCurrentNetworkType(String networkType) {
        mCurrentNetworkType = networkType;
    }

    public StreamQualityMode getStreamQualityMode() {
        return mStreamQualityMode;
    }

    public void setStreamQualityMode(StreamQualityMode mStreamQualityMode) {
        this.mStreamQualityMode = mStreamQualityMode;
    }

    public String getWiFiSSIDName() {
        return mWiFiSSIDName;
    }

    public void setWiFiSSIDName(String ssidName) {
        mWiFiSSIDName = ssidName;
    }

    public int getCompressLevel() {
        // getServerSetting throws when no settings exist, so this normally returns the server's HD
        // snapshot quality.
        LvgSettings settings = getServerSetting();
        if (settings != null) {
            mCompressLevel = settings.getSnapshotQualityHd();
        } else {
            mCompressLevel = 95;
        }
        return mCompressLevel;
    }

    public void setCompressLevel(int mCompressLevel) {
        this.mCompressLevel = mCompressLevel;
    }

    public int getSnapshotWidth() {
        // Expects "WIDTHxHEIGHT": "1280x720" gives 1280; a null value or one without "x" gives
        // 1080, and a non-numeric part throws NumberFormatException from parseInt.
        String snapResolution = getServerSetting().getSnapshotResolutionHd();
        if (snapResolution != null && snapResolution.contains("x")) {
            String width = snapResolution.substring(0, snapResolution.indexOf("x"));
            return Integer.parseInt(width);
        } else {
            return 1080;
        }
    }

    public int getSnapshotHeight() {
        // Takes the text after the first "x": "1280x720" gives 720; a missing or malformed value
        // gives 1920.
        String snapResolution = getServerSetting().getSnapshotResolutionHd();
        if (snapResolution != null && snapResolution.contains("x")) {
            String height = snapResolution.substring(snapResolution.indexOf("x") + 1);
            return Integer.parseInt(height);
        } else {
            return 1920;
        }
    }

    public SnapshotBehavior getSnapshotBehavior() {
        LvgSettings settings = getServerSetting();
        // The behavior string is chosen by the current quality mode, so HD, MD and LD can each
        // behave differently.
        if (settings != null && mStreamQualityMode != null) {
            String sbString;
            switch (mStreamQualityMode) {
                case HD_MODE:
                    sbString = settings.getSnapshotBehaviorHd();
                    break;
                case MD_MODE:
                    sbString = settings.getSnapshotBehaviorMd();
                    break;
                case LD_MODE:
                    sbString = settings.getSnapshotBehaviorLd();
                    break;
                default:
                    sbString = "snapshots_in_background";
            }
            // Empty or "snapshots_in_background" (any case) means snapshots in background; any
            // other non-empty value, such as "pause", means pause for snapshot.
            if (TextUtils.isEmpty(sbString)) {
                return SnapshotBehavior.SNAPSHOT_IN_BACKGROUND;
            } else {
                if ("snapshots_in_background".equalsIgnoreCase(sbString)) {
                    return SnapshotBehavior.SNAPSHOT_IN_BACKGROUND;
                } else {
                    return SnapshotBehavior.PAUSE_FOR_SNAPSHOT;
                }
            }
        } else {
            return SnapshotBehavior.SNAPSHOT_IN_BACKGROUND;
        }
    }

    public boolean isMetricEnabled() {
        // The selected ticket's unit takes precedence over the server settings; both are compared
        // with "metric" exactly, so "Metric" counts as not metric.
        Claims claims = Claims.getSelectedCurrentTicket();
        if (claims != null && claims.getMeasurementsSystemUnit() != null) {
            return claims.getMeasurementsSystemUnit().equals("metric");
        } else {
            return getServerSetting() != null && getServerSetting().getMeasurementsSystemUnit().equals("metric");
        }
    }

    public void setArScreenActive(boolean arScreenActive) {
        isArScreenActive = arScreenActive;
    }

    public boolean isArScreenActive() {
        return isArScreenActive;
    }

    /**
     * Work status of software
     *
     * @return mAppWorkStatus
     */
    public WorkStatus getAppWorkStatus() {
        // The BASE variant always reports online mode, whatever value is stored.
        if (getInstance().getAppType() == LibraryVariants.BASE) {
            return WorkStatus.ONLINE_MODE;
        }
        return mAppWorkStatus;
    }

    /**
     * set work status of library
     *
     * @param appWorkStatus New work status of library.
     */
    public void setAppWorkStatus(WorkStatus appWorkStatus) {
        // The log line is written only on an actual change of mode.
        if (mAppWorkStatus != appWorkStatus) {
            Log.d(TAG, "Change work status from:" + mAppWorkStatus.name() + " to " + appWorkStatus.name());
        }
        // Switching to online mode throws when the server allows offline recording only, unless
        // the configuration forces manual switching; both lvgConf and server settings must be
        // available.
        if (!getLvgConf().isForceManualSwitchRecordMode() && getServerSetting().isOfflineRecordingOnly() && appWorkStatus == WorkStatus.ONLINE_MODE) {
            throw new RuntimeException("Offline mode allow only, try set online mode");
        }
        mAppWorkStatus = appWorkStatus;
    }

    public boolean isFlashlight() {
        return isFlashlight.get();
    }

    public void setIsFlashlight(boolean isFlashlight) {
        this.isFlashlight.set(isFlashlight);
    }

    public int getDifferenceValueWiFiSignal() {
        return mDifferenceValueWiFiSignal;
    }

    public void setDifferenceValueWiFiSignal(int differenceValueWiFiSignal) {
        this.mDifferenceValueWiFiSignal = differenceValueWiFiSignal;
    }

    public String getCellularType() {
        return mCellularType;
    }

    public void setCellularType(String mCellularType) {
        this.mCellularType = mCellularType;
    }

    public String getCellularProvider() {
        return mCellularProvider;
    }

    public void setCellularProvider(String mCellularProvider) {
        this.mCellularProvider = mCellularProvider;
    }

    public int getAvailableBandwidth() {
        return mAvailableBandwidth;
    }

    public void setAvailableBandwidth(int mAvailableBandwidth) {
        this.mAvailableBandwidth = mAvailableBandwidth;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

    public String getWiFiSSID() {
        return mWiFiSSID;
    }

    public void setWiFiSSID(String mWiFiSSID) {
        this.mWiFiSSID = mWiFiSSID;
    }

    public int getBatteryLevel() {
        return mBatteryLevel.get();
    }

    public void setBatteryLevel(int value) {
        mBatteryLevel.set(value);
    }

    public boolean isBatteryCharging() {
        return isBatteryCharging;
    }

    public void setBatteryCharging(boolean isBatteryCharging) {
        this.isBatteryCharging = isBatteryCharging;
    }

    public Long getCurrentTicketId() {
        // Ticket id lives in preferences, so it persists across process restarts.
        return appSettingPrefs.getTicketId();
    }

    public void setCurrentTicketId(Long ticketId) {
        appSettingPrefs.setTicketId(ticketId);
    }

    public LvgConf getLvgConf() {
        return this.lvgConf;
    }

    public void setLvgConf(LvgConf lvgConf) {
        this.lvgConf = lvgConf;
    }

    public void updateCheckInTimestamp() {
        appSettingPrefs.setLastCheckInTime(System.currentTimeMillis());
    }

    public boolean isExpireCheckInTimestamp() {
        // A stored time of 0 means no check-in was ever recorded and is treated as not expired;
        // otherwise the elapsed time is compared with the server check-in timeout, read from the
        // cached settings field.
        if (appSettingPrefs.getLastCheckInTime() == 0) {
            return false;
        } else {
            return (System.currentTimeMillis() - appSettingPrefs.getLastCheckInTime()) > settings.getCheckInTimeoutMs();
        }
    }

    public LibraryVariants getAppType() {
        return LvgAppTypeSettings.LIBRARY_VARIANT;
    }

    /**
     * All tasks share one cached thread pool, created on the first submit; the returned Future
     * lets callers wait on or cancel the task.
     */
    public static Future submit(Runnable task) {
        if (service == null) {
            service = Executors.newCachedThreadPool();
        }
        return service.submit(task);
    }

    public void setOfflineLastRecord(long value) {
        appSettingPrefs.setOfflineLastRecord(value);
    }

    public synchronized int getVideoTimerValue() {
        return videoTimerValue;
    }

    public synchronized void setVideoTimerValue(int videoTimerValue) {
        this.videoTimerValue = videoTimerValue;
    }

    public boolean isOfflineDemonstrationValid(Claims claims) {
        // Reuse requires the same claim id and a last update less than 300000 ms (5 minutes) ago.
        if (offlineDemonstration == null) {
            return false;
        }
        return offlineDemonstration.getClaims().getId().equals(claims.getId()) && System.currentTimeMillis() < offlineDemonstration.getUpdateAt().getTime() + 300000L;
    }

    public Demonstrations startOfflineDemonstration(Claims claims) {
        // With no current offline demonstration a new local one is created for the claim.
        if (offlineDemonstration == null) {
            offlineDemonstration = Demonstrations.createLocalDemonstration(claims);
            return offlineDemonstration;
        }

        // Same claim within 5 minutes of the last update: the existing one is touched and saved;
        // for example, updated at 10:00 and restarted at 10:03 reuses it, while 10:06 or a
        // different claim creates a new one.
        if (offlineDemonstration.getClaims().getId().equals(claims.getId()) && System.currentTimeMillis() < offlineDemonstration.getUpdateAt().getTime() + 300000L) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
            return offlineDemonstration;
        } else {
            offlineDemonstration = Demonstrations.createLocalDemonstration(claims);
            return offlineDemonstration;
        }
    }

    @Deprecated
    public Demonstrations stopOfflineDemonstration(final Claims claims) {
        if (offlineDemonstration != null) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
        }
        return offlineDemonstration;
    }

    /**
     * Touches and saves the update time without clearing the field, so a start for the same claim
     * within 5 minutes resumes it; returns null when nothing is active.
     */
    public Demonstrations stopOfflineDemonstration() {
        if (offlineDemonstration != null) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
        }
        return offlineDemonstration;
    }

    public void clearOfflineDemonstration() {
        // Forces the next startOfflineDemonstration to create a fresh local demonstration.
        offlineDemonstration = null;
    }

    public synchronized void setAwsUploadClient(AmazonS3 awsClient) {
        this.awsUploadClient = awsClient;
    }

    /**
     * The AWS client accessors are synchronized so a client replaced on one thread is seen by
     * readers on others.
     */
    public synchronized AmazonS3 getAwsUploadClient() {
        return awsUploadClient;
    }

    public synchronized void setAwsAuditClient(AmazonS3 awsAuditClient) {
        this.awsAuditClient = awsAuditClient;
    }

    public synchronized AmazonS3 getAwsAuditClient() {
        return awsAuditClient;
    }

    public boolean isStreamActivityOpen() {
        return isStreamActivityOpen;
    }

    public void streamActivityOpen() {
        this.isStreamActivityOpen = true;
    }

    public void streamActivityClose() {
        this.isStreamActivityOpen = false;
    }

    public BaseDeepLink getBaseDeepLink() {
        return baseDeepLink;
    }

    public void setBaseDeepLink(BaseDeepLink baseDeepLink) {
        this.baseDeepLink = baseDeepLink;
    }

    public boolean isSnapshoterBusy() {
        return isSnapshoterBusy.get();
    }

    public void setSnapshoterBusy(boolean snapshoterBusy) {
        isSnapshoterBusy.set(snapshoterBusy);
    }

    public RemoteActivationRequest getRemoteActivationRequest() {
        String token = FCM.getInstance().getToken();
        // No request is built without an FCM token; callers must handle null.
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        RemoteActivationRequest activationRequest = RemoteActivationRequest.create(token);

        // Device state is reported as "ON"/"OFF" strings for the flashlight and GPS.
        activationRequest.state.flashlight = isFlashlight() ? "ON" : "OFF";

        isSnapshoterBusy();
        activationRequest.state.snapshoter = "READY";

        activationRequest.state.gps = LvgLocationManager.isEnabledGPS() ? "ON" : "OFF";

        return activationRequest;
    }

    public boolean isPitchGauge() {
        return isPitchGauge.get();
    }

    public void setIsPitchGauge(boolean isPitchGauge) {
        this.isPitchGauge.set(isPitchGauge);
    }

    public synchronized void setCurrentUploadFile(UploadFiles uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    public synchronized boolean isUploadFileRecording(UploadFiles uploadFiles) {
        // Matches only when both uploads and both ids are non-null and the ids are equal as long
        // values; any null gives false.
        return this.uploadFiles != null && uploadFiles != null && this.uploadFiles.getId() != null && uploadFiles.getId() != null && this.uploadFiles.getId().longValue() == uploadFiles.getId().longValue();
    }

    public StreamActivityResult getStreamActivityResult() {
        return streamActivityResult;
    }

    public void setStreamActivityResult(final StreamActivityResult streamActivityResult) {
        this.streamActivityResult = streamActivityResult;
    }

    public boolean isOnlineDataUploading() {
        return isOnlineDataUploading.get();
    }

    public void setOnlineDataUploading(boolean onlineDataUploading) {
        isOnlineDataUploading.set(onlineDataUploading);
    }

    public boolean isOfflineDataUploading() {
        return isOfflineDataUploading.get();
    }

    public void setOfflineDataUploading(boolean offlineDataUploading) {
        isOfflineDataUploading.set(offlineDataUploading);
    }

    public synchronized boolean isUploading() {
        // True while either online or offline data is uploading.
        return isOfflineDataUploading.get() || isOnlineDataUploading.get();
    }

    public boolean isVOIPCall() {
        return isVOIPCall.get();
    }

    public void setVOIPCall(boolean VOIPCall) {
        isVOIPCall.set(VOIPCall);
    }

    public String getUriDeepLink() {
        // The deep link lives in preferences, so it survives a restart of the process.
        return appSettingPrefs.getUriDeeplink();
    }

    public void setUriDeepLink(String uriDeepLink) {
        appSettingPrefs.setUriDeeplink(uriDeepLink);
    }

    /**
     * When library was first launched/installed
     * if date not yet set, it is set to the current time
     */
    public String getAppFirstStartDateAsString() {
        // The first call stores the current time, so later calls keep returning that first-start
        // moment.
        long appStartTimeMillis = appSettingPrefs.getFirstStartDateAsLong();
        if (appStartTimeMillis == 0) {
            appStartTimeMillis = System.currentTimeMillis();
            appSettingPrefs.setFirstStartDateAsLong(appStartTimeMillis);
        }
        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", appStartTimeMillis);
    }

    public String getFcmLastCommandDateAsString() {
        long date = appSettingPrefs.getFcmLastCommandDateAsLong();
        // A stored 0 means no FCM command has been received yet.
        if (date == 0)
            return "never";

        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", date);
    }

    public String getFcmLastCommandType() {
        String command = appSettingPrefs.getFcmLastCommandType();
        // Null becomes an empty string so callers can display it directly.
        return command == null ? "" : command;
    }

    public String getFcmLastVoipDateAsString() {
        long date = appSettingPrefs.getFcmLastVoipDate();
        if (date == 0)
            return "never";

        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", date);
    }

    public void setFcmLastCommand(String remoteActionType) {
        appSettingPrefs.setFcmLastCommandType(remoteActionType);
        // A null command clears the stored type but keeps the previous command date.
        if (remoteActionType != null)
            appSettingPrefs.setFcmLastCommandDateAsLong(System.currentTimeMillis());
    }

    public void setFcmLastVoip() {
        appSettingPrefs.setFcmLastVoipDate(System.currentTimeMillis());
    }

    public boolean isManualStoppedRecord() {
        return this.isManualStoppedRecord;
    }

    public void setManualStoppedRecord(boolean manualStoppedRecord) {
        this.isManualStoppedRecord = manualStoppedRecord;
    }

    /**
     * Stored as a JSON map of ticket id to inspection date time string.
     *
     * @return date time value as a Date or null if not stored
     */
    public Date getInspectionDateTimeForTicket(int ticketId) {
        // Ticket ids are stored as decimal string keys, for example ticket 42 is looked up as "42"
        // in a map such as {"42": "<server date>"}.
        String ticketKey = ticketId + "";

        String jsonRawValue = getAppSetting().getInspectionDatetimeMapAsJson();
        // With no stored JSON, or no entry or a null entry for the ticket, the result is null;
        // otherwise the value is parsed in the server date format.
        if (TextUtils.isEmpty(jsonRawValue)) {
            return null;
        }
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> idsDateTimeMap = BaseModel.getGson().fromJson(jsonRawValue, type);
        if (idsDateTimeMap.containsKey(ticketKey)) {
            String inspectedAt = idsDateTimeMap.get(ticketKey);
            if (inspectedAt == null) {
                return null;
            } else {
                return DateUtils.parseDateFromServerFormat(inspectedAt);
            }
        } else {
            return null;
        }
    }

    public void storeInspectionDatetimeForTicket(final Integer ticketId, final String inspectionDateTime) {
        // A null ticket id is ignored and nothing is stored.
        if (ticketId == null) return;
        String ticketKey = ticketId + "";

        // Read-modify-write of the whole JSON map: an empty or unparsable-to-null value starts a
        // new map, and putting the key replaces any earlier date for the same ticket.
        Map<String, String> idsDateTimeMap = null;
        String jsonRawValue = getAppSetting().getInspectionDatetimeMapAsJson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        if (!TextUtils.isEmpty(jsonRawValue)) {
            idsDateTimeMap = BaseModel.getGson().fromJson(jsonRawValue, type);
        }

        if (idsDateTimeMap == null) {
            idsDateTimeMap = new HashMap<>();
        }
        idsDateTimeMap.put(ticketKey, inspectionDateTime);
        jsonRawValue = BaseModel.getGson().toJson(idsDateTimeMap, type);

        getAppSetting().setInspectionDatetimeMapAsJson(jsonRawValue);
    }

    public void storeRecentlyUpdatedClaims(int detailId, int id) {
        // A second call with the same detail id replaces the earlier remote id.
        if (recentlyUpdatedClaims == null) {
            recentlyUpdatedClaims = new HashMap<>();
        }
        recentlyUpdatedClaims.put(detailId, id);
    }

    public int getNewRemoteIdFromRecentlyUpdatedClaim(int detailId) {
        // Returns -1 when no remote id was stored for the detail id.
        if (recentlyUpdatedClaims != null && recentlyUpdatedClaims.containsKey(detailId)) {
            final Integer id = recentlyUpdatedClaims.get(detailId);
            if (id != null) return id.intValue();
        }
        return -1;
    }

    public DeviceName.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceName.DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public VoipActiveCall getVoipAudio() {
        return voipAudio;
    }

    public void setVoipAudio(VoipActiveCall voipAudio) {
        this.voipAudio = voipAudio;
    }

    public boolean isNeedStartStreamForAR() {
        return isNeedStartStreamForAR;
    }

    public void setNeedStartStreamForAR(boolean needStartStreamForAR) {
        isNeedStartStreamForAR = needStartStreamForAR;
    }

    /**
     * Public, so it can be read or changed without the accessors below.
     */
    public boolean isNeedChooseDemoFlow;
    public boolean isNeedChooseDemoFlow() {
        return isNeedChooseDemoFlow;
    }

    public void setNeedChooseDemoFlow(boolean needChooseDemoFlow) {
        isNeedChooseDemoFlow = needChooseDemoFlow;
    }

}
