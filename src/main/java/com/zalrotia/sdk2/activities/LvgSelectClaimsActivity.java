/*
 * onCreate wires the buttons and the list. Only when a user is signed in does it also create the
 * availability presenter, which reports back through onUpdateCounter. Each onResume shows the
 * stored claims that have a session. Then, if a session is saved, it requests the server's tickets
 * (id 38) and the settings (id 4), tagged with this screen's hashCode, and the answers come
 * through onNewStickyNetEvent. The availability button either stops a running countdown or asks
 * for a period to start one.
 */
package com.zalrotia.sdk2.activities;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.activities.presenter.InspectorAvailablePresenter;
import com.zalrotia.sdk2.activities.starters.StartSelfServiceMainActivity;
import com.zalrotia.sdk2.adapters.LvgSelfServiceTicketsAdapter;
import com.zalrotia.sdk2.net.NetEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.ticket.Ticket;

/**
 * The customer's tickets list: the stored self-service tickets at once, then the server's list for
 * the signed-in session. A tap makes the ticket current and opens it; the search button opens the
 * ticket search. A signed-in user also sets and ends their inspector availability, and sees its
 * remaining time.
 */
public class LvgSelectClaimsActivity extends LvgAbstractActivity implements InspectorAvailablePresenter.InspectorAvailable {

    private LvgSelfServiceTicketsAdapter adapter;
    private TextView tvInspectorAvailable;
    private Button btnInspectorAvailable;
    /**
     * Null when no user was signed in at creation; the button then gets no listener, so
     * updateAvailability never runs without it.
     */
    private InspectorAvailablePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_select_claims_activity);

        tvInspectorAvailable = findViewById(R.id.tvInspectorAvailable);
        btnInspectorAvailable = findViewById(R.id.btnInspectorAvailable);
        findViewById(R.id.btnSearch).setOnClickListener(v -> LvgSearchActivity.starter(this));
        findViewById(R.id.btnProfile).setOnClickListener(v -> LvgProfileActivity.starter(this, 0));
        findViewById(R.id.btnSettings).setOnClickListener(v -> LvgSettingsActivity.starter(this));

        RecyclerView recyclerView = findViewById(R.id.rvClaims);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LvgSelfServiceTicketsAdapter();
        adapter.setAdapterClickListener(this::openTicket);
        recyclerView.setAdapter(adapter);

        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            presenter = new InspectorAvailablePresenter(this, user);
            // Added as a lifecycle observer so it receives this screen's lifecycle events itself.
            getLifecycle().addObserver(presenter);
            btnInspectorAvailable.setOnClickListener(v -> {
                // A visible counter means availability is running, so the tap stops it; otherwise
                // a 24-hour time picker preset to 01:00 asks for the period and starts
                // availability with the chosen hours and minutes.
                if (tvInspectorAvailable.getVisibility() == View.VISIBLE) {
                    updateAvailability(InspectorAvailablePresenter.STOP, 0, 0);
                } else {
                    TimePickerDialog picker = new TimePickerDialog(this, (view, hour, minute) ->
                            updateAvailability(InspectorAvailablePresenter.START, hour, minute), 1, 0, true);
                    picker.setTitle(R.string.select_claims_available_period);
                    picker.show();
                }
            });
        }
    }

    /**
     * The presenter's EInspectorAvailableTimeIsZero is shown as a warning alert with its message;
     * no other failure is caught here.
     */
    private void updateAvailability(String action, int hour, int minute) {
        try {
            presenter.updateValue(this, action, hour, minute);
        } catch (InspectorAvailablePresenter.EInspectorAvailableTimeIsZero e) {
            LvgDialogs.showErrorAlert(this, "inspectorAvailable", getString(R.string.warning), e.getMessage(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Claims stored without a session are skipped; the rest show at once, before any server
        // answer replaces them.
        List<Ticket> tickets = new ArrayList<>();
        for (Claims claim : Claims.getClaims(false)) {
            if (claim.getSession() != null) {
                tickets.add(Claims.toTicket(claim));
            }
        }
        adapter.replace(tickets);

        Session session = SessionPrefs.getSession();
        if (session != null) {
            // Both requests carry this screen's hashCode so the base class delivers their answers
            // here.
            getNet().getSelfServiceTickets(new NetMetaData(38, hashCode), session);
            // stored as the user's settings, which CommonSingleton.getServerSetting reads (the search's labels)
            getNet().getSettings(new NetMetaData(4, hashCode), "user", session.getId());
        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        if (event.getMetaData().getRequestId() == 38) {
            // The server's list replaces the stored one outright rather than being merged with it.
            adapter.replace(event.getPayload());
        } else if (event.getMetaData().getRequestId() == 1) {
            // the profile LvgMainActivity asks for is kept with the user
            Users.updateUserBySession(SessionPrefs.getSession(), event.getPayload());
        }
    }

    private void openTicket(int position) {
        // Positions outside the current list are ignored.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        // The ticket's id is looked up as a stored claim, and that claim's database id becomes the
        // current ticket before the self-service screen starts.
        Claims claim = Claims.getClaimById(adapter.getItem(position).getId().intValue());
        CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
        StartSelfServiceMainActivity.start(this);
    }

    @Override
    public void onUpdateCounter(String action, InspectorAvailableModel model) {
        // A null model means no availability is running, so the counter is hidden.
        if (model == null) {
            tvInspectorAvailable.setVisibility(View.GONE);
        } else {
            tvInspectorAvailable.setVisibility(View.VISIBLE);
            // With 1 h 5 min 9 s left the counter reads 01:05:09; Locale.US keeps ASCII digits in
            // any device language.
            tvInspectorAvailable.setText(getString(R.string.select_claims_inspector_available,
                    String.format(Locale.US, "%02d:%02d:%02d", model.getHour(), model.getMinute(), model.getSecond())));
        }
        // availability starts where the device is (the presenter needs its location) and ends while it counts down
        btnInspectorAvailable.setVisibility(model != null || LvgLocationManager.getCurrentLocation() != null ? View.VISIBLE : View.GONE);
        // The label follows the same state: start when no countdown runs, stop while one does.
        btnInspectorAvailable.setText(model == null ? R.string.select_claims_available_start : R.string.select_claims_available_stop);
    }
}
