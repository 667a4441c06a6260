/*
 * Shows the terms screen: a full-screen licence text with tappable "Terms of Service" and "Privacy
 * Policy" phrases, and an agree box. Callers use the static starters, which store the screen to
 * open after agreement in the shared static backToActivity. They then launch the agreement screen
 * class named in the SDK config. onCreate sets the licence text first, then the agree label and
 * listener, then styles the two phrases. Tapping a phrase opens the matching terms or policy
 * screen, tapping agree stores acceptance and moves on, and Back leaves the app.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

public class LvgBaseDisclaimerActivity extends LvgBaseActivity {
    private TextView tvAgree, tvLicence;
    protected View vAgreeView;
    /**
     * Static, so the target stored by a starter is read by whichever instance handles the agree
     * click. It stays set until a starter overwrites it.
     */
    public static Class backToActivity;

    /**
     * Opens the configured agreement screen, which may be this class or a subclass. back is the
     * screen to open after agreement; null or StreamActivityPRO means only this screen closes.
     */
    public static void startActivity(Context context, Class back) {
        LvgDisclaimerActivity.backToActivity = back;
        context.startActivity(new Intent(context, CommonSingleton.getInstance().getLvgConf().getAgreementScreen()));
    }

    /**
     * Same as startActivity, but FLAG_ACTIVITY_NO_HISTORY drops the screen from the back stack
     * once the user leaves it, so returning does not show it again.
     */
    public static void startActivityNoHistory(Context context, Class back) {
        LvgDisclaimerActivity.backToActivity = back;
        Intent intent = new Intent(context,
                CommonSingleton.getInstance().getLvgConf().getAgreementScreen());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * The base hooks stay empty because all view setup for this screen happens in onCreate.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the no-title feature and
        // fullscreen flag are set ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);
        tvAgree = (TextView) findViewById(R.id.agree);
        tvLicence = (TextView) findViewById(R.id.licence_txt);
        vAgreeView = findViewById(R.id.agree_box);

        TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, tvLicence, tvAgree);




        // The text must be in place before setupLinks, because setupLinks reads it back from the
        // view to find the phrases.
        setLicenseText(getString(R.string.sdk_disclaimer), false, null);
        setAgreeButtonText();
        setAgreeListener(onAgreeClickListener);
        setupLinks();


        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        // Narrow screens get smaller licence text. A 480-px-wide display drops to 12 sp, while a
        // 720-px one keeps the size from the layout.
        if (displayWidth <= 500) {
            tvLicence.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }

    /**
     * Switches the label to OK only when acceptance is already stored; otherwise the label from
     * the layout stays.
     */
    protected void setAgreeButtonText() {
        if (TermsHelper.isZalrotiaTermsAccepted()) {
            tvAgree.setText(R.string.ok);
        }
    }

    /**
     * Protected so subclasses can install their own agree handling in place of
     * onAgreeClickListener.
     */
    protected void setAgreeListener(View.OnClickListener listener) {
        vAgreeView.setOnClickListener(null);
        vAgreeView.setOnClickListener(listener);
    }

    /**
     * With isHtml the string is parsed as HTML, so anchor tags become URLSpans. The given movement
     * method makes links tappable, or the shared LinkMovementMethod does when it is null.
     * stripUnderlines then restyles those spans.
     */
    protected void setLicenseText(String licenseText, boolean isHtml, LinkMovementMethod linkMovementMethod) {
        if (isHtml) {
            tvLicence.setText(Html.fromHtml(licenseText));
        } else {
            tvLicence.setText(licenseText);
        }

        tvLicence.setLinkTextColor(getResources().getColor(R.color.disclaimer_color));

        if (linkMovementMethod != null) {
            tvLicence.setMovementMethod(linkMovementMethod);
        } else {
            tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        }

        stripUnderlines(tvLicence);
    }

    /**
     * Gives the first occurrence of each phrase a colour, a transparent background and a click
     * span, and skips a phrase that is absent. The text is rebuilt from its plain string, so spans
     * set earlier by setLicenseText are not carried over.
     */
    protected void setupLinks() {
        String text = tvLicence.getText().toString();
        int startIndexTerms = text.indexOf("Terms of Service");
        int startIndexPrivacy = text.indexOf("Privacy Policy");
        Spannable spanText = new SpannableString(text);

        // For the text "Read the Terms of Service", startIndexTerms is 9 and the spans cover 9 to
        // 25, the phrase's 16 characters.
        if (startIndexTerms != -1) {
            spanText.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(LvgBaseDisclaimerActivity.this, R.color.disclaimer_color)),
                    startIndexTerms,
                    startIndexTerms + "Terms of Service".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    startIndexTerms,
                    startIndexTerms + "Terms of Service".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // This span is what opens the terms screen. Its URL is only a key matched in
            // TextClickListener.onClick and is never loaded.
            spanText.setSpan(new TextClickListener("http://www.vendor.example/terms"),
                    startIndexTerms,
                    startIndexTerms + "Terms of Service".length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (startIndexPrivacy != -1) {
            spanText.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(LvgBaseDisclaimerActivity.this, R.color.disclaimer_color)),
                    startIndexPrivacy,
                    startIndexPrivacy + "Privacy Policy".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                    startIndexPrivacy,
                    startIndexPrivacy + "Privacy Policy".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText.setSpan(new TextClickListener("http://www.vendor.example/privacy"),
                    startIndexPrivacy,
                    startIndexPrivacy + "Privacy Policy".length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        }

        // A ClickableSpan receives taps only when the TextView has a LinkMovementMethod.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicence.setText(spanText);
    }

    /**
     * Builds an intent for LvgInfoActivity from the given context.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, LvgInfoActivity.class);
    }

    /**
     * Replaces each URLSpan with one drawn without an underline, keeping its URL and range, then
     * sets the copy back on the view. With no URLSpans, the same text is set back.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Matches on the end of the string and is case-sensitive: "a.pdf" counts as a document, but
     * "a.PDF" and "a.pdf?x=1" do not.
     */
    public static boolean isDocument(String url) {
        return (url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".docx") ||
                url.endsWith(".xls") || url.endsWith(".xlsx"));
    }

    /**
     * Keeps URLSpan's colour and click handling but draws the link bold with no underline.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setFakeBoldText(true);
        }
    }

    /**
     * Back declines the terms: the app is left, as Back on a start screen leaves it.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * Acceptance is stored first. A null target or StreamActivityPRO only finishes this screen.
     * When a deep link is set, the claim detail opens the current ticket (by its server id). A
     * start screen (sign-in, the ticket list) becomes the only screen of the task, as on a first
     * start: otherwise the splash left under this screen routes again when Back reaches it.
     */
    private View.OnClickListener onAgreeClickListener = view -> {
        TermsHelper.setZalrotiaTermsAccepted();
        if (backToActivity != null  && backToActivity != StreamActivityPRO.class) {
            if (CommonSingleton.getInstance().getBaseDeepLink() == null) {
                boolean startScreen = backToActivity == LvgMainActivity.class
                        || backToActivity == StartAuthActivity.getAuthActivityClass();
                startActivity(new Intent(LvgBaseDisclaimerActivity.this, LvgBaseDisclaimerActivity.backToActivity)
                        .addFlags(startScreen ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
            } else {
                StartClaimDetailActivity.starter(LvgBaseDisclaimerActivity.this,
                        Claims.getSelectedCurrentTicket().getTicketId(),
                        CommonSingleton.getInstance().getBaseDeepLink());
            }
        }
        finish();
    };

    /**
     * Click span for the two phrases: its URL picks which screen opens, and updateDrawState sets
     * how the phrase looks.
     */
    public class TextClickListener extends ClickableSpan {
        private String mUrl;

        public TextClickListener(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // The match ignores case. Any other URL opens nothing, but focus is still turned off
            // below.
            if (mUrl.equalsIgnoreCase("http://www.vendor.example/terms")) {
                // Opens the shared terms and policy screen with the localized title and a key that
                // selects the document to show.
                Intent intent = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(
                        getString(R.string.sdk_terms_and_conditions),
                        "ZALROTIA_TERMS");
                startActivity(intent);
            } else if (mUrl.equalsIgnoreCase("http://www.vendor.example/privacy")) {
                Intent intent = LvgTermsPolicyActivity.getLvgTermsPolicyIntent(
                        getString(R.string.sdk_privacy_policy),
                        "ZALROTIA_PRIVACY");
                startActivity(intent);
            }

            // Turn off focusing on the licence text after a link click
            tvLicence.setFocusable(false);
            tvLicence.setFocusableInTouchMode(false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the phrase in disclaimer_color, bold, with no underline and a white shadow of
            // radius 10 offset one pixel right and down.
            ds.setColor(ContextCompat.getColor(LvgBaseDisclaimerActivity.this, R.color.disclaimer_color));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
            ds.setShadowLayer(10, 1, 1, Color.WHITE);
        }
    }
}
