/*
 * Searches tickets on the server as the user types and lists the results, showing the user's
 * recent-claims history whenever the query is empty. Each query sends a request tagged with a
 * fresh NetMetaData stored in lastSearch. netCounter counts requests still unanswered, and every
 * answer or error lowers it. updateAdapter is the single place that sets the list, and it derives
 * the spinner and no-results visibility from the list size, the counter and lastSearch. Tapping a
 * result makes it the current claim, records it in the search history and opens its detail screen.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.adapters.LvgSearchAdapter;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;

public class LvgSearchActivity extends LvgToolbarActivity implements LvgBaseAdapter.OnAdapterClickListener {

    public static void starter(AppCompatActivity activity) {
        Intent intent = new Intent(activity, LvgSearchActivity.class);
        activity.startActivity(intent);
    }

    private LvgSearchAdapter adapter;
    private TextView recentLabel;
    private ProgressBar progressBar;
    private TextView tvNoResults;
    /**
     * Requests sent but not yet answered or failed; the spinner shows while this is above zero.
     */
    private int netCounter = 0;
    /**
     * The latest search request; answers to any other (an older query, or one sent before the
     * query was cleared) leave the list as it is.
     */
    private NetMetaData lastSearch;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_search_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recentLabel = findViewById(R.id.recent_tv);
        tvNoResults = findViewById(R.id.tvNoResults);
        progressBar = findViewById(R.id.progressBar);

        RecyclerView recyclerView = findViewById(R.id.recyclerView1);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new LvgSearchAdapter();
        adapter.setAdapterClickListener(this);
        recyclerView.setAdapter(adapter);

        // Until a query is typed, the list shows claims from the stored search history.
        List<Claims> lastClaims = getRecentClaimsForSearch();

        updateAdapter(lastClaims);
        tvNoResults.setVisibility(View.GONE);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, recentLabel, tvNoResults);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.lvg_search_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // Expanding at once puts the search field in the toolbar as soon as the screen opens.
        menuItem.expandActionView();

        String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        String hint = String.format(Locale.getDefault(), getString(R.string.search_hint), ticketLabel);

        recentLabel.setText(String.format(Locale.getDefault(), getString(R.string.recent_claims), ticketLabel));

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(hint);
        // Lets the search field fill the toolbar width instead of stopping at its default maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                KeyboardUtils.hideKeyboard(LvgSearchActivity.this);
                // Collapsing the search field closes the screen. The back press is posted 100 ms
                // later on the main thread, after the keyboard is hidden, and any exception from
                // it is printed rather than thrown.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);
                // False suppresses the collapse itself; the posted back press is what leaves the
                // screen.
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (TextUtils.isEmpty(query)) {
                    updateAdapter(getRecentClaimsForSearch());
                    recentLabel.setVisibility(View.VISIBLE);
                } else {
                    KeyboardUtils.hideKeyboardIfShown(LvgSearchActivity.this);
                    getTicketSearch(query);
                    recentLabel.setVisibility(View.GONE);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText == null || newText.isEmpty()) {
                    // Clearing lastSearch makes answers still in flight keep the history list, and
                    // keeps the no-results label hidden when the history is empty.
                    lastSearch = null;
                    updateAdapter(getRecentClaimsForSearch());
                    recentLabel.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.GONE);
                } else {
                    // Every change sends its own request; answers to older ones are filtered in
                    // onNewStickyNetEvent.
                    getTicketSearch(newText);
                    recentLabel.setVisibility(View.GONE);
                }
                return true;
            }
        });
        return true;
    }

    private List<Claims> getRecentClaimsForSearch() {
        return LvgHistory.loadClaimsHistoryList(getBaseContext(), LvgHistory.Type.USER_SEARCH_HISTORY);
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        NetMetaData netMetaData = event.getMetaData();
        // ticket search response
        if (netMetaData.getRequestId() == 16) {
            // For example, typing ab then abc sends two requests and sets the counter to 2. The ab
            // answer drops it to 1 and keeps the current items with the spinner on; the abc answer
            // drops it to 0 and replaces the list. The match is by object identity, so the answer
            // must carry the same NetMetaData instance that was sent.
            List<Ticket> tickets = event.getPayload();
            List<Claims> claimsList = new ArrayList<>();
            for (Ticket ticket : tickets) {
                // Each ticket becomes a Claims model; tapping one whose id is still null saves it.
                claimsList.add(ticket.toLocalModel(0));
            }
            // The counter drops before updateAdapter so the visibility checks see this request as
            // finished. Only the latest request's response replaces the list.
            netCounter--;
            updateAdapter(netMetaData == lastSearch ? claimsList : new ArrayList<>(adapter.getItems()));
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        // A failed search is answered too: the counter drops so the progress bar clears.
        if (event.metaData != null && event.metaData.getRequestId() == 16) {
            netCounter--;
            // A failure of the latest search empties the list, which shows the no-results label
            // once nothing is pending; a stale failure keeps the current items.
            updateAdapter(event.metaData == lastSearch ? null : new ArrayList<>(adapter.getItems()));
        }
    }

    public void getTicketSearch(String query) {
        // Empties the list before the counter rises, which can briefly show the no-results label;
        // it is hidden again two lines down until the answer arrives.
        updateAdapter(null);
        netCounter++;
        progressBar.setVisibility(View.VISIBLE);
        tvNoResults.setVisibility(View.GONE);
        // A new instance for each query, so the identity check tells the latest request from
        // earlier ones.
        lastSearch = new NetMetaData(16,
                hashCode);
        getNet().getSearchTicket(lastSearch, query);
    }

    private void updateAdapter(List<Claims> claims) {
        // A null list, as passed when a search starts or the latest one fails, becomes an empty
        // list.
        adapter.replace(MoreObjects.firstNonNull(claims, new ArrayList<>()));
        // No results shows only for an empty list of a query (not the history) with nothing
        // pending. For example, a count of 1 and an empty list shows the spinner and hides the label.
        tvNoResults.setVisibility(adapter.getItemCount() == 0 && netCounter == 0 && lastSearch != null ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(netCounter == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(int pos) {
        // Positions outside the current list are ignored.
        if (pos < 0 || pos >= adapter.getItemCount()) {
            return;
        }
        Claims claims = adapter.getItem(pos);

        // switching to another claim resets the camera settings
        Claims currentClaim = Claims.getSelectedCurrentTicket();
        if (currentClaim != null && currentClaim.getTicketId() != claims.getTicketId()) {
            LvgApplication.clearCameraSettings();
        }

        // A result not yet in the local database is saved so it has an id to select as current.
        if (claims.getId() == null) {
            claims.save();
        }
        Claims.setSelectCurrentTicketId(claims.getId());

        // Recording the ticket puts it into the history list shown whenever the query is empty.
        LvgHistory.updateHistory(getApplicationContext(), claims.getTicketId(), LvgHistory.Type.USER_SEARCH_HISTORY);

        StartClaimDetailActivity.starter(this, claims.getTicketId(), true);
    }
}
