/*
 * Carries one media-store file between screens as a Parcelable, along with whether the user has it
 * selected. Path and id are fixed at construction, the selection flag can be toggled, and the
 * other details are filled in through setters. The Parcel constructor reads the fields back in
 * exactly the order writeToParcel writes them, and CREATOR uses it to rebuild items on the
 * receiving side.
 */
package com.zalrotia.sdk2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A file found in the device's media store, as the gallery shows and returns it.
 */
public class GalleryFile implements Parcelable {

    private boolean selected;
    private final String filePath;
    private final int id;
    private String fileSize;
    private String fileTitle;
    private String fileDisplayName;
    private String mimeType;
    private int mediaType;
    private String fileExtension;

    /**
     * Size, title, display name, mime type and extension stay null and the media type stays 0
     * until their setters are called; they are parcelled as they are.
     */
    public GalleryFile(boolean selected, String filePath, int id) {
        this.selected = selected;
        this.filePath = filePath;
        this.id = id;
    }

    /**
     * Must read the same fields in the same order as writeToParcel, because a Parcel holds no
     * field names. Adding a field to one side but not the other shifts every value read after it.
     */
    protected GalleryFile(Parcel in) {
        selected = in.readByte() != 0;
        filePath = in.readString();
        id = in.readInt();
        fileSize = in.readString();
        fileTitle = in.readString();
        fileDisplayName = in.readString();
        mimeType = in.readString();
        mediaType = in.readInt();
        fileExtension = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte (1 or 0), which the constructor turns back into a
        // boolean with a "!= 0" check.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(filePath);
        dest.writeInt(id);
        dest.writeString(fileSize);
        dest.writeString(fileTitle);
        dest.writeString(fileDisplayName);
        dest.writeString(mimeType);
        dest.writeInt(mediaType);
        dest.writeString(fileExtension);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GalleryFile> CREATOR = new Creator<GalleryFile>() {
        @Override
        public GalleryFile createFromParcel(Parcel in) {
            return new GalleryFile(in);
        }

        @Override
        public GalleryFile[] newArray(int size) {
            return new GalleryFile[size];
        }
    };

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The folder the file is in ("" when the path has none).
     */
    public String getParentPath() {
        // For "/storage/DCIM/a.jpg" the result is "/storage/DCIM". A bare "a.jpg" has no parent,
        // so File.getParent returns null, and a null path is also mapped to null; both cases end
        // up as "".
        String parent = filePath == null ? null : new File(filePath).getParent();
        return parent == null ? "" : parent;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }

    public void setFileDisplayName(String fileDisplayName) {
        this.fileDisplayName = fileDisplayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
