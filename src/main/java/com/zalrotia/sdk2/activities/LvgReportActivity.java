/*
 * Starts the report wizard for one ticket, passing its id and whether the report is offline as
 * extras under the base class's keys.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The report wizard of a ticket.
 */
public class LvgReportActivity extends LvgBaseReportActivity {

    public static void start(AppCompatActivity activity, int ticketId, boolean isOfflineReport) {
        activity.startActivity(new Intent(activity, LvgReportActivity.class)
                .putExtra(CLAIM_ID_BUNDLE, ticketId)
                .putExtra(FLAG_IS_OFFLINE_REPORT, isOfflineReport));
    }
}
