/*
 * Copies the app database and every file still queued for upload into a "backup" folder under the
 * app's external files directory. The copy runs on a background thread through
 * CommonSingleton.submit, and the result comes back to the UI thread. The work list is built only
 * when the BackupFiles table is empty. Each row is deleted right after its file is copied, so a
 * run that stopped partway resumes with the files that are left. Two values in AppSettingPrefs,
 * the total file count and the copied count, drive the progress bar and stay valid across
 * restarts. The in-progress and failed flags record how the last run ended.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.LvgBaseStream;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the database and the files still waiting for upload into the app's "backup" folder.
 * Each file to copy is a BackupFiles row until it is copied. A backup left unfinished or failed
 * brings this screen back at the next launch (LvgBaseStream.run), which resumes it and then goes
 * on starting the app.
 */
public class LvgBackupActivity extends AppCompatActivity {
    /**
     * This is a boolean extra. When it is missing, onCreate reads true, so the screen waits for
     * the button.
     */
    private static final String EXTRA_BY_USER = "backup_by_user";

    private TextView tvStatus;
    private ProgressBar progressBar;
    private Button btnStart;
    private boolean byUser;
    private AppSettingPrefs prefs;

    /**
     * @param byUser true when the user asked for a backup; false when the app resumes one at launch.
     */
    public static void start(AppCompatActivity activity, boolean byUser) {
        activity.startActivity(new Intent(activity, LvgBackupActivity.class).putExtra(EXTRA_BY_USER, byUser));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_backup_activity);
        tvStatus = findViewById(R.id.backup_status);
        progressBar = findViewById(R.id.backup_progress);
        btnStart = findViewById(R.id.backup_start);
        byUser = getIntent().getBooleanExtra(EXTRA_BY_USER, true);
        prefs = CommonSingleton.getInstance().getAppSetting();
        btnStart.setOnClickListener(v -> runBackup());
        // An automatic resume starts copying at once, with no tap needed.
        if (!byUser) {
            runBackup();
        }
    }

    private void runBackup() {
        // The button stays disabled until onBackupFinished, so a second run cannot start while
        // this one is copying.
        btnStart.setEnabled(false);
        tvStatus.setText(R.string.backup_in_progress);
        // Both flags are set before any copying. If the process dies midway, in-progress is still
        // true and the failed flag from an earlier run is already cleared.
        prefs.setBackupInProgress(true);
        prefs.setBackupFailed(false);
        CommonSingleton.submit(() -> {
            boolean done = copyFiles();
            runOnUiThread(() -> onBackupFinished(done));
        });
    }

    private boolean copyFiles() {
        // A fresh queue is built only when no rows are left over. For example, say 10 files were
        // queued and 4 were copied before a crash. The next run finds 6 rows, skips this block,
        // and the counter continues from 4 up to 10.
        if (BackupFiles.getTotalBackupFiles() == 0) {
            // The database file is queued first. queue skips it if it does not exist.
            queue(getDatabasePath(DBConfiguration.DATABASE_NAME));
            for (UploadFiles file : UploadFiles.getAllUploadingFiles()) {
                // Upload rows with no path are skipped, and queue also skips paths that are not
                // existing files.
                if (file.getFilePath() != null) {
                    queue(new File(file.getFilePath()));
                }
            }
            // The total is read back from the table, so it counts only files that were actually
            // queued.
            prefs.setBackupTotalFilesCount(BackupFiles.getTotalBackupFiles());
            prefs.setBackupTotalUploadedFileCount(0);
        }
        File folder = new File(getExternalFilesDir(null), "backup");
        try {
            // A folder that cannot be created is turned into an IOException, and the run then
            // reports failure.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Can't create " + folder);
            }
            for (BackupFiles backupFile : BackupFiles.getBackupFiles()) {
                File source = new File(backupFile.getFilePath());
                copy(source, new File(folder, source.getName()));
                // A row is deleted only after its copy completes. A copy that fails leaves its row
                // in place for the next attempt.
                backupFile.delete();
                prefs.setBackupTotalUploadedFileCount(prefs.getBackupTotalUploadedFileCount() + 1);
                // Progress is redrawn on the UI thread after each file, because this loop runs on
                // the background thread.
                runOnUiThread(this::showProgress);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records the absolute path and current size of an existing regular file. Anything else is
     * ignored.
     */
    private static void queue(File file) {
        if (file.isFile()) {
            new BackupFiles(file.getAbsolutePath(), file.length()).save();
        }
    }

    /**
     * Copies in 64 KiB chunks. FileOutputStream truncates an existing target, and
     * try-with-resources closes both streams even when a read or write fails.
     */
    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * The maximum is the queued total and the progress is the copied count. For example, 6 of 10
     * shows the bar at 60 percent.
     */
    private void showProgress() {
        progressBar.setMax(prefs.getBackupTotalFilesCount());
        progressBar.setProgress(prefs.getBackupTotalUploadedFileCount());
    }

    /**
     * Runs on the UI thread with the result from copyFiles. The bar is redrawn one last time and
     * the two flags are settled.
     */
    private void onBackupFinished(boolean done) {
        showProgress();
        prefs.setBackupInProgress(false);
        prefs.setBackupFailed(!done);
        btnStart.setEnabled(true);
        tvStatus.setText(done ? R.string.backup_done : R.string.backup_failed);
        // Only an automatic resume goes on to start the app. A backup the user started leaves them
        // on this screen.
        if (done && !byUser) {
            try {
                LvgBaseStream.run(this);
            } catch (LvgConfException e) {
                e.printStackTrace();
            }
        }
    }
}
