/*
 * Registers photos with the server through the photo service on the long-operation client, sending
 * a JPEG thumbnail as a multipart file part along with metadata. The background variant validates
 * session and tenant and builds the thumbnail from the file on disk, using the server settings. It
 * links the photo to its parent video when one is attached and maps zero coordinates to null. The
 * other variant passes the caller's values through. Both block and return the service's Photo.
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Photo;
import restmodule.models.Session;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.mime.TypedByteArray;

public class RestPhoto extends Rest {

    private IRestApi.IPhoto service;

    public RestPhoto() {
        this.service = createThreadService(IRestApi.IPhoto.class, true,
                srvHTTPLongOperationClient, LOG_LEVEL);
    }

    public Photo createPhotoObjectBackground(UploadFiles photo) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {

        //user has been logged?
        if (!Session.sessionValidation()) {
            throw new ENoAuthSession();
        }

        //user from the same tenant?
        if (!Session.userValidation(photo.getUser(), SessionPrefs.getSession())) {
            throw new EUserFromOtherTenant();
        }

        // Reads the file at getFilePath. A null thumbnail aborts with ECantCreateThumbnail before
        // any request.
        byte[] thumbnail = FileUtils.createThumbnailForUpload(new File(photo.getFilePath()), CommonSingleton.getInstance().getServerSetting());

        if (thumbnail == null) {
            throw new ECantCreateThumbnail();
        }

        // The part is always named "file.jpg" with a generic binary content type, whatever the
        // source file is called.
        TypedFileFromBytes file = new TypedFileFromBytes("application/octet-stream", "file.jpg", thumbnail);

        // Both stay null unless a parent video exists and its status is not 150; they are then set
        // together.
        String parentVideoUUID = null;
        String videoTimestamp = null;

        UploadFiles parentVideo = photo.getLinkVideo();

        // 150: status of a linked video that is not sent along
        if (parentVideo != null && parentVideo.getStatus() != 150) {
            parentVideoUUID = parentVideo.getVideoUUID();
            videoTimestamp = photo.getPosition();
        }

        // Exactly zero is sent as null. Example: latitude 0.0 becomes null, while 0.5 is sent as
        // "0.5".
        String latStr = (photo.getLatitude() != 0) ? String.valueOf(photo.getLatitude()) : null;
        String lngStr = (photo.getLongitude() != 0) ? String.valueOf(photo.getLongitude()) : null;

        // The file size goes as a string. The app id and device UUID come from Rest.
        return service.createPhoto(photo.getPhotoRequestID(),
                photo.getDemonstrationUUID(),
                parentVideoUUID, latStr, lngStr,
                String.valueOf(photo.getFileSize()), photo.getChecksum(), videoTimestamp, file,
                getAppId(), getDeviceUUID(), photo.getFilePath(), photo.getTitle(), photo.getCreateDateTimeAsISOString());
    }

    public Photo createPhotoObject(String photoRequestID, String demoUUID, String parentVideoUUID,
                                   LatLng latLng, String fileSize, String checksum,
                                   String videoTimestamp, byte[] thumbnail,
                                   String pathToLocalFile, String title, String createDate) {

        // With no thumbnail, file stays null and is passed to the service as such.
        TypedFileFromBytes file = null;
        if (thumbnail != null) {
            file = new TypedFileFromBytes("application/octet-stream", "file.jpg", thumbnail);
        }

        // A null latLng sends both coordinates as null.
        return service.createPhoto(photoRequestID, demoUUID, parentVideoUUID,
                (latLng != null) ? String.valueOf(latLng.latitude) : null,
                (latLng != null) ? String.valueOf(latLng.longitude) : null,
                fileSize, checksum, videoTimestamp, file,
                getAppId(), getDeviceUUID(), pathToLocalFile, title, createDate);
    }

    /**
     * Overrides fileName so the multipart part carries a file name, which TypedByteArray does not
     * supply by itself.
     */
    public class TypedFileFromBytes extends TypedByteArray {
        private final String filename;

        public TypedFileFromBytes(String mimeType, String filename, byte[] bytes) {
            super(mimeType, bytes);
            this.filename = filename;
        }

        @Override
        public String fileName() {
            return filename;
        }
    }

}
