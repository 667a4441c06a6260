/*
 * Initializes ActiveAndroid with the application context, the database file name and the model
 * classes the SDK queries. It has to run before any of those models is read or saved.
 */
package com.zalrotia.sdk.db;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;

/**
 * Opens the local database with every model registered. LvgBaseStream.dispose closes it.
 */
public class DBConfiguration {
    /**
     * Name of the SQLite database file that ActiveAndroid opens.
     */
    public static final String DATABASE_NAME = "lvg.db";

    public static void init() {
        ActiveAndroid.initialize(LvgApplication.getContext(), DATABASE_NAME,
                Users.class, LocalSession.class, Claims.class, ClaimDetails.class,
                Demonstrations.class, UploadFiles.class, PhotoFiles.class, DownloadFiles.class,
                BackupFiles.class, Settings.class, SyncTasks.class);
    }
}
