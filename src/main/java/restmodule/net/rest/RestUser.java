/*
 * Wrapper over IRestApi.IUser built with uiHTTPNormalClient. Each method forwards to the matching
 * service call, which hands its result to the caller's retrofit Callback instead of returning it.
 */
package restmodule.net.rest;

import android.location.Location;

import java.io.File;

import restmodule.models.profile.UserProfile;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import retrofit.Callback;
import retrofit.client.Response;

/**
 * Calls on the signed-in user: the profile, the avatar upload target, and availability as an
 * inspector.
 */
public class RestUser extends Rest {

    private IRestApi.IUser service;

    public RestUser() {
        service = createThreadService(IRestApi.IUser.class, true, uiHTTPNormalClient, LOG_LEVEL);
    }

    public void getUserProfile(Callback<UserProfile> callback) {
        service.getUserProfile(callback);
    }

    public void getS3UploadAvatarSettings(File file, Callback<UserProfile> callback) {
        // Only the file's name and byte length are sent, not its contents; for a missing file,
        // File.length reports 0.
        service.getS3UploadAvatarSettings(file.getName(), file.length(), callback);
    }

    public void setInspectorAvailable(Location location, int periodSeconds, Callback<Response> callback) {
        // location must not be null; only its latitude and longitude are sent, next to the period
        // in seconds.
        service.setInspectorAvailable(location.getLatitude(), location.getLongitude(), periodSeconds, callback);
    }

    public void deleteInspectorAvailable(Callback<Response> callback) {
        service.deleteInspectorAvailable(callback);
    }
}
