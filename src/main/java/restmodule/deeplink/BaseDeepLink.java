/*
 * Parses a deep-link JSON payload into the fields every link shares: environment, action name and
 * auth credentials. The raw string is kept so the same payload can later be parsed again into a
 * more specific class. The expected call order is createBaseDeepLink first, which fills json, then
 * isAction to choose a type, then createObject to get the typed object.
 */
package restmodule.deeplink;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Modifier;

import restmodule.models.Env;

public class BaseDeepLink implements Serializable {
    public static final String ACTION_CHECKIN = "checkin";
    public static final String ACTION_TICKET_VIEW = "ticket_view";
    public static final String ACTION_VIEW_NOTE  = "note_view";
    public static final String ACTION_ASSIGNMENT_ACCEPT  = "assignment_accept";
    public static final String ACTION_SELF_SERVICE = "self_service";


    /**
     * Raw payload text, set by createBaseDeepLink after parsing and read by createObject.
     */
    public String json;

    @Expose
    @SerializedName("env")
    private Env env;

    @Expose
    @SerializedName("action")
    public String action;

    @Expose
    @SerializedName("auth_token")
    public String authToken;

    @Expose
    @SerializedName("auth_key")
    public String authKey;

    @Expose
    @SerializedName("auth_user_id")
    public String authUserId;

    /**
     * Shared parser for this class and its subclasses. Dates must carry milliseconds and a numeric
     * zone offset after the "T" time part. Static, final and transient fields are skipped, so the
     * ACTION constants and this Gson instance are never read or written.
     */
    protected static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    public static BaseDeepLink createBaseDeepLink(String json) {
        BaseDeepLink result = gson.fromJson(json, BaseDeepLink.class);
        result.json = json;
        return  result;
    }

    public Env getEnv() {
        return env;
    }

    /**
     * Case-insensitive match against the parsed action; val must be non-null, while a missing
     * action just yields false.
     */
    public boolean isAction(String val) {
        return val.equalsIgnoreCase(action);
    }

    /**
     * Re-parses the whole stored payload, so subclass fields are filled as well; the returned
     * object's own json field is not set by this call.
     */
    public <T> T createObject(Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
