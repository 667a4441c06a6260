package com.zalrotia.sdk.activities.dummy;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

/**
 * Back to the ticket list (after the camera screen sat idle too long).
 */
public class StartSelectClaimActivity {
    public static void start(Activity activity) {
        StartClaimsActivity.start((AppCompatActivity) activity, false);
    }
}
