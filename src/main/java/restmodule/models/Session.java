package restmodule.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;

/**
 * The signed-in user's credentials: email and token for the auth headers, and the self-service
 * key and token when the user came in as a self-service customer.
 */
public class Session extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("self_service_auth_key")
    private String selfServiceAuthKey;

    @Expose
    @SerializedName("self_service_auth_token")
    private String selfServiceAuthToken;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSelfServiceAuthKey() {
        return selfServiceAuthKey;
    }

    public void setSelfServiceAuthKey(String selfServiceAuthKey) {
        this.selfServiceAuthKey = selfServiceAuthKey;
    }

    public String getSelfServiceAuthToken() {
        return selfServiceAuthToken;
    }

    public void setSelfServiceAuthToken(String selfServiceAuthToken) {
        this.selfServiceAuthToken = selfServiceAuthToken;
    }

    /**
     * True when a session with a token is stored.
     */
    public static boolean sessionValidation() {
        Session session = SessionPrefs.getSession();
        return session != null && !TextUtils.isEmpty(session.getToken());
    }

    /**
     * True when the user is the one the session belongs to.
     */
    public static boolean userValidation(Users user, Session session) {
        return user != null && session != null && user.getEmail() != null
                && user.getEmail().equalsIgnoreCase(session.getEmail());
    }

    public static boolean sessionAndUserValidation(UploadFiles file) {
        return sessionValidation() && userValidation(file.getUser(), SessionPrefs.getSession());
    }

    /**
     * A snapshot belongs to the user of the claim of its ticket.
     */
    public static boolean sessionAndUserValidation(PhotoFiles file) {
        Claims claim = file.getTicketId() != null ? Claims.getClaimById(file.getTicketId().intValue()) : null;
        return sessionValidation() && claim != null && userValidation(claim.getUser(), SessionPrefs.getSession());
    }

    /**
     * The stored form of a session, kept with the claims it opened.
     */
    public static LocalSession toLocalSession(Session session) {
        LocalSession localSession = new LocalSession(session);
        localSession.save();
        return localSession;
    }

    /**
     * Signs out: the user of the stored session is removed and the session cleared.
     */
    public static void clearSession(Context context) {
        Session session = SessionPrefs.getSession();
        if (session != null) {
            Users.removeUser(session);
        }
        SessionPrefs.clear();
    }
}
