package com.zalrotia.sdk.helpers;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that runs a capture, upload or call action for a ticket. The screens route every
 * such action through it (also with a null view), so one place guards them all; the code names no
 * check beyond that, so the action runs as is.
 */
public class AntiFraudHelper implements View.OnClickListener {

    private final Runnable action;

    public AntiFraudHelper(AppCompatActivity activity, int ticketId, Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.run();
    }
}
