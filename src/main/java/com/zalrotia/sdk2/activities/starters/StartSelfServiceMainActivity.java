/*
 * Opens the self-service main screen, choosing the new or the old activity from the focus UI flag
 * in the current configuration.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.OldSelfServiceMainActivity;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;

public class StartSelfServiceMainActivity {
    public static void start(AppCompatActivity appCompatActivity) {
        Class<?> activity;

        // The flag is read on each call, so a configuration change applies to the next launch.
        if (CommonSingleton.getInstance().getLvgConf().isFocusUiEnabled()) {
            activity = SelfServiceMainActivity.class;
        } else {
            activity = OldSelfServiceMainActivity.class;
        }

        Intent intentConfig = new Intent(appCompatActivity, activity);
        appCompatActivity.startActivity(intentConfig);
    }
}
