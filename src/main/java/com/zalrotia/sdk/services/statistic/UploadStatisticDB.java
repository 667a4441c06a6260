/*
 * Loads the UploadFiles and PhotoFiles rows of an upload run with ActiveAndroid queries, keeping
 * only the rows that Session.sessionAndUserValidation accepts. On a run's first load no id bound
 * is set, so each table is filtered by upload state. The id of the first row returned then becomes
 * a bound, and later loads take every row from that id up regardless of upload state. Rows that
 * finish during a run therefore stay in the totals. reset drops both bounds.
 */
package com.zalrotia.sdk.services.statistic;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.Session;

public class UploadStatisticDB {
    private Long uploadFileLastID = null;
    private Long uploadPhotoLastID = null;

    public List<Model> getAllUploadingFilesList() {
        final List<Model> models = new ArrayList<>();
        final List<UploadFiles> uploadFilesList = getAllUploadingFilesList(uploadFileLastID);
        // The bound is set only once per run; if the first query finds nothing, the next call
        // queries by status again.
        if (uploadFilesList.size() != 0 && uploadFileLastID == null) {
            uploadFileLastID = uploadFilesList.get(0).getId();
        }
        models.addAll(uploadFilesList);

        final List<PhotoFiles> photoFilesList = getAllUploadingPhotoList(uploadPhotoLastID);
        if (photoFilesList.size() != 0 && uploadPhotoLastID == null) {
            uploadPhotoLastID = photoFilesList.get(0).getId();
            // Here photos are pending but no file bound exists, so the file bound is set one past
            // the highest UploadFiles id, or 0 for an empty table. Later loads then see only
            // UploadFiles rows added after this point. Example: a highest id of 41 gives a bound
            // of 42.
            if (uploadFileLastID == null) {
                List<UploadFiles> filesByIdDesc = new Select().from(UploadFiles.class).orderBy("_id desc").execute();
                uploadFileLastID = 0L;
                if (filesByIdDesc != null && filesByIdDesc.size() != 0) {
                    uploadFileLastID = filesByIdDesc.get(0).getId() + 1;
                }
            }
        }
        models.addAll(photoFilesList);
        return models;
    }

    /**
     * True for an empty list, and when each UploadFiles and PhotoFiles row has its upload flag
     * set; other models are ignored.
     */
    public boolean isUploadCompleted(final List<Model> models) {
        if (models.size() != 0) {
            for (Model model : models) {
                if (model instanceof UploadFiles) {
                    if (!((UploadFiles) model).isAwsIsUpload()) {
                        return false;
                    }
                } else if (model instanceof PhotoFiles) {
                    if (!((PhotoFiles) model).isAwsUploaded()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private List<UploadFiles> getAllUploadingFilesList(final Long id) {
        final List<UploadFiles> uploadFilesList = new ArrayList<>();

        final String where;
        // With a bound, every row from it up except status -4; without one, rows whose status is
        // not -6, 1 or -5.
        if (id != null) {
            where = "status != -4 and _id >= " + id;
        } else {
            where = "status != -6 and status != 1 and status != -5";
        }
        final List<UploadFiles> foundFiles = new Select().from(UploadFiles.class).and(where).execute();
        // A null result gives an empty list.
        if (foundFiles != null) {
            Log.d(UploadStatistic.TAG, "Upload file found: " + foundFiles.size());

            int uploadUserFiles = 0;

            for (final UploadFiles uF : foundFiles) {
                if (Session.sessionAndUserValidation(uF)) {

                    uploadFilesList.add(uF);
                    uploadUserFiles++;
                }
            }
            Log.d(UploadStatistic.TAG, "Upload by user file found: " + uploadUserFiles);
        }

        return uploadFilesList;
    }

    private List<PhotoFiles> getAllUploadingPhotoList(final Long id) {
        final List<PhotoFiles> photoFilesList = new ArrayList<>();
        final String where;
        // Without a bound, only rows not yet uploaded are taken.
        if (id != null) {
            where = " _id >= " + id;
        } else {
            where = "aws_is_upload = 0";
        }
        final List<PhotoFiles> foundPhotos = new Select().from(PhotoFiles.class).and(where).execute();
        if (foundPhotos != null) {
            Log.d(UploadStatistic.TAG, "Photo file found: " + foundPhotos.size());

            int uploadUserFiles = 0;

            for (final PhotoFiles uF : foundPhotos) {
                if (Session.sessionAndUserValidation(uF)) {
                    photoFilesList.add(uF);
                    uploadUserFiles++;
                }
            }
            Log.d(UploadStatistic.TAG, "Photo by user file found: " + uploadUserFiles);
        }

        return photoFilesList;
    }

    public void reset() {
        uploadFileLastID = null;
        uploadPhotoLastID = null;
    }
}
