package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.R;

/**
 * The launcher: shows the app's name and hands over to the SDK, which opens the agreement, sign-in,
 * backup or claims screen as the app's state requires.
 */
public class LvgBaseSplashActivity extends AppCompatActivity {

    private static final String TAG = LvgBaseSplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_splash_activity);
    }

    /**
     * Routes on every return to the front too: Back from a screen it opened (e.g. a document of
     * the agreement screen, which keeps no history) goes where the start goes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            LvgStream.run(this);
        } catch (LvgConfException e) {
            // The SDK is not configured (App.onCreate failed): nothing can start.
            Log.e(TAG, "run() failed: " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
