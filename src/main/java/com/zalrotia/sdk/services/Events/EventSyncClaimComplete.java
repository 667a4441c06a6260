package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * A ticket created offline now exists on the server under serverTicketId.
 */
public class EventSyncClaimComplete {

    public final int localTicketId;
    public final Integer serverTicketId;

    public EventSyncClaimComplete(int localTicketId, Integer serverTicketId) {
        this.localTicketId = localTicketId;
        this.serverTicketId = serverTicketId;
    }

    public static void post(int localTicketId, Integer serverTicketId) {
        EventBus.getDefault().post(new EventSyncClaimComplete(localTicketId, serverTicketId));
    }
}
