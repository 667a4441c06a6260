/*
 * Shows a full-screen disclaimer that the user accepts once. If the agree flag is already set, the
 * screen forwards straight to LvgDisclaimerActivity and closes. Otherwise it turns the "Privacy
 * Policy" and "Terms of Use" phrases of the licence text into links and waits for the done button.
 * That button stores agreement and moves on to backToActivity or the claims start screen. Each
 * link opens LvgTermsPolicyActivity with a title and a document key registered in onCreate.
 */
package com.zalrotia.livelogik_smc.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.livelogik_smc.R;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.activities.LvgBaseDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgTermsPolicyActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

/**
 * Full-screen disclaimer with clickable privacy policy and terms links.
 */
public class InfoActivity extends LvgBaseDisclaimerActivity {

    TextView tvLicence, tvButtonDone;

    LinearLayout llButtonDone;

    /**
     * This is a color resource id, not a color value; ContextCompat.getColor resolves it when the
     * spans are built.
     */
    final int color = R.color.colorPrimaryDark;

    /**
     * These keys both name the stored raw documents and mark which link was tapped.
     */
    public static final String KEY_PRIVACY = "KEY_PRIVACY";
    public static final String KEY_TERMS = "KEY_TERMS";

    /**
     * Because the field is static, it persists across instances until changed; when it is null,
     * the done button falls back to the claims start screen.
     */
    public static Class backToActivity;//the field used to set activity where user should be redirected after pressing done button on Disclaimer screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call and the
        // full-screen flags come ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer_app);

        // Pairs each key with a raw resource; the same keys reach LvgTermsPolicyActivity as file
        // names when a link is tapped.
        TermsHelper.addCustomFileToStorage(KEY_PRIVACY, R.raw.zalrotia_privacy_policy);
        TermsHelper.addCustomFileToStorage(KEY_TERMS, R.raw.terms_and_conditions);

        tvLicence  = findViewById(R.id.tvLicenceTextScreenTwo);
        tvButtonDone = findViewById(R.id.tvButonDone);
        llButtonDone = findViewById(R.id.llButtonDone);

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, tvLicence, tvButtonDone);

        // The done button below sets this flag, so later visits take this branch and skip the
        // links entirely.
        if(CommonSingleton.getInstance().getAppSetting().getAgree()){
            //redirect to disclaimer screen and finish InfoActivity screen
            tvButtonDone.setText(R.string.ok);
            goToSelfServiceDisclaimerScreenAndFinish();
        } else {
            setupLinksScreenOne();
            llButtonDone.setOnClickListener((v) -> {
                AppSettingPrefs appSetting = CommonSingleton.getInstance().getAppSetting();
                appSetting.setAgree(true);
                if (backToActivity != null){//redirect user to the Activity which was set earlier
                    startActivity(new Intent(this, backToActivity));
                } else {
                    // A ticket id of 0 makes isLoginNeeded true, and start then receives false;
                    // any other id passes true.
                    boolean isLoginNeeded = CommonSingleton.getInstance().getCurrentTicketId().longValue() == 0L;
                    StartClaimsActivity.start(this, !isLoginNeeded);
                }
                // Finishing removes the disclaimer from the back stack after whichever target has
                // been started.
                finish();
            });
        }
    }

    private void goToSelfServiceDisclaimerScreenAndFinish() {
        Intent intent = new Intent(this, LvgDisclaimerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Add clickable links to screen two
     */
    private void setupLinksScreenOne()
    {
        // Only the first occurrence of each phrase becomes a link, and a phrase missing from the
        // text gets no spans.
        String txt = tvLicence.getText().toString();

        Spannable spanText = new SpannableString(txt);

        int index = txt.indexOf("Privacy Policy");
        if (index != -1) {
            int start = index;
            // End is exclusive: in "See Privacy Policy" the phrase starts at 4, so end is 4 + 14 =
            // 18.
            int end = index + "Privacy Policy".length();

            spanText.setSpan(
                    new ForegroundColorSpan(
                            ContextCompat.getColor(this,color))
                    , start
                    , end
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A background color of 0 is fully transparent, so no highlight is drawn behind the
            // phrase.
            spanText.setSpan(
                    new BackgroundColorSpan(0)
                    , start
                    , end
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(new TextClickListener(KEY_PRIVACY), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        index = txt.indexOf("Terms of Use");

        if (index != -1) {
            int start = index;
            int end = index + "Terms of Use".length();

            spanText.setSpan(
                    new ForegroundColorSpan(
                            ContextCompat.getColor(this,color))
                    , start
                    , end
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(
                    new BackgroundColorSpan(0)
                    , start
                    , end
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(new TextClickListener(KEY_TERMS), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Without LinkMovementMethod the TextView ignores taps on a ClickableSpan, so the links
        // would show but not respond.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicence.setText(spanText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Class handles onClick on terms
     */
    private class TextClickListener extends ClickableSpan
    {

        /**
         * Holds a document key rather than an address; within InfoActivity, spans are built only
         * with KEY_PRIVACY or KEY_TERMS.
         */
        private final String url;

        public TextClickListener(String url)
        {
            super();
            this.url = url;
        }

        @Override
        public void onClick(View textView)
        {

            // Matching ignores case, and a value that matches none of the four cases gives an
            // empty title and an empty file name.
            boolean isPrivacy = KEY_PRIVACY.equalsIgnoreCase(url);
            boolean isTerms = KEY_TERMS.equalsIgnoreCase(url);

            boolean isZalrotiaTerms    = "http://www.vendor.example/terms".equalsIgnoreCase(url);
            boolean isZalrotiaPrivacy  = "http://www.vendor.example/privacy".equalsIgnoreCase(url);


            String title = isPrivacy ? getString(R.string.app_privacy_title) : isTerms ? getString(R.string.app_terms_title) :
                    isZalrotiaTerms ? getString(R.string.sdk_terms_and_conditions) :
                            isZalrotiaPrivacy ? getString(R.string.sdk_privacy_policy) : "";

            String fileName = isPrivacy ? KEY_PRIVACY : isTerms? KEY_TERMS :
                    isZalrotiaTerms ? "ZALROTIA_TERMS" :
                            isZalrotiaPrivacy ? "ZALROTIA_PRIVACY" : "";

            tvLicence.setFocusable(false);
            tvLicence.setFocusableInTouchMode(false);

            Intent intent = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(title, fileName);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // The link is drawn in the same color as the foreground span, bold with no underline,
            // and with a white shadow of radius 10 offset one pixel right and one pixel down.
            ds.setColor(ContextCompat.getColor(InfoActivity.this, R.color.colorPrimaryDark));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10.0f, 1.0f, 1.0f, Color.WHITE);
        }
    }
}
