package com.zalrotia.sdk2.activities.starters;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.activities.LvgMainActivity;

/**
 * Opens the customer's tickets: the current ticket at once, or the tickets list (the sign-in
 * screen when there is no ticket to list).
 */
public class StartClaimsActivity {

    public static void start(AppCompatActivity activity, boolean openCurrentTicket) {
        if (openCurrentTicket) {
            StartSelfServiceMainActivity.start(activity);
        } else if (Claims.getSelfServiceFlowClaimsCount() == 0) {
            StartAuthActivity.run(activity);
        } else {
            activity.startActivity(LvgMainActivity.getIntent(activity));
        }
    }
}
