/*
 * Shows the signed-in user's profile from the locally stored login: the avatar, the display name
 * as the title, the phone and the email. If no login or profile is stored, it signs the user out
 * and opens the auth screen instead. Tapping the avatar while online opens an image picker; the
 * picked file's path is sent with request 7 to get upload settings, and the file is then uploaded
 * to Amazon S3. After a successful upload the local path is saved as the avatar path, and the
 * profile is fetched again with request 1, whose result redraws the screen and sets RESULT_OK for
 * the caller.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.event.ProgressEvent;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.BaseUploadService;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.FileUtils;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

/**
 * Represent the profile activity
 * Also requests the profile of the current user and uploads a new avatar
 *
 * @see EventAlert
 * @see NetEvent
 */
public class LvgProfileActivity extends LvgToolbarActivity implements ImageUtils.OnProfileAvatarCallback {
    private static final String TAG = LvgProfileActivity.class.getSimpleName();

    /**
     * Request code of the image picker, whose result is handled in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;
    private ImageView userAvatar;
    private TextView userPhoneNumber;
    private TextView userEmail;
    private Session session;
    private UserProfile profile;


    /**
     * The picked image, set in imageResult and read when the S3 upload starts and when it
     * succeeds, so it must be set before the request-7 response arrives.
     */
    private File file;

    /**
     * Started for a result so that the caller learns, through RESULT_OK, that the profile was
     * reloaded.
     */
    public static void starter(AppCompatActivity from, int requestCode) {
        Intent intent = new Intent(from, LvgProfileActivity.class);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_profile_actvitiy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();

        session = SessionPrefs.getSession();

        userPhoneNumber = findViewById(R.id.phone_number);
        userEmail = findViewById(R.id.user_email);
        userAvatar = findViewById(R.id.user_avatar);

        userAvatar.setOnClickListener(view->{

            // Without internet the picker is not opened, and an alert explains why.
            if (CommonUtils.isHasInternetConnection()) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);

                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE);
            } else {
                LvgDialogs.showErrorAlert(this, "ChangeAvatar", getString(R.string.error_change_avatar_title), getString(R.string.error_change_avatar), null);
            }

        });

        // With no stored login or profile there is nothing to show, so the session is cleared and
        // the auth screen is opened.
        if(Users.getCurrentUserLogin() != null &&
                Users.getCurrentUserLogin().getUserProfile() != null){
            profile = Users.getCurrentUserLogin().getUserProfile();
            updateProfileUI();
        } else {
            runRemoveAuth();
        }




    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                imageResult(data.getData());

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventAlert(EventAlert eventAlert) {
        // Any alert, including the upload-failure alert, closes the spinner; the subscription is
        // sticky, so an alert posted while this screen was off the bus still arrives.
        dismissSpinnerDialog();
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // These ids match the NetMetaData tags: 1 for the profile reload after an upload, 7 for
        // the S3 upload settings.
        switch (event.getMetaData().getRequestId()) {
            case 1:
                userProfileResult(event.getPayload());
                break;
            case 7:
                s3UploadAvatarSettingsResult(event.getPayload());
                break;
        }
    }



    private void updateProfileUI() {
        // Passes this screen as the callback whose methods return and clear the stored internal
        // avatar path.
        ImageUtils.loadProfileAvatar(userAvatar, profile, R.drawable.layer_simple_user_account, this);

        String profileName = TextFormatterUtils.userProfileDisplayedName(profile);
        setTitle(profileName);


        userPhoneNumber.setText(profile.getPhone());
        userEmail.setText(profile.getEmail());
    }

    private void userProfileResult(UserProfile userProfile) {
        // Stores the new profile for the session first, then redraws the screen, closes the
        // spinner and reports RESULT_OK.
        Users.updateUserBySession(session, userProfile);
        profile = userProfile;
        updateProfileUI();
        dismissSpinnerDialog();
        setResult(RESULT_OK);
    }

    private void s3UploadAvatarSettingsResult(UserProfile userProfile) {

        // The spinner stays up until the profile reload finishes or an alert is posted.
        showSpinnerDialog();

        BaseUploadService.uploadFileToAmazonS3(userProfile.getUploading().getUuidHash(),
                userProfile.getUploading().getBucket(),
                userProfile.getUploading().getKey(),
                file,
                new BaseUploadService.OnAmazonS3UploadResult() {
                    @Override
                    public void success() {
                        // Saves the local file path as the avatar path on the stored profile
                        // before the profile is fetched again.
                        String path = file.getAbsolutePath();
                        Users usersLogin = Users.getCurrentUserLogin();
                        if (usersLogin!=null && usersLogin.getUserProfile()!=null)
                            usersLogin.getUserProfile().setInternalAvatarPath(path);

                        getNet().getUserProfile(getApplicationContext(), new NetMetaData(1, hashCode), session);
                    }

                    @Override
                    public void failure() {
                        Log.d("Avatar upload request: ", "Failure");
                        // The alert is shown by the base screen and dismisses the spinner (onEventAlert).
                        EventAlert.message(getString(R.string.error_upload_avatar));
                    }

                    @Override
                    public void progress(ProgressEvent progressEvent) {

                    }
                });
    }

    private void imageResult(Uri selectedImage) {
        try {

            // A Uri that cannot be mapped to a file path ends the flow with only a log entry.
            String path = FileUtils.getRealPathFromUri(getBaseContext(), selectedImage);

            if (path == null) {
                Log.d(TAG, "getRealPathFromUri() returned null");
                return;
            }

            file = new File(path);
            if (file.exists()) {
                getNet().getS3UploadAvatarSettings(new NetMetaData(7, hashCode), session, file);
            } else {
                Log.d(TAG, "File is not exist");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String provideInternalAvatarPath() {
        Users usersLogin = Users.getCurrentUserLogin();
        if (usersLogin!=null && usersLogin.getUserProfile()!=null)
            return usersLogin.getUserProfile().getInternalAvatarPath();
        else return null;
    }

    @Override
    public void clearInternalAvatarPath() {
        Users usersLogin = Users.getCurrentUserLogin();
        if (usersLogin!=null && usersLogin.getUserProfile()!=null)
            usersLogin.getUserProfile().setInternalAvatarPath(null);
    }

    /**
     * Clears the stored session, writes a sign_out audit when the session had an id, wipes the
     * camera and AWS settings and both histories, then opens the auth screen and finishes.
     */
    private void runRemoveAuth() {
        // Read before the clear so that the audit can still use its id.
        Session session = SessionPrefs.getSession();
        SessionPrefs.clear();

        if(session != null && session.getId() != null){
            Audit.add(JSONAudit
                    .create()
                    .eventStatus("success")
                    .eventType("sign_out")
                    .objectType("user")
                    .objectId(String.valueOf(session.getId()))
                    .level("tenant")
            );
        }


        LvgApplication.clearCameraSettings();

        LvgApplication.clearAwsSettings();
        LvgHistory.clearHistory(getBaseContext(), LvgHistory.Type.USER_CLAIM_HISTORY);
        LvgHistory.clearHistory(getBaseContext(), LvgHistory.Type.USER_SEARCH_HISTORY);

        StartAuthActivity.runWithoutFlags(this);
        finish();
    }


}
