package com.zalrotia.sdk2.activities;

import static com.zalrotia.sdk2.activities.MediaTestSupport.nextStarted;
import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.zalrotia.livelogik_smc.activities.InfoActivity;
import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.standin.server.StandInServer;
import com.zalrotia.standin.smtp.StandInSmtpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import restmodule.models.Email;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Shared by every test in the class; the tests read uploads and posted records back from it
     * through store().
     */
    private static StandInServer server;
    private static StandInSmtpServer smtp;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back and published
        // under api.server.url before any screen is built.
        server = StandInServer.start(0);
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
        // The mail server gets a free port the same way, published under report.smtp.port for the
        // log and error mails checked below.
        smtp = StandInSmtpServer.start(0);
        System.setProperty("report.smtp.port", String.valueOf(smtp.getPort()));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.stop();
        smtp.stop();
        // Clearing the properties keeps later test classes in the same JVM from seeing ports of
        // servers that are already stopped.
        System.clearProperty("api.server.url");
        System.clearProperty("report.smtp.port");
    }

    /**
     * Reads the current text of the view with this id; the view must be a TextView, or the cast
     * throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * android.R.id.message is the platform id of the message view inside an alert dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The alert is added after asynchronous work, so this first waits for a fragment with the tag,
     * then reads its dialog's message; the activity passed in must be an LvgAbstractActivity.
     */
    private static String alert(Activity activity, String tag) throws InterruptedException {
        waitFor(() -> ((LvgAbstractActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        return message(((DialogFragment) ((LvgAbstractActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog());
    }

    /**
     * Signs in with the inspector account on a fresh auth screen, then blocks until both the
     * current login and its profile are stored, since sign-in completes asynchronously.
     */
    private static void signIn() throws InterruptedException {
        signIn(Robolectric.buildActivity(LvgAuthActivity.class).setup().get(), "inspector@example.com", "inspector1");
        waitFor(() -> Users.getCurrentUserLogin() != null && Users.getCurrentUserLogin().getUserProfile() != null);
    }

    /**
     * Only fills the two fields and clicks; it does not wait, so each caller waits for whatever
     * the sign-in leads to.
     */
    private static void signIn(LvgAuthActivity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.email_input)).setText(email);
        ((EditText) auth.findViewById(R.id.password_input)).setText(password);
        auth.findViewById(R.id.sign_in).performClick();
    }

    /**
     * Opens the profile and picks a picture as the new avatar.
     */
    private static LvgProfileActivity pickAvatar(File picture) throws Exception {
        // granted at install on a device (CommonUtils.isHasInternetConnection checks it)
        shadowOf((Application) LvgApplication.getContext()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The profile screen is built only after the network-state permission is granted, so the
        // connection check passes during setup and the click.
        LvgProfileActivity profile = Robolectric.buildActivity(LvgProfileActivity.class).setup().get();
        profile.findViewById(R.id.user_avatar).performClick();
        // The avatar click starts a picker for a result; the test answers it with RESULT_OK and a
        // file Uri, as a gallery would.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return profile;
    }

    @Test
    public void signedInUserSeesProfileAndChangesAvatar() throws Exception {
        signIn();
        File picture = new File(LvgApplication.getContext().getCacheDir(), "avatar.png");
        // Seven arbitrary bytes; the test compares them byte for byte with what the server stored,
        // so their content does not matter.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});

        LvgProfileActivity profile = pickAvatar(picture);
        assertEquals("+15550100", text(profile, R.id.phone_number));
        assertEquals("inspector@example.com", text(profile, R.id.user_email));
        assertEquals("Ivy Inspector", profile.getTitle().toString());

        waitFor(() -> Users.getCurrentUserLogin().getUserProfile().getAvatarUrl() != null);
        String avatarUrl = Users.getCurrentUserLogin().getUserProfile().getAvatarUrl();
        // The key is everything after "/s3/"; the offset 4 skips those four characters, so an
        // avatar URL ending in "/s3/abc" gives "abc".
        String key = avatarUrl.substring(avatarUrl.indexOf("/s3/") + 4);
        // The bytes the server stored under that key must equal the picked file, which shows the
        // upload sent the picture itself.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), server.store().uploads().get(key));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // the users row keeps the new profile: the database opened again has it
        DBConfiguration.init();
        assertEquals(avatarUrl, Users.getCurrentUserLogin().getUserProfile().getAvatarUrl());
    }

    @Test
    public void firstSignInAfterDoneThenAgreeComesToTheTicketList() {
        // The splash screen is only set up so that it starts InfoActivity; nextStarted hands over
        // that started intent to build the next screen with.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity info = Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup().get();
        info.findViewById(com.zalrotia.livelogik_smc.R.id.llButtonDone).performClick();
        LvgAuthActivity auth = Robolectric.buildActivity(LvgAuthActivity.class, nextStarted(LvgAuthActivity.class)).setup().get();
        signIn(auth, "customer@example.com", "customer1");

        // the agreement screen, already agreed, hands over to the SDK's terms; the form is closed
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup();
        // Once the sign-in succeeds, the auth form has finished itself.
        assertTrue(auth.isFinishing());
        Activity disclaimer = Robolectric.buildActivity(LvgDisclaimerActivity.class, nextStarted(LvgDisclaimerActivity.class)).setup().get();
        // Ticking the agree box is what moves the flow on to the main list.
        disclaimer.findViewById(R.id.agree_box).performClick();
        Activity list = Robolectric.buildActivity(LvgMainActivity.class, nextStarted(LvgMainActivity.class)).setup().get();
        // the list loads the user's server settings, which the search screen reads for its labels
        waitFor(() -> Settings.findSettings("user", SessionPrefs.getSession().getId()) != null);
        // The search screen is opened only after the settings are present, because its labels come
        // from them.
        list.findViewById(R.id.btnSearch).performClick();
        Activity search = Robolectric.buildActivity(LvgSearchActivity.class, nextStarted(LvgSearchActivity.class)).setup().get();
        // "Recent Claim" is the label the test expects from the inspector-free customer's server
        // settings.
        assertEquals("Recent Claim", text(search, R.id.recent_tv));
    }

    @Test
    public void failedAvatarUploadDismissesSpinnerAndSaysSo() throws Exception {
        signIn();
        File picture = new File(LvgApplication.getContext().getCacheDir(), "gone.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        LvgProfileActivity profile = pickAvatar(picture);
        // the picture disappears before the upload starts
        assertTrue(picture.delete());

        // Polls until the latest dialog is not a progress dialog and carries the upload error,
        // since the failure arrives asynchronously.
        String expected = profile.getString(R.string.error_upload_avatar);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && expected.equals(message(ShadowDialog.getLatestDialog())));
        // Every progress dialog shown during the test must be dismissed by now, so no spinner
        // stays above the error.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    @Test
    public void profileWithoutSignedInUserSignsOut() {
        // With no user signed in, setting up the profile screen alone is enough for it to open the
        // auth screen and finish.
        LvgProfileActivity profile = Robolectric.buildActivity(LvgProfileActivity.class).setup().get();
        assertEquals(LvgAuthActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LvgAuthActivity auth = Robolectric.buildActivity(LvgAuthActivity.class).setup().get();
        signIn(auth, "inspector@example.com", "nope");
        // A refused password shows the tagged alert and leaves no current login stored.
        assertEquals(auth.getString(R.string.error_sign_in_refused), alert(auth, "signInFailed"));
        assertEquals(null, Users.getCurrentUserLogin());
    }

    @Test
    public void resetPasswordAnswersEachEmail() throws Exception {
        // One reset screen goes through an empty, an invalid, a known and an unknown address in
        // turn, and each case is checked before the next click.
        ActivityController<LvgResetPasswordActivity> controller = Robolectric.buildActivity(LvgResetPasswordActivity.class).setup();
        LvgResetPasswordActivity reset = controller.get();
        EditText email = reset.findViewById(R.id.email_input);

        reset.findViewById(R.id.send).performClick();
        // Each alert has its own tag, so the wait for a later case cannot be satisfied by an
        // earlier alert.
        assertEquals(reset.getString(R.string.enter_email_to_reset_password), alert(reset, "emailIsEmpty"));
        email.setText("not an email");
        reset.findViewById(R.id.send).performClick();
        assertEquals(reset.getString(R.string.error_please_input_valid_email), alert(reset, "emailIsInvalid"));

        email.setText("customer@example.com");
        reset.findViewById(R.id.send).performClick();
        assertEquals("Check your email for instructions on how to reset the password", alert(reset, "passwordReset"));
        // get(0) reads the first stored reset request, which holds only while no earlier test in
        // the class has posted one.
        JsonObject request = server.store().list("password_resets").get(0);
        assertEquals("customer@example.com", request.get("email").getAsString());

        email.setText("nobody@example.com");
        reset.findViewById(R.id.send).performClick();
        String notFound = reset.getString(R.string.error_email_not_found);
        // The unknown-address error is found by polling the latest dialog rather than by a tag.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && notFound.equals(message(ShadowDialog.getLatestDialog())));

        reset.findViewById(R.id.back_to_sign_in).performClick();
        // The back link starts the auth screen and closes the reset screen.
        assertEquals(LvgAuthActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void settingsKeepWifiOnlyAndOpenSupportAndBackup() {
        JobScheduler jobs = (JobScheduler) LvgApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are cleared first, so the non-empty check after the switch click can only
        // come from that click.
        jobs.cancelAll();
        LvgSettingsActivity settings = Robolectric.buildActivity(LvgSettingsActivity.class).setup().get();
        SwitchCompat wifiOnly = settings.findViewById(R.id.swSync);
        // Wi-Fi-only sync starts switched off.
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertTrue(CommonSingleton.getInstance().getAppSetting().isWifiSync());
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        // A second settings screen shows the switch checked, so the choice outlives the screen
        // that made it.
        assertTrue(((SwitchCompat) Robolectric.buildActivity(LvgSettingsActivity.class).setup().get()
                .findViewById(R.id.swSync)).isChecked());
        assertFalse(text(settings, R.id.version_number).isEmpty());

        settings.findViewById(R.id.email_box).performClick();
        // The support row starts a chooser; the mail intent travels in its EXTRA_INTENT, and the
        // scheme-specific part of a mailto Uri is the address.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(settings.getString(R.string.settings_support_email), mail.getData().getSchemeSpecificPart());
        settings.findViewById(R.id.phone_box).performClick();
        // The phone row starts ACTION_DIAL directly, with the support number as its data.
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(settings.getString(R.string.phone_app_support), dial.getData().toString());
        settings.findViewById(R.id.llSendBackUp).performClick();
        assertEquals(LvgBackupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupCopiesTheDatabase() throws Exception {
        // The screen is built with backup_by_user set to true before the start button is pressed.
        LvgBackupActivity backup = Robolectric.buildActivity(LvgBackupActivity.class,
                new Intent().putExtra("backup_by_user", true)).setup().get();
        backup.findViewById(R.id.backup_start).performClick();
        String done = backup.getString(R.string.backup_done);
        // The status text is polled until it reads backup_done, because the copy runs
        // asynchronously.
        waitFor(() -> done.equals(text(backup, R.id.backup_status)));
        assertTrue(new File(backup.getExternalFilesDir(null), "backup/lvg.db").isFile());
        // The in-progress flag must be cleared once the backup is done.
        assertFalse(CommonSingleton.getInstance().getAppSetting().isBackupInProgress());
    }

    @Test
    public void sentLogReachesTheMailServer() throws Exception {
        Activity settings = Robolectric.buildActivity(LvgSettingsActivity.class).setup().get();
        // The mail count is taken first, because messages from earlier tests stay on the shared
        // server.
        int before = smtp.messages().size();
        settings.findViewById(R.id.btnSendLog).performClick();

        // The toast and the mail are checked without waiting, so the test expects the send to
        // finish before the click returns.
        assertEquals("Logs are sent", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, smtp.messages().size());
        String mail = smtp.messages().get(before);
        assertTrue(mail.contains("Get Log from device"));
        assertTrue(mail.contains("filename=log.txt"));
        // log.txt holds the app's log (logcat -d), the line the app wrote at its start among them
        assertTrue(mail.contains("D/LvgUploadJobService: New job planned successful"));
        // The same mail carries the database file as a second attachment next to the log.
        assertTrue(mail.contains("filename=lvg.db"));
        // The test expects no sync tasks to be left in the database after the log is sent.
        assertEquals(0, com.zalrotia.sdk.db.model.SyncTasks.getAllTasksCount());
    }

    @Test
    public void uploadErrorIsMailedUnlessItsClaimIsBlocked() {
        UploadFiles file = new UploadFiles();
        // Claim 77 is the claim that is put on the block list later in this test.
        file.setClaimId(77);
        file.save();
        int before = smtp.messages().size();

        // sendError returns true when it sends the mail, and that adds exactly one message.
        assertTrue(Email.sendError(Email.CRITICAL, "Can't upload", file, new Exception("boom")));
        assertEquals(before + 1, smtp.messages().size());
        assertTrue(smtp.messages().get(before).contains("Upload Error: Can't upload"));

        EmailBlockHelper.addClaimToBlockList(77);
        // Once claim 77 is blocked, the same call returns false and adds no message.
        assertFalse(Email.sendError(Email.CRITICAL, "Can't upload again", file, new Exception("boom")));
        assertEquals(before + 1, smtp.messages().size());
    }
}
