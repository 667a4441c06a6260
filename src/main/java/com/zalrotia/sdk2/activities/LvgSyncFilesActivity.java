/*
 * Lists the records waiting for upload and shows either the pending count or the running upload
 * figures. The list and its text are rebuilt on resume and on each upload info or completion
 * event. A priority tap starts the upload job at once, and a preview tap shows the file's image in
 * a dialog.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.statistic.Statistic;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgUploadFileAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The files still waiting for upload, with the upload statistics.
 */
public class LvgSyncFilesActivity extends LvgToolbarActivity implements LvgUploadFileAdapter.OnUploadFileClickListener {

    private LvgUploadFileAdapter adapter;
    private TextView tvStatistic;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_sync_files_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(getString(R.string.sync_files_title));
        Users user = Users.getCurrentUserLogin();
        // The adapter gets the signed-in user's profile, or null when nobody is signed in.
        adapter = new LvgUploadFileAdapter(user != null ? user.getUserProfile() : null, this);
        RecyclerView rvFiles = findViewById(R.id.rvUploadFiles);
        rvFiles.setLayoutManager(new LinearLayoutManager(this));
        rvFiles.setAdapter(adapter);
        tvStatistic = findViewById(R.id.tvUploadStatistic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateList();
    }

    private void updateList() {
        // The records are copied into a fresh list, so the adapter gets a new list on every
        // refresh.
        List<Model> files = new ArrayList<>(UploadFiles.getAllUploadingFiles());
        adapter.replace(files);
        // When files are left and a statistic exists, its information is shown with the uploaded
        // and total counts; otherwise the text shows how many files are pending, e.g. 0.
        Statistic statistic = UploadStatistic.getInstance().getStatistic();
        // the statistic is polled every 2 s: once nothing is left, its last figures are stale
        tvStatistic.setText(statistic == null || files.isEmpty() ? getString(R.string.sync_files_pending, files.size())
                : getString(R.string.sync_files_statistic, statistic.getInformation(),
                statistic.getUploadedFiles(), statistic.getTotalFiles()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadInfo(EventUploadInfo event) {
        // Each upload progress event rebuilds the whole list and text on the main thread.
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        updateList();
    }

    @Override
    public void onPrioritySyncClicked(UploadFiles uploadFiles) {
        // The whole upload job is started at once, tagged with this screen's class name.
        LvgUploadJobService.startImmediately(LvgSyncFilesActivity.class.getSimpleName());
    }

    @Override
    public void onPreviewClicked(Model fileModel) {
        // Any model that is not UploadFiles is read as PhotoFiles, through that type's own path
        // getter.
        String path = fileModel instanceof UploadFiles ? ((UploadFiles) fileModel).getFilePath()
                : ((PhotoFiles) fileModel).getPath();
        ImageView imageView = new ImageView(this);
        ImageUtils.loadImage(imageView, path);
        // The dialog's OK button has no listener, so it only closes the preview.
        new AlertDialog.Builder(this).setView(imageView).setPositiveButton(R.string.ok, null).show();
    }
}
