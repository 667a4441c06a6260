package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An API version the server accepts for this app.
 */
public class ValidApi extends BaseModel {

    @Expose
    @SerializedName("version")
    private String version;

    public String getVersion() {
        return version;
    }
}
