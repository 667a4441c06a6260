package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Target type for BaseDeepLink.createObject when the action is note_view: a note and its ticket.
 */
public class NoteViewObject extends BaseDeepLink {
    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("ticket_id")
    private int ticketId;

    public int getTicketID() {
        return ticketId;
    }
}
