package com.zalrotia.sdk2.controllers.ui;

import com.zalrotia.sdk2.activities.LvgFileGalleryActivity;
import com.zalrotia.sdk2.model.GalleryFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the gallery's state (0 initial, 1 folders, 2 files of a folder, 3 documents) and the
 * selection, so both survive the gallery screen and reach its caller.
 */
public class GalleryPresenter {

    private static GalleryPresenter instance;

    private LvgFileGalleryActivity activity;
    private int currentState;
    private String currentFolder;
    private final List<GalleryFile> selectedFiles = new ArrayList<>();

    public static synchronized GalleryPresenter getInstance() {
        if (instance == null) {
            instance = new GalleryPresenter();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setActivity(LvgFileGalleryActivity activity) {
        this.activity = activity;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public void clearSelectedFiles() {
        selectedFiles.clear();
    }

    /**
     * Builds the grid for the current state: the open folder's files (state 2), or the folder
     * grid / document list otherwise.
     */
    public void onActivityCreate() {
        if (activity == null) {
            return;
        }
        if (currentState == 2 && currentFolder != null) {
            List<GalleryFile> files = activity.getFolderAdapter().allFiles.get(currentFolder);
            activity.makeMediaAdapter(getFilesAndUpdateSelect(files));
        } else {
            activity.setFoldersAdapterToRecyclerView();
        }
        activity.updateSelectCount();
    }

    public int getSelectedFilesCount() {
        return selectedFiles.size();
    }

    /**
     * Adds a selected file once, or removes a deselected one, then refreshes the count.
     */
    public void setSelectedFile(GalleryFile file) {
        int index = indexOf(file);
        if (file.isSelected() && index < 0) {
            selectedFiles.add(file);
        } else if (!file.isSelected() && index >= 0) {
            selectedFiles.remove(index);
        }
        if (activity != null) {
            activity.updateSelectCount();
        }
    }

    public void setMediaState(String folderPath) {
        currentFolder = folderPath;
        currentState = 2;
    }

    /**
     * Marks the files already selected (the queries make new instances each time).
     */
    public List<GalleryFile> getFilesAndUpdateSelect(List<GalleryFile> files) {
        if (files != null) {
            for (GalleryFile file : files) {
                file.setSelected(indexOf(file) >= 0);
            }
        }
        return files;
    }

    public List<GalleryFile> getSelectedGalleryFiles() {
        return new ArrayList<>(selectedFiles);
    }

    private int indexOf(GalleryFile file) {
        for (int i = 0; i < selectedFiles.size(); i++) {
            String path = selectedFiles.get(i).getFilePath();
            if (path != null && path.equals(file.getFilePath())) {
                return i;
            }
        }
        return -1;
    }
}
