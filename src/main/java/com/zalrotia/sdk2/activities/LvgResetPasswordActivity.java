/*
 * Lets a user request a password-reset email. The screen prefills the address last stored in app
 * settings, checks the typed address, and sends the reset request. When no endpoint is known yet,
 * it first resolves the enterprise endpoint from the address. Answers come back through
 * onNewStickyNetEvent, keyed by request id, and errors through processErrorBeforeMessage; both
 * dismiss the spinner shown before the request. The email field holds the submitted address
 * between validation and the second request, so the reset sent after endpoint resolution uses the
 * same address.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgViewUtils;

import restmodule.models.NetMetaData;
import restmodule.net.Rest;

public class LvgResetPasswordActivity extends LvgAbstractActivity {

    private TextView mSignIn, mTitleTxt, mZalrotiaCorpTxt;
    private Button mSendBtn;
    private EditText etEmail;
    /**
     * Taken from the input when the user submits, and read again by the response handler when the
     * reset follows endpoint resolution, so it must be set before any request goes out.
     */
    private String email;
    private AppSettingPrefs prefs;

    public static void run(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgResetPasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        initViews();
        initListeners();
        // Views must be found before listeners and typefaces are set on them, hence this order.
        init();
    }

    @Override
    protected void initViews() {
        mSignIn = findViewById(R.id.back_to_sign_in);
        mTitleTxt = findViewById(R.id.title);
        mZalrotiaCorpTxt = findViewById(R.id.zalrotia_corp);
        mSendBtn = findViewById(R.id.send);
        etEmail = findViewById(R.id.email_input);
    }

    @Override
    protected void initListeners() {
        etEmail.setOnEditorActionListener(new EditorActionListener());
        mSignIn.setOnClickListener(new SignInClickListener());
        mSendBtn.setOnClickListener(new SendRequestClickListener());
    }

    @Override
    protected void init() {
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, mTitleTxt, etEmail);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_demi, mSignIn, mSendBtn);
        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_medium, mZalrotiaCorpTxt);
        // Kept in a field because onSaveInstanceState writes the typed address back through it.
        prefs = CommonSingleton.getInstance().getAppSetting();
        String email = prefs.getEnteredEmail();
        etEmail.setText(email);
        // Places the cursor after the prefilled address so typing continues from its end.
        LvgViewUtils.cursorToEnd(etEmail);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String email = etEmail.getText().toString();
        // An empty field is not saved, so a previously stored address stays for the next visit.
        if (!TextUtils.isEmpty(email)) {
            prefs.setEnteredEmail(email);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token is null while the field is not attached to a window, and hiding is skipped
        // then.
        if (null != etEmail.getWindowToken()) {
            if (null != imm) {
                imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        NetMetaData netMetaData = event.getMetaData();
        switch (netMetaData.getRequestId()) {
            // enterprise endpoint resolved, now request the reset
            case 32:
                getNet().resetPassword(new NetMetaData(33, hashCode), email);
                break;

            // reset password request done
            case 33:
                dismissSpinnerDialog();
                LvgDialogs.showErrorAlert(this, "passwordReset", "Reset Email sent", "Check your email for instructions on how to reset the password", null);
                break;

        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        // Error 422 is shown as an email-not-found message, while other errors keep their own
        // message; the spinner is dismissed for every error.
        if (event.errorCode == 422) {
            event.message = getString(R.string.error_email_not_found);
        }
        dismissSpinnerDialog();
    }

    private void resetPassAction() {
        email = etEmail.getText().toString();

        // Empty input and malformed input each get their own warning and stop here, so no spinner
        // is shown and no request is sent.
        if (email.isEmpty()) {
            LvgDialogs.showErrorAlert(this, "emailIsEmpty", getString(R.string.warning),
                    getString(R.string.enter_email_to_reset_password), null);
            return;
        }

        if (!CommonUtils.isCheckValidEmail(email)) {
            LvgDialogs.showErrorAlert(this, "emailIsInvalid", getString(R.string.warning),
                    getString(R.string.error_please_input_valid_email), null);
            return;
        }

        showSpinnerDialog();

        // With an endpoint already known, the reset goes out at once as request 33; otherwise
        // request 32 resolves the endpoint from the address, and its answer sends request 33.
        if (!TextUtils.isEmpty(Rest.getEndPoint())) {
            getNet().resetPassword(new NetMetaData(33, hashCode), email);
        } else {
            getNet().getEnterpriseEndPoint(new NetMetaData(32, hashCode), email);
        }

    }

    private class SendRequestClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            resetPassAction();
        }
    }

    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            StartAuthActivity.run(LvgResetPasswordActivity.this);
            // Finishing removes this screen, so going back from the sign-in screen does not return
            // here.
            finish();
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Any editor action submits, whatever its action id.
            hideKeyboard();
            resetPassAction();
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after the request starts.
            return false;
        }
    }
}
