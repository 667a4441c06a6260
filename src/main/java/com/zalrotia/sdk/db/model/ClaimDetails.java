/*
 * Caches one Gson-encoded copy of a TicketDetailed for each ticket id. toLocal writes it, and
 * fromLocal reads it back through TicketDetailed.parseTicketFromJson.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import restmodule.models.BaseModel;
import restmodule.models.ticket.TicketDetailed;

/**
 * The last known details of a ticket (its JSON), so the ticket screen also opens offline.
 */
@Table(name = "claim_details")
public class ClaimDetails extends Model {
    @Column(name = "ticket_id")
    private int ticketId;
    @Column(name = "json")
    private String json;

    public ClaimDetails() {
    }

    public static TicketDetailed fromLocal(int ticketId) {
        ClaimDetails details = new Select().from(ClaimDetails.class).where("ticket_id=?", ticketId).executeSingle();
        // Returns null when the ticket was never cached, so callers have to handle that case.
        return details == null ? null : TicketDetailed.parseTicketFromJson(details.json);
    }

    /**
     * Replaces the stored details of the same ticket id.
     */
    public static void toLocal(TicketDetailed ticketDetailed) {
        // Without an id there is no key to store under, so nothing is written.
        if (ticketDetailed == null || ticketDetailed.getId() == null) {
            return;
        }
        ClaimDetails details = new Select().from(ClaimDetails.class)
                .where("ticket_id=?", ticketDetailed.getId()).executeSingle();
        // Looked up first so each ticket keeps one row: caching ticket 12 twice updates the JSON
        // of the same row.
        if (details == null) {
            details = new ClaimDetails();
            details.ticketId = ticketDetailed.getId();
        }
        details.json = BaseModel.getGson().toJson(ticketDetailed, TicketDetailed.class);
        details.save();
    }
}
