/*
 * signIn checks the form and logs in with a spinner shown. On success the session is saved and a
 * profile request is sent with request id 1 and this screen's hashCode. Its answer arrives through
 * onNewStickyNetEvent, which stores the profile, hides the spinner, runs the stream and closes the
 * form. A login failure hides the spinner and shows an alert.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.LvgBaseStream;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign-in with email and password. The session is saved as LvgBaseStream saves one, the user's
 * profile is fetched and kept with the user, then the app starts as after any launch.
 */
public class LvgAuthActivity extends LvgAbstractActivity {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_auth_activity);
        etEmail = findViewById(R.id.email_input);
        etPassword = findViewById(R.id.password_input);
        // Prefilled with the email saved at the last attempt; signIn stores it before the request
        // is sent, so it is kept even when sign-in fails.
        etEmail.setText(CommonSingleton.getInstance().getAppSetting().getEnteredEmail());
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
        findViewById(R.id.forgot_password).setOnClickListener(v -> LvgResetPasswordActivity.run(this));
    }

    private void signIn() {
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // An invalid email or an empty password shows a warning and sends nothing; only the email
        // is trimmed, so a password of spaces still passes.
        if (!CommonUtils.isCheckValidEmail(email) || password.isEmpty()) {
            LvgDialogs.showErrorAlert(this, "signInFields", getString(R.string.warning),
                    getString(R.string.error_sign_in_fields), null);
            return;
        }
        CommonSingleton.getInstance().getAppSetting().setEnteredEmail(email);
        showSpinnerDialog();
        RestManager.getPublic().login(email, password, new Callback<Session>() {
            @Override
            public void success(Session session, Response response) {
                // The session must be stored before the profile request, since the answer handler
                // reads it back from SessionPrefs.
                saveSession(session);
                // The user's profile is kept with the user (the profile screen shows it).
                getNet().getUserProfile(getApplicationContext(), new NetMetaData(1, hashCode), session);
            }

            @Override
            public void failure(RetrofitError error) {
                dismissSpinnerDialog();
                // HTTP kind means the server replied with an error status, shown as refused;
                // network, conversion and unexpected failures all get the network message.
                boolean refused = error.getKind() == RetrofitError.Kind.HTTP;
                LvgDialogs.showErrorAlert(LvgAuthActivity.this, "signInFailed", getString(R.string.warning),
                        getString(refused ? R.string.error_sign_in_refused : R.string.error_sign_in_network), null);
            }
        });
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // Only the profile answer (id 1) is handled here; the base class has already ignored
        // answers tagged with other screens' hashCodes.
        if (event.getMetaData().getRequestId() == 1) {
            Users.updateUserBySession(SessionPrefs.getSession(), event.getPayload());
            dismissSpinnerDialog();
            try {
                LvgBaseStream.run(this);
            } catch (LvgConfException e) {
                e.printStackTrace();
            }
            // Signed in: the form closes (run leaves it open when it opens the terms screen).
            finish();
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        // Any error alert hides the spinner first, so it does not stay over the message.
        dismissSpinnerDialog();
    }

    /**
     * Drops the user record of the previous session, if any, then stores the new session and
     * records its user with no profile yet; the profile arrives later with request 1.
     */
    private static void saveSession(Session session) {
        final Session oldSession = SessionPrefs.getSession();
        if (oldSession != null) {
            Users.removeUser(oldSession);
        }
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);
    }
}
