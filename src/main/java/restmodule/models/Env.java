package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The API server of an environment: the work URL requests go to and the root URL of the tenant.
 */
public class Env implements Serializable {

    @Expose
    @SerializedName("work_url")
    private String workUrl;

    @Expose
    @SerializedName("root_url")
    private String rootUrl;

    public Env(String workUrl, String rootUrl) {
        this.workUrl = workUrl;
        this.rootUrl = rootUrl;
    }

    public String getWorkUrl() {
        return workUrl;
    }

    public String getRootUrl() {
        return rootUrl;
    }
}
