/*
 * Tracks upload progress for the whole process through one shared instance. The no-argument update
 * starts a background thread that reads the uploading rows through UploadStatisticDB every 2
 * seconds. Each pass sums the rows into a Statistic, picks a status message and computes speed,
 * and the thread stops and clears its state once every row reads as uploaded. The four-argument
 * update receives progress events and adjusts errorCount, isBigFile and lastSpeedUpdate, which the
 * thread reads on its next pass.
 */
package com.zalrotia.sdk.services.statistic;

import android.util.Log;

import com.activeandroid.Model;
import com.amazonaws.event.ProgressEvent;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.CommonUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadStatistic {
    public static String TAG = UploadStatistic.class.getName();
    private static final boolean isDebug = true;
    private static final UploadStatistic instance = new UploadStatistic();

    /**
     * The poller reports an unstable network once three or more errors are counted.
     */
    private final int MAX_ERROR = 3;
    private final int MAX_FILE = 20;
    private static final long BIG_FILE = 104857600;//100mb
    private final long MAX_SPEED_NOT_CHANGE_PERIOD = 10 * 60 * 1000;//10 min

    /**
     * Set from the file size of each non-error progress event, and cleared on a completed event
     * and by clean.
     */
    private final AtomicBoolean isBigFile = new AtomicBoolean(false);

    /**
     * Raised by failed events and by incError, and set back to 0 by any event with uploaded bytes.
     * clean leaves it as is, so it carries over into the next run.
     */
    private final AtomicInteger errorCount = new AtomicInteger(0);
    private final AtomicBoolean isBusy = new AtomicBoolean(false);

    private final UploadStatisticDB uploadStatisticDB = new UploadStatisticDB();

    private Statistic statistic;
    private Thread thread = null;
    /**
     * Boxed so that null marks that no poll run is under way; each new run sets it and clean
     * clears it.
     */
    private Long start;
    public long lastSpeedUpdate;

    public UploadStatistic() {
    }

    public static UploadStatistic getInstance() {
        return instance;
    }

    public synchronized void update() {
        if (!isDebug) {
            return;
        }

        // Calls take turns, and a poller is made only while none is set or busy, so no second
        // poller starts to clear the running one's state through its finally.
        if (!isBusy.get() && thread == null) {
            thread = new Thread(() -> {
                try {
                    if (isBusy.compareAndSet(false, true)) {
                        Log.d(TAG, "Prepare statistic update");
                        // Seeding lastSpeedUpdate here makes the stall checks below count from the
                        // run's start until the first progress event arrives.
                        if (start == null) {
                            start = new Date().getTime();
                            lastSpeedUpdate = start;
                        }

                        while (true) {
                            List<Model> models = uploadStatisticDB.getAllUploadingFilesList();
                            // isUploadCompleted is also true for an empty list, so the run stops
                            // as soon as no rows are found.
                            if (uploadStatisticDB.isUploadCompleted(models)) {
                                thread = null;
                                clean();
                                return;
                            }

                            // createStatistic fills only counts and sizes; start, information and
                            // speed are set further down.
                            statistic = createStatistic(models);

                            // Each later check overwrites the message, so the last match wins in
                            // this order: no network, then unstable network, large file, many
                            // files, and finally preparing. Example: 25 files left with a big file
                            // in progress shows the large-file message.
                            String information = "Content upload is in progress";

                            if (statistic.getSizeUploaded() == 0) {
                                information = "Please wait, preparing to upload";
                            }

                            if (statistic.getSizeUploaded() != 0 && (statistic.getTotalFiles() - statistic.getUploadedFiles()) >= MAX_FILE) {
                                information = "20+ files still need to upload";
                            }

                            if (isBigFile.get()) {
                                information = "Large file upload in progress";
                            }

                            long speed = 0;
                            if (statistic.getSizeUploaded() != 0 && System.currentTimeMillis() - lastSpeedUpdate >= MAX_SPEED_NOT_CHANGE_PERIOD) {
                                information = "Unstable network is preventing upload";
                            }

                            if (errorCount.get() >= MAX_ERROR) {
                                information = "Unstable network is preventing upload";
                            }

                            // Speed is counted only if an event came within the last 6 seconds;
                            // otherwise it stays 0, which makes the estimate 0. It is the average
                            // since start, and the division truncates before the multiply, so
                            // 1,500 bytes over 1,000 ms gives 1 × 1000 = 1000.
                            if (System.currentTimeMillis() - lastSpeedUpdate < 6000) {
                                long time = Math.max(1, System.currentTimeMillis() - start);
                                speed = (statistic.getSizeUploaded() / time) * 1000;
                            } else {
                                if (statistic.getSizeUploaded() != 0 && System.currentTimeMillis() - lastSpeedUpdate >= 30000) {
                                    information = "Unstable network is preventing upload";
                                }
                            }

                            if (!CommonUtils.isHasInternetConnection()) {
                                information = "No network detected, please reconnect";
                            }
                            //update statistic
                            statistic.setStart(start);
                            statistic.setInformation(information);
                            statistic.setSpeed(speed);

                            statistic.toLog();
                            Log.d(TAG, "Error count: " + errorCount.get());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on completion and on any exception, so a new update() call can start a
                    // fresh poller with clean state; isBusy is let go last, once that state is clear.
                    thread = null;
                    UploadStatistic.this.clean();
                    isBusy.set(false);
                }
            });
            thread.start();
        }
    }

    /**
     * A failed or part-failed code adds one error each, after any event that reports uploaded
     * bytes has cleared the count. For non-error events isBigFile follows the file size, so
     * 157,286,400 bytes sets it, and a completed code clears it. Every call, failures included,
     * stamps lastSpeedUpdate.
     */
    public void update(int awsStatus, boolean isError, final long sizeFile, final long uploadedFile) {
        if (!isDebug) {
            return;
        }

        if (uploadedFile > 0) {
            errorCount.set(0);
        }

        if (awsStatus == ProgressEvent.PART_FAILED_EVENT_CODE) {
            errorCount.incrementAndGet();
        }

        if (awsStatus == ProgressEvent.FAILED_EVENT_CODE) {
            errorCount.incrementAndGet();
        }

        if (!isError) {
            isBigFile.set(sizeFile >= BIG_FILE);
            if (awsStatus == ProgressEvent.COMPLETED_EVENT_CODE) {
                isBigFile.set(false);
            }
        }
        lastSpeedUpdate = System.currentTimeMillis();
    }

    /**
     * UploadFiles add their offset as uploaded bytes, so partial progress counts, while PhotoFiles
     * add bytes only once uploaded. Example: a 100-byte UploadFiles at offset 40 plus an uploaded
     * 50-byte PhotoFiles gives 2 files, 1 uploaded, 150 total bytes and 90 uploaded bytes.
     */
    private Statistic createStatistic(final List<Model> models) {
        int totalFiles = 0;
        int uploadedFiles = 0;
        long sizeTotal = 0;
        long sizeUploaded = 0;

        for (final Model model : models) {
            if (model instanceof UploadFiles) {
                final UploadFiles uploadFiles = (UploadFiles) model;
                sizeUploaded += uploadFiles.getOffset();

                if (uploadFiles.isAwsIsUpload()) {
                    uploadedFiles++;
                }
                sizeTotal += uploadFiles.getFileSize();
                totalFiles++;

            } else if (model instanceof PhotoFiles) {
                final PhotoFiles photoFiles = (PhotoFiles) model;
                if (photoFiles.isAwsUploaded()) {
                    sizeUploaded += photoFiles.getFileSize();
                    uploadedFiles++;
                }
                sizeTotal += photoFiles.getFileSize();
                totalFiles++;
            }
        }

        return new Statistic
                .Builder()
                .totalFiles(totalFiles)
                .uploadedFiles(uploadedFiles)
                .sizeTotal(sizeTotal)
                .sizeUploaded(sizeUploaded)
                .build();
    }

    /**
     * Null before the first pass of a run and after clean.
     */
    public Statistic getStatistic() {
        return statistic;
    }

    /**
     * Resetting the DB bounds makes the next run query pending rows afresh; errorCount and
     * lastSpeedUpdate are kept.
     */
    private void clean() {
        statistic = null;
        uploadStatisticDB.reset();
        start = null;
        isBigFile.set(false);
    }

    public void forceClean() {
        this.clean();
    }

    public void incError() {
        errorCount.incrementAndGet();
    }
}
