/*
 * Gson model wrapping the self-service ticket list. A missing tickets key leaves the empty default
 * list, but an explicit null replaces it with null.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.Ticket;

/**
 * The self-service ticket list.
 */
public class SelfServiceTicketsResults extends BaseModel {

    @Expose
    @SerializedName("tickets")
    private List<Ticket> tickets = new ArrayList<>();

    public List<Ticket> getTickets() {
        return tickets;
    }
}
