package restmodule.models.ticket.shares;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A share of a ticket with an email address.
 */
public class ShareResponse {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("email")
    private String email;
}
