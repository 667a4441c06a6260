/*
 * Downloads one attachment from a URL into the app's external documents folder and records the
 * outcome on the given DownloadFiles row. doInBackground opens an authenticated connection, picks
 * a time-stamped output file, saves the row before copying, streams the body to disk while
 * publishing percentages, then saves the final size and status. Progress and completion reach the
 * UI as events keyed by the row's attachment id. Status 0 is stored before the copy, 1 after it
 * ends and 2 on any failure.
 */
package com.zalrotia.sdk2.utils;

import android.os.AsyncTask;
import android.os.Environment;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import restmodule.models.Session;

/**
 * Asynchronous task for downloading files.
 */
public class DownloadTask extends AsyncTask<String, String, String> {

    public static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Subfolder name under the external documents directory; it is a mutable static, so changing
     * it moves every later download.
     */
    public static String FILE_PATH = "LVG_Files";

    // The downloadFile-object representing the file being downloaded.
    private DownloadFiles downloadFile;

    /**
     * Constructor to initialize the downloadFile object.
     *
     * @param downloadFile The DownloadFiles object containing download information.
     */
    public DownloadTask(DownloadFiles downloadFile) {
        this.downloadFile = downloadFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Only the first URL argument is used; any exception, including one from a missing argument,
     * ends in status 2 and an error event.
     */
    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();

            // Set the necessary headers for authentication
            Session session = SessionPrefs.getSession();
            // Request headers must be set before connect(); the values come from the app settings
            // and the stored session.
            connection.setRequestProperty("Zalrotia-Api-Token", CommonSingleton.getInstance().getAppSetting().getApiToken());
            connection.setRequestProperty("Zalrotia-Auth-Key", session.getEmail());
            connection.setRequestProperty("Zalrotia-Auth-Token", session.getToken());

            // Connect to the URL and retrieve the file size
            connection.connect();
            // This is -1 when the server sends no length; the size is set again once the copy
            // ends.
            int lenghtOfFile = connection.getContentLength();

            // Open input stream from URL and prepare output file
            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
            File outputDocument = getOutputDocumentFile(downloadFile);

            // A null file means external storage is not mounted or the folder could not be made,
            // so nothing is written.
            if (outputDocument != null) {
                downloadFile.setFilePath(outputDocument.getAbsolutePath());
                downloadFile.setFileSize(lenghtOfFile);
                downloadFile.setStatus(0);
                downloadFile.setDownloadTimestamp(System.currentTimeMillis());
                // The row is saved before the copy so its path and start time exist even if the
                // copy later fails.
                downloadFile.save();

                OutputStream output = new FileOutputStream(outputDocument);

                // Save addition file
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percentage is skipped when the length is unknown; total is a long, so
                    // total * 100 cannot overflow int, e.g. 512000 of 1024000 bytes gives 50.
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // The byte count actually read replaces the header length, which may have been -1.
                downloadFile.setFileSize(total);
                downloadFile.setStatus(1);
                downloadFile.save();
            } else {
                input.close();
                downloadFile.setStatus(2);
                downloadFile.save();
                EventUpdateUI.postDownloadFileError(downloadFile.getAttachmentId());
            }
        } catch (Exception e) {
            downloadFile.setStatus(2);
            downloadFile.save();
            EventUpdateUI.postDownloadFileError(downloadFile.getAttachmentId());
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Notify the UI about the download progress
        EventUpdateUI.postDownloadFileProgress(downloadFile.getAttachmentId(), Integer.parseInt(progress[0]));
    }

    /**
     * Runs after doInBackground even when it failed, so an error event is followed by this result
     * event.
     */
    @Override
    protected void onPostExecute(final String message) {
        // Notify the UI that the download has finished
        EventUpdateUI.postDownloadFileResult(downloadFile.getAttachmentId());
    }

    private File getOutputDocumentFile(DownloadFiles downloadFile) {
        // Generate the output file path
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File myDir = new File(LvgApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), FILE_PATH);

            if (!myDir.exists() && !myDir.mkdirs()) {
                Log.e("FILE_PATH", "Failed to create directory");
                return null;
            }

            try {
                File file = new File(myDir.getPath() + File.separator);
                if (file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                Log.e("FILE_PATH", "Failed to create attachment");
            }

            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String timeStamp = simpleDateFormat.format(date);
            // Names look like ATTACHMENT_ plus the local yyyyMMdd_HHmmss time and the row's
            // extension, or pdf when none is set.
            String fileFormat = downloadFile.getFileExtension() != null ? downloadFile.getFileExtension() : "pdf";
            return new File(myDir.getPath() + File.separator + "ATTACHMENT_" + timeStamp + "." + fileFormat);
        } else {
            return null;
        }
    }
}
