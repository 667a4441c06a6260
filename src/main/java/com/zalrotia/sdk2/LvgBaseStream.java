/*
 * Starts the SDK and routes the user to the first screen. init must run first: it stores the
 * configuration, sets up the shared singleton, REST, VoIP and the database, and rejects an empty
 * API key. run then checks the device and the backup state, and chooses the backup screen, a deep
 * link, the disclaimer, the auth screen or the main list. A deep link is resolved to a ticket id,
 * may ask whether to switch the signed-in account, and opens the claim details or the auth screen.
 * saveNewSession replaces the stored session and user, then fetches the user profile
 * asynchronously.
 */
package com.zalrotia.sdk2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgMainActivity;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

import restmodule.deeplink.ActionViewObject;
import restmodule.deeplink.AssignmentAcceptObject;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.NoteViewObject;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is basic class to run SDK
 */
public abstract class LvgBaseStream {
    public static final String CONFIGURATION_NOT_SET_EXCEPTION = "Configuration value is null, call init() before call run()";
    public static final String ANDROID_OS_VERSION_EXCEPTION = "Our app is optimized for devices running Android 4.1 or higher. Experience will vary for devices with prior versions.";
    public static final String INCORRECT_API_TOKEN_EXCEPTION = "Incorrect api token. Perhaps value is null or empty.";
    public static final String INCORRECT_FIREBASE_CONFIGURATION = "Firebase configuration is not correct. Set correct value to projectId, applicationId and apiKey in LvgConf";

    /**
     * Set by init and read by run and runStreamScreen; while it is null, run throws
     * CONFIGURATION_NOT_SET_EXCEPTION.
     */
    protected static LvgConf sLvgConf;

    /**
     * Runs the main screen
     */
    public static void run(AppCompatActivity activity) throws LvgConfException {
        run(activity, null);
    }

    /**
     * Runs the main screen
     */
    public static void run(AppCompatActivity activity, BaseDeepLink baseDeepLink) throws LvgConfException {
        if (sLvgConf == null) {
            throw new LvgConfException(CONFIGURATION_NOT_SET_EXCEPTION);
        }

        // If the package lookup fails, the error is only printed and run continues without
        // recording the package name or version.
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            // setVersionCode receives the version name string, not the integer versionCode.
            final String versionCode = pInfo.versionName;
            final String packageName = pInfo.packageName;
            CommonSingleton.getInstance().setPackageName(packageName);
            CommonSingleton.getInstance().setVersionCode(versionCode);
        }
        // The API-level check runs after the package info is stored, so a rejected device still
        // has it set.
        if (CommonUtils.getAndroidAPILevel() < Build.VERSION_CODES.LOLLIPOP) {
            throw new LvgConfException(ANDROID_OS_VERSION_EXCEPTION);
        }
        // The backup screen takes over whenever a backup is running or has failed, even when a
        // deep link was passed.
        if (!CommonSingleton.getInstance().getAppSetting().isBackupInProgress()
                && !CommonSingleton.getInstance().getAppSetting().isBackupFailed()) {
            if (baseDeepLink == null) {
                if (TermsHelper.isZalrotiaTermsAccepted()) {
                    if (SessionPrefs.isSession()) {
                        // Only a stored session leads to the FCM registration and the main list;
                        // without one the auth screen opens.
                        FCM.registerFirebaseDatabaseByToken(activity.getApplicationContext(), null);
                        runSelectClaimsScreen(activity);
                    } else {
                        runAuthScreen(activity);
                    }
                } else {
                    // Without accepted terms the disclaimer opens first, and it is told to
                    // continue to the main screen or the auth screen depending on whether a
                    // session exists.
                    LvgDisclaimerActivity.startActivityNoHistory(activity,
                            SessionPrefs.isSession() ? LvgMainActivity.class : StartAuthActivity.getAuthActivityClass());
                }
            } else {
                deepLinkFlow(baseDeepLink, activity);
            }
        } else {
            // Backup is in progress or has failed
            LvgBackupActivity.start(activity, false);
        }
    }

    private static void deepLinkFlow(final BaseDeepLink baseDeepLink,
                                     final AppCompatActivity activity
    ) {
        // -1 marks that no ticket was found. An action outside the three cases leaves it at -1,
        // and the RuntimeException below follows.
        int ticketId = -1;
        String action = baseDeepLink.action;
        switch (action) {
            case BaseDeepLink.ACTION_ASSIGNMENT_ACCEPT:
                ticketId =  baseDeepLink.createObject(AssignmentAcceptObject.class).id;
                break;
            case BaseDeepLink.ACTION_TICKET_VIEW:
                ticketId = baseDeepLink.createObject(ActionViewObject.class).id;
                break;
            case BaseDeepLink.ACTION_VIEW_NOTE:
                ticketId = baseDeepLink.createObject(NoteViewObject.class).getTicketID();
                break;
        }
        final int currentTicketId = ticketId;

        if (ticketId == -1) {
            throw new RuntimeException("Not found action from deeplink");
        }
        boolean isNeedForOpeningDialog = false;
        if (!TextUtils.isEmpty(baseDeepLink.authKey)) {
            if (Users.getCurrentUserLogin() != null && !TextUtils.isEmpty(Users.getCurrentUserLogin().getEmail())) {
                if (!Users.getCurrentUserLogin().getEmail().equals(baseDeepLink.authKey)) {
                    isNeedForOpeningDialog = true;
                }
            }
        }
        if (isNeedForOpeningDialog) {
            String currentSessionEmail = Users.getCurrentUserLogin().getEmail();
            String newSessionEmail = baseDeepLink.authKey;
            LvgDialogs.changeSessionDialog(activity, new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    // Accepting replaces the session with the link's credentials before opening
                    // the ticket.
                    saveNewSession(baseDeepLink.authKey, baseDeepLink.authToken, baseDeepLink.authUserId);
                    runClaimDetailsActivity(baseDeepLink, currentTicketId, activity);
                }

                @Override
                public void cancel() {
                    // Declining keeps the current account: the main screen opens as a new task if
                    // a session exists, otherwise the auth screen.
                    if(SessionPrefs.isSession()) {
                        activity.startActivity(LvgMainActivity.getIntentNewTask(activity));
                        activity.finish();
                    } else {
                        runAuthScreen(activity);
                    }
                }
            },  currentSessionEmail, newSessionEmail);
        } else {
            runClaimDetailsActivity(baseDeepLink, currentTicketId, activity);
        }
    }

    private static void runClaimDetailsActivity(BaseDeepLink baseDeepLink,
                                                int ticketId,
                                                AppCompatActivity activity) {
        boolean isSessionException = Session.sessionValidation();
        String authKey = baseDeepLink.authKey;
        String authToken = baseDeepLink.authToken;
        String authUserId = baseDeepLink.authUserId;
        // The link's credentials are saved and treated as valid only when sessionValidation
        // returned false and all three auth values are non-empty. In every other false case the
        // auth screen opens.
        if (!isSessionException
                && !TextUtils.isEmpty(authKey)
                && !TextUtils.isEmpty(authToken)
                && !TextUtils.isEmpty(authUserId)) {
            saveNewSession(baseDeepLink.authKey, baseDeepLink.authToken, baseDeepLink.authUserId);
            isSessionException = true;
        }

        if (isSessionException) {
            // The ticket id is stored before either branch, because the disclaimer branch receives
            // only the target activity class, not the id.
            Claims.setSelectCurrentTicketId(ticketId);
            if (!TermsHelper.isZalrotiaTermsAccepted()) {
                LvgDisclaimerActivity.startActivity(activity, StartClaimDetailActivity.getClaimDetailActivityClass());
            } else {
                // run directly
                StartClaimDetailActivity.starter(activity, ticketId, baseDeepLink);

            }
            // The launching activity finishes on both ticket routes.
            activity.finish();
        } else {
            runAuthScreen(activity);
        }
    }

    /**
     * Runs Auth screen activity
     */
    protected static void runAuthScreen(AppCompatActivity activity) {
        // Finishing the caller takes the launching activity off the back stack once the auth
        // screen is started.
        StartAuthActivity.run(activity);
        activity.finish();
    }

    /**
     * Runs Select claims screen Activity.
     */
    protected static void runSelectClaimsScreen(AppCompatActivity activity) {
        activity.startActivity(LvgMainActivity.getIntent(activity));
        activity.finish();
    }

    /**
     * Runs stream screen
     */
    public static void runStreamScreen(AppCompatActivity activity) {
        // The caller is finished only when the configuration disables the back button; with it
        // enabled, back returns to the caller.
        activity.startActivity(new Intent(activity, StreamActivityPRO.class));
        if (!sLvgConf.isBackBtnEnabled()) {
            activity.finish();
        }
    }

    /**
     * Initializes the configuration, REST client, VoIP controller and database
     */
    public static void init(LvgConf lvgConf) throws LvgConfException {
        // The application type is set before anything else in init.
        ApplicationType.setApplicationType(2);
        // The configuration is stored before the singleton is set up and before the REST client
        // and VoIP controller are initialized.
        sLvgConf = lvgConf;

        CommonSingleton.getInstance().init();
        CommonSingleton.getInstance().setLvgConf(sLvgConf);
        CommonSingleton.getInstance().setProduction(sLvgConf.isProduction());

        Rest.init();
        VoipController.init(StreamActivityPRO.class, false);

        // The key is checked after REST and VoIP are already initialized. An empty or null key
        // throws before DBConfiguration.init, with sLvgConf already set, so a later run does not
        // fail on a missing configuration.
        final String apiToken = sLvgConf.getApiKey();
        if (apiToken != null && !apiToken.isEmpty()) {
            CommonSingleton.getInstance().getAppSetting().setApiToken(apiToken);
        } else {
            throw new LvgConfException(INCORRECT_API_TOKEN_EXCEPTION);
        }

        DBConfiguration.init();
    }

    public static void dispose() {
        // Releases the ActiveAndroid database set up in init.
        ActiveAndroid.dispose();
    }

    /**
     * Replaces the stored session with the given credentials. The user tied to the previous
     * session is removed, the new session is saved, and the user is updated first without a
     * profile, then again when keepUserProfile's request succeeds.
     */
    private static void saveNewSession(String email, String token, String id) {
        final Session session = new Session();
        session.setEmail(email);
        session.setToken(token);
        // A non-numeric id falls back to 0, so "abc" becomes 0.
        session.setId(CommonUtils.parseInt(id, 0));
        final Session tempSession = SessionPrefs.getSession();
        if (tempSession != null) {
            Users.removeUser(tempSession);
        }
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);
        keepUserProfile(session);
    }

    /**
     * Fetches the profile of the session's user and keeps it with the user, as the sign-in does.
     */
    public static void keepUserProfile(final Session session) {
        // The request is asynchronous, so this method returns before the profile arrives. Only
        // success changes the stored user; a failure leaves the user as
        // updateUserBySession(session, null) left it.
        RestManager.getUser().getUserProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                Users.updateUserBySession(session, userProfile);
            }

            @Override
            public void failure(RetrofitError error) {
                // Kept without it: the ticket list asks for it again.
            }
        });
    }
}
