package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartSelfServiceMainActivity;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Session;
import restmodule.models.ticket.Ticket;

/**
 * Claim detail screen, opened for a ticket id (from a link or the search) by
 * StartClaimDetailActivity. With the focus UI (the self-service app) the ticket is opened on the
 * self-service ticket screen, kept locally under the signed-in session; otherwise the stored
 * claim's name, customer, address and status are shown.
 */
public abstract class LvgBaseClaimDetailActivity extends LvgAbstractActivity {

    public static BaseDeepLink baseDeepLink;
    public static Integer claimId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a started id (the disclaimer reopens this screen) the current claim is meant.
        Claims claim = Claims.getSelectedCurrentTicket();
        int ticketId = claimId != null ? claimId : (claim != null ? claim.getTicketId() : 0);
        claim = Claims.getClaimById(ticketId);

        if (CommonSingleton.getInstance().getLvgConf().isFocusUiEnabled()) {
            openSelfServiceTicket(claim, ticketId);
            finish();
            return;
        }

        setContentView(R.layout.lvg_claim_detail_activity);
        findViewById(R.id.ivClaimDetailBack).setOnClickListener(v -> onBackPressed());
        TextView tvName = findViewById(R.id.tvClaimDetailName);
        if (claim == null) {
            tvName.setText("#" + ticketId);
            return;
        }
        Ticket ticket = Claims.toTicket(claim);
        tvName.setText(TextFormatterUtils.ticketName(ticket));
        ((TextView) findViewById(R.id.tvClaimDetailCustomer)).setText(TextFormatterUtils.customerName(ticket, ""));
        ((TextView) findViewById(R.id.tvClaimDetailAddress)).setText(ticket.getCustomer() != null ? ticket.getCustomer().getAddress() : null);
        ((TextView) findViewById(R.id.tvClaimDetailStatus)).setText(ticket.getStatusText());
    }

    private void openSelfServiceTicket(Claims claim, int ticketId) {
        if (claim == null) {
            claim = new Claims();
            claim.setTicketId(ticketId);
        }
        Session session = SessionPrefs.getSession();
        if (claim.getSession() == null && session != null) {
            claim.setSession(Session.toLocalSession(session));
        }
        claim.save();
        CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
        StartSelfServiceMainActivity.start(this);
    }
}
