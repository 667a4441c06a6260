package restmodule.net.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.ticket.Ticket;

/**
 * Request body holding a ticket under "ticket".
 */
public class TicketWrapper {

    @Expose
    @SerializedName("ticket")
    private Ticket ticket;

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    /**
     * Wraps only the fields the server takes when a ticket made on the device is created there:
     * reference, location, customer, source tag, custom fields, video capture and creation date.
     */
    public void setTicketWithSpecificFields(Ticket source) {
        Ticket t = new Ticket();
        t.setReferenceUid(source.getReferenceUid());
        t.setLatLng(source.getLatLng());
        t.setCustomer(source.getCustomer());
        t.setSourceTag(source.getSourceTag());
        t.setCustomFields(source.getCustomFields());
        t.setVideoCapture(source.getVideoCapture());
        t.setCreatedAt(source.getCreatedAt());
        this.ticket = t;
    }
}
