package restmodule.net.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Users;

import java.util.Date;

/**
 * Request body confirming the inspector's arrival at a ticket's place, kept in the offline queue
 * until sent.
 */
public class AcceptArrivalWrapper {

    @Expose
    @SerializedName("ticket_id")
    private Integer claimId;

    @Expose
    @SerializedName("arrival_confirmed_at")
    private Date arrivalDate;

    @Expose
    @SerializedName("inspector")
    private Users inspector;

    /**
     * An arrival at the ticket now, by the signed-in user.
     */
    public static AcceptArrivalWrapper getDefault(int ticketId) {
        AcceptArrivalWrapper wrapper = new AcceptArrivalWrapper();
        wrapper.claimId = ticketId;
        wrapper.arrivalDate = new Date();
        wrapper.inspector = Users.getCurrentUserLogin();
        return wrapper;
    }

    public Integer getClaimId() {
        return claimId;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Users getInspector() {
        return inspector;
    }

    /**
     * Identifies this arrival: the ticket and the arrival time.
     */
    public String getHash() {
        return claimId + "_" + (arrivalDate != null ? arrivalDate.getTime() : 0);
    }
}
