package com.zalrotia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Invisible screen that only brings the app's task to the front again (after a phone call) and
 * closes at once, uncovering the screen beneath it.
 */
public class LvgDummyActivity extends Activity {

    public static void starter(Activity activity) {
        Intent intent = new Intent(activity, LvgDummyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
