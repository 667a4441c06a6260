package restmodule.models.ticket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A VoIP capability token for calling about a ticket.
 */
public class TwilioObject {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    public Integer getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
