/*
 * Asks for the permissions LvgConf lists, through Injection, as soon as the activity is created.
 * It closes when the answer arrives, whatever was granted, so the screen that opened it comes back
 * to the front.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotia.sdk2.common.Injection;

/**
 * Asks the user for the app's permissions, then returns to the screen that opened it.
 */
public class PermissionRequestActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, PermissionRequestActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only on the first creation, so a recreated activity does not start a second
        // request.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, Injection.injectPermissions(), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The results are not read here: the activity finishes for any request code and any
        // outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
