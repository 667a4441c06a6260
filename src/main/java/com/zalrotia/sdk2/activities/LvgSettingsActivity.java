/*
 * Shows app settings. These are a switch for syncing only over Wi-Fi, a button that collects the
 * system log and sends it as a manual report, and a backup entry shown only when the configuration
 * enables backups. The screen also shows the app version, plus rows that open e-mail or the phone
 * dialer for support. The Wi-Fi choice is kept in the shared app settings, and the upload job
 * starts at once after each change.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import java.io.IOException;

import restmodule.models.Email;

public class LvgSettingsActivity extends LvgToolbarActivity {

    public static void starter(AppCompatActivity activity) {
        Intent intent = new Intent(activity, LvgSettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Passed to the upload job when the sync setting changes.
     */
    private static final String TAG = LvgSettingsActivity.class.getSimpleName();

    private SwitchCompat swSync;
    private Button btnSendLog;
    private LinearLayout llSendBackUp;


    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_settings_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.nav_menu_settings_toolbar);
        swSync = findViewById(R.id.swSync);
        btnSendLog = findViewById(R.id.btnSendLog);
        llSendBackUp = findViewById(R.id.llSendBackUp);
        boolean status = CommonSingleton.getInstance().getAppSetting().isWifiSync();
        // Set before the listener is attached, so restoring the stored value neither writes it
        // back nor starts the upload job.
        swSync.setChecked(status);

        TextView synchOnlyTxt = findViewById(R.id.synch_only);
        TextView enableNotificationsTxt = findViewById(R.id.enable_notifications);
        TextView supportTxt = findViewById(R.id.support);
        TextView sendLogTxt = findViewById(R.id.send_log);
        TextView versionTxt = findViewById(R.id.version);
        TextView versionNumberTxt = findViewById(R.id.version_number);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, synchOnlyTxt, enableNotificationsTxt,
                supportTxt, sendLogTxt, versionTxt, versionNumberTxt);

        versionNumberTxt.setText(LvgCommonUtils.getVersionName(getApplicationContext()));

        btnSendLog.setOnClickListener(v-> {
            // An IOException from either step shows the failure toast instead of the success one.
            try {
                CommonUtils.getSystemLogFile();
                Email.sendManualReport("Get Log from device");
                Toast.makeText(this, "Logs are sent", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, "failure.. logs are not sent", Toast.LENGTH_SHORT).show();
            }
        });

        swSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonSingleton.getInstance().getAppSetting().setWifiSync(isChecked);
            // Starts the upload job immediately after each toggle, tagged with this screen's name.
            LvgUploadJobService.startImmediately(TAG);
        });

        // The backup row is hidden, and so cannot be clicked, unless the configuration enables
        // backups.
        llSendBackUp.setVisibility(CommonSingleton.getInstance().getLvgConf().isBackUpEnabled() ? View.VISIBLE : View.GONE);
        llSendBackUp.setOnClickListener(v-> LvgBackupActivity.start(this, true));

        // open an e-mail app chooser addressed to support
        findViewById(R.id.email_box).setOnClickListener(v-> {
            // SENDTO with a mailto address limits the chooser to e-mail apps; the chooser gets an
            // empty title.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("mailto", getString(R.string.settings_support_email), null));
            startActivity(Intent.createChooser(intent, ""));
        });

        // no action on click
        findViewById(R.id.box).setOnClickListener(v-> {
        });

        // ACTION_DIAL only opens the dialer with the support URI from resources filled in; the
        // user still places the call.
        findViewById(R.id.phone_box).setOnClickListener(v-> startActivity(new Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse(getString(R.string.phone_app_support)))));

    }
}
