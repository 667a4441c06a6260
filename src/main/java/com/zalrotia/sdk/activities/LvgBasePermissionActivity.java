/*
 * Blocks the camera flow until every permission in LvgConf.permissions is granted. Both onResume
 * and the permission-request callback test the whole list again with
 * PermissionUtil.checkPermissions, and the screen finishes as soon as that test passes.
 */
package com.zalrotia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.R;

/**
 * Asks for the permissions the camera screen needs (LvgConf.permissions) and closes once they are
 * all granted. Refused ones keep the screen open with a note; the button asks again.
 */
public class LvgBasePermissionActivity extends AppCompatActivity {
    /**
     * The result callback does not compare against this code. It decides by checking the full list
     * again.
     */
    private static final int REQUEST_CODE = 4001;
    private TextView tvMessage;

    public static void starter(Activity activity) {
        activity.startActivity(new Intent(activity, LvgBasePermissionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        tvMessage = findViewById(R.id.permission_message);
        // Every tap asks for the whole list again, and the system shows a prompt only for
        // permissions that are not yet granted.
        findViewById(R.id.permission_grant_btn).setOnClickListener(v -> requestPermissions(LvgConf.permissions, REQUEST_CODE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check also closes the screen immediately when everything was already granted, or
        // when the user granted it in system settings and came back.
        if (PermissionUtil.checkPermissions(this, LvgConf.permissions)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result depends on the current grant state of all permissions, not on grantResults. A
        // partial grant therefore still shows the note.
        if (PermissionUtil.checkPermissions(this, LvgConf.permissions)) {
            finish();
        } else {
            tvMessage.setText(R.string.no_permissions_available);
        }
    }
}
