/*
 * Wraps the public API interface in two services on the normal UI client, one built with the false
 * flag and one with true. Login, password reset and change, upload progress and completion checks,
 * sync error upload and deep-link submission use the false-flag service. Settings calls pick a
 * service by app type or by an explicit flag. Settings fetched asynchronously are stored locally
 * on success. On a network failure they fall back to the stored copy, then to the in-memory server
 * setting, before the error is reported.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.ChangePasswordResponse;
import restmodule.models.LvgSettings;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.TicketsCount;
import restmodule.models.ValidApi;
import restmodule.models.sync.SyncListRequest;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestPublic extends Rest {

    private IRestApi.IPublic publicService;
    private IRestApi.IPublic privateService;

    public RestPublic() {
        publicService = createThreadService(IRestApi.IPublic.class, false,
                Rest.uiHTTPNormalClient, LOG_LEVEL);
        privateService = createThreadService(IRestApi.IPublic.class, true,
                Rest.uiHTTPNormalClient, LOG_LEVEL);
    }

    public void getApiVersions(Callback<List<ValidApi>> callbackApiVersions) {
        publicService.getApiVersions(getAppName(), getOSName(), getAppVersion(), callbackApiVersions);
    }

    public void getSettings(String objectType, Integer objectId, Callback<LvgSettings> callback) {
        // The BASE variant fetches settings through publicService; every other variant uses
        // privateService.
        if (LibraryVariants.BASE == CommonSingleton.getInstance().getAppType()) {
            getSettings(false, objectType, objectId, callback);
        } else {
            getSettings(true, objectType, objectId, callback);
        }
    }

    public void getSettings(boolean auth, String objectType, Integer objectId, Callback<LvgSettings> callback) {
        if (auth) {
            privateService.getSettings(getAppName(), getOSName(), getAppVersion(), objectType, objectId, new SettingsCallback(objectType, objectId, callback));
        } else {
            publicService.getSettings(getAppName(), getOSName(), getAppVersion(), objectType, objectId, new SettingsCallback(objectType, objectId, callback));
        }
    }

    /**
     * Synchronous form with the same choice of service, but without SettingsCallback. The result
     * is not stored, no fallback applies, and Retrofit errors reach the caller.
     */
    public LvgSettings getSettings(String objectType, Integer objectId) {
        if (LibraryVariants.BASE == CommonSingleton.getInstance().getAppType()) {
            return publicService.getSettings(getAppName(), getOSName(), getAppVersion(), objectType, objectId);
        } else {
            return privateService.getSettings(getAppName(), getOSName(), getAppVersion(), objectType, objectId);
        }
    }

    public void login(String user, String password, Callback<Session> callback) {
        publicService.postAuth(user, password, callback);
    }

    public void resetPassword(String mail, Callback<ResetPassword> callback) {
        publicService.postResetPassword(mail, callback);
    }

    public void changePassword(String mail, String oldPassword, String newPassword, String confirmedNewPassword, Callback<ChangePasswordResponse> callbackChangePassword) {
        // The map is sent as form fields, with keys nested under user[...].
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("user[email]", mail);
        attrs.put("user[current_password]", oldPassword);
        attrs.put("user[password]", newPassword);
        attrs.put("user[password_confirmation]", confirmedNewPassword);
        publicService.putNewPassword(attrs, callbackChangePassword);
    }

    public void updateProgressUpload(String fileType, String uuid, String checksum) {
        publicService.updateProgressUpload(fileType, uuid, checksum);
    }

    /**
     * If the file is gone from disk, nothing is sent and no error is raised. The MD5 is recomputed
     * from the current file content.
     */
    public void checkIfUploadCompleted(final UploadFiles file) {
        File fileUploaded = new File(file.getFilePath());
        if (fileUploaded.exists()) {
            String checksum = FileUtils.getMD5(file.getFilePath());
            checkIfUploadCompleted(file.getTypeAsString(), file.getFileUUID(), checksum);
        }
    }

    /**
     * Photos use their stored checksum instead of rehashing, with the type fixed to "Photo".
     */
    public void checkIfUploadCompleted(final PhotoFiles file) {
        checkIfUploadCompleted("Photo", file.getPhotoUUID(), file.getCheckSum());
    }

    /**
     * Synchronous: a failed call surfaces as a RetrofitError to the caller.
     */
    public void checkIfUploadCompleted(String type, String uuid, String checksum) throws RetrofitError {
        publicService.checkIfUploadCompleted(type, uuid, checksum);
    }

    @Deprecated
    public void checkIfUploadCompleted(String sync) {
        publicService.checkIfUploadCompleted(sync);
    }

    public void uploadSyncError(SyncListRequest syncListRequest) throws RetrofitError {
        publicService.uploadSyncError(syncListRequest);
    }

    public void sendDeepLink(String url, Callback<TicketsCount> callback) {
        publicService.sendDeepLink(url, callback);
    }

    private class SettingsCallback implements Callback<LvgSettings> {

        private Callback<LvgSettings> callback;

        private String objectType;
        private Integer objectId;

        public SettingsCallback(String objectType, Integer objectId, Callback<LvgSettings> callback) {
            this.callback = callback;
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public void success(LvgSettings lvgSettings, Response response) {
            // Stores the settings before forwarding them, so the local copy is current when the
            // callback runs.
            Settings.updateSetting(objectType, objectId, lvgSettings);
            callback.success(lvgSettings, response);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Only network failures fall back; HTTP and conversion errors go straight to the
            // caller. A fallback success carries a null Response. Example: offline with no stored
            // settings and getServerSetting throwing LvgSettingIsNull, the original error is
            // reported.
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                LvgSettings settings = Settings.findSettings(objectType, objectId);
                if (settings != null) {
                    callback.success(settings, null);
                    return;
                }
                try {
                    settings = CommonSingleton.getInstance().getServerSetting();
                    callback.success(settings, null);
                    return;
                } catch (LvgSettingIsNull lvgSettingIsNull) {
                }
            }
            callback.failure(retrofitError);
        }
    }
}
