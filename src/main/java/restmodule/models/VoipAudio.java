/*
 * Gson model holding a recording's id and url as strings; it has no getters.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A recorded VoIP call audio.
 */
public class VoipAudio extends BaseModel {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("url")
    private String url;
}
