/*
 * Gson model read from the server: the id and uuid hash of the new photo record and the upload_url
 * given for it. Each is exposed by a getter and is null when the JSON omits it.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The photo record the server created for an uploaded photo.
 */
public class Photo extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;

    @Expose
    @SerializedName("upload_url")
    private String uploadUrl;

    public Integer getId() {
        return id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
