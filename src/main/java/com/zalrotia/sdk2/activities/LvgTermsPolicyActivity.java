/*
 * getLvgTermsPolicyIntent packs a title and a file name into an Intent; onCreate shows the title
 * on the toolbar and the text TermsHelper returns for that file name.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk2.R;

/**
 * Shows one terms document (registered with TermsHelper under its file name) under its title.
 */
public class LvgTermsPolicyActivity extends LvgToolbarActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_FILE_NAME = "fileName";

    public static Intent getLvgTermsPolicyIntent(String title, String fileName) {
        // Built from the application context, so callers need no Activity at hand to create it.
        Intent intent = new Intent(LvgApplication.getContext(), LvgTermsPolicyActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        return intent;
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_terms_policy_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // A missing extra arrives as null, for the title and the file name alike.
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView text = findViewById(R.id.lvg_terms_text);
        text.setText(TermsHelper.getFileText(getIntent().getStringExtra(EXTRA_FILE_NAME)));
    }
}
