package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the endpoint lookup: the environment to use, and whether local data must be reset
 * because the environment changed.
 */
public class AuthService extends BaseModel {

    @Expose
    @SerializedName("env")
    private Env env;

    private boolean needResetData;

    public AuthService(String workUrl, String rootUrl) {
        this.env = new Env(workUrl, rootUrl);
    }

    public Env getEnv() {
        return env;
    }

    public boolean isNeedResetData() {
        return needResetData;
    }

    public void setNeedResetData(boolean needResetData) {
        this.needResetData = needResetData;
    }
}
