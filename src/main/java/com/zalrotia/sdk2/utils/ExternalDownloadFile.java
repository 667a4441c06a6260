/*
 * Streams the body of the URL given at construction into the given file, publishing progress and
 * result as UI events under attachment id 0, with no database row involved. Percentages come from
 * the Content-Length header and are skipped when it is unknown.
 */
package com.zalrotia.sdk2.utils;

import android.os.AsyncTask;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.preferences.SessionPrefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asynchronous task for downloading files.
 */
public class ExternalDownloadFile extends AsyncTask<String, String, String> {

    public static final String TAG = ExternalDownloadFile.class.getSimpleName();

    // The externalFile-object representing the file being downloaded.
    private final File externalFile;
    private final String externalUrl;

    /**
     * Constructor to initialize the externalFile object.
     */
    public ExternalDownloadFile(File externalFile, String externalUrl) {
        this.externalFile = externalFile;
        this.externalUrl = externalUrl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            // The constructor's URL is used; arguments passed to execute are ignored.
            URL url = new URL(externalUrl);
            URLConnection connection = url.openConnection();

            SessionPrefs.getSession();

            connection.connect();
            int lenghtOfFile = connection.getContentLength();

            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            // With a null target file the connection is still opened but nothing is written, and
            // only an error event is posted.
            if (externalFile != null) {

                OutputStream output = new FileOutputStream(externalFile);

                // Save addition file
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Same arithmetic as the attachment download: total is a long, so 300 of 600
                    // bytes yields (300 * 100) / 600 = 50.
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } else {
                EventUpdateUI.postDownloadFileError(0);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a failed write, ends here with an error
            // event for id 0.
            EventUpdateUI.postDownloadFileError(0);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        EventUpdateUI.postDownloadFileProgress(0, Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(final String message) {
        // Posted after every run, including ones that already posted an error.
        EventUpdateUI.postDownloadFileResult(0);
    }
}
