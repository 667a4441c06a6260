/*
 * Passes the ticket and the keyboard flag through LvgBaseNotesViewActivity's static fields, then
 * starts LvgNotesViewActivity.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgBaseNotesViewActivity;
import com.zalrotia.sdk2.activities.LvgNotesViewActivity;

import restmodule.models.ticket.TicketDetailed;

/**
 * Opens the notes of a ticket (the keyboard shown at once when asked).
 */
public class StartNotesActivity {

    public static void run(AppCompatActivity activity, TicketDetailed ticketDetailed, boolean isNeedToShowKeyboard) {
        // Set before startActivity; the values stay in the static fields until the next call
        // overwrites them.
        LvgBaseNotesViewActivity.ticketDetailed = ticketDetailed;
        LvgBaseNotesViewActivity.isNeedToShowKeyboard = isNeedToShowKeyboard;
        activity.startActivity(new Intent(activity, LvgNotesViewActivity.class));
    }
}
