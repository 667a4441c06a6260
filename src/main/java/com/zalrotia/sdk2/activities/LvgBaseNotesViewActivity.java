/*
 * Lists the notes of one ticket with pull-to-refresh and paging, and sends new notes from a text
 * field. The ticket, the loaded notes and the page number are static, so they outlive a destroy
 * without finishing: onDestroy saves the adapter's items and the next onCreate shows them without
 * reloading. Network calls carry request ids 15 (create), 23 (refresh) and 24 (next page). Their
 * results return through onNewStickyNetEvent, which updates the adapter and the list's refresh
 * state. A finishing destroy clears the static state and posts a refresh event for the claim
 * detail.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.views.pulltorefresh.LvgRefreshList;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;

/**
 * A screen for viewing all notes(comments) for the {@link TicketDetailed} full details.
 *
 */
public abstract class LvgBaseNotesViewActivity extends LvgToolbarActivity implements OnRefreshListener {
    /**
     * Page size for getNotes; page 3 asks for the third block of 25 notes.
     */
    private static final int LIMIT = 25;

    private LvgBaseNotesAdapter adapter;
    private LvgRefreshList notesRefreshList;
    /**
     * Set by the caller before starting. When it is null, onCreate resolves it from the current
     * ticket id in local storage.
     */
    public static TicketDetailed ticketDetailed;
    /**
     * One-shot flag read in onCreate and reset in every onDestroy.
     */
    public static boolean isNeedToShowKeyboard;
    private static int page;
    /**
     * Holds the adapter's items saved by a destroy without finishing. Cleared only by a finishing
     * destroy.
     */
    private static List<Note> notes;

    /**
     * Called once per onCreate, after the ticket is resolved.
     */
    protected abstract LvgBaseNotesAdapter provideAdapter();

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_notes_view_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();

        // Each lookup step can fail: no current id, no stored claim or no local details. Any
        // failure closes the screen before views are set up.
        if (ticketDetailed == null) {
            Long currentTicketId = CommonSingleton.getInstance().getCurrentTicketId();
            if (currentTicketId == null) {
                finish();
                return;
            }
            Claims claim = Claims.getClaimById(currentTicketId);
            if (claim == null) {
                finish();
                return;
            }
            ticketDetailed = ClaimDetails.fromLocal(claim.getTicketId());
            if (ticketDetailed == null) {
                finish();
                return;
            }
        }

        // With an empty server label the title comes from the claim. Otherwise, label "Case" and
        // id 42 give "Case #42".
        String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        if (TextUtils.isEmpty(ticketLabel)) {
            setTitle(TextFormatterUtils.getTicketName(Claims.getClaimById(ticketDetailed.getId().intValue())));
        } else {
            setTitle(ticketLabel + " #" + ticketDetailed.getId());
        }

        adapter = provideAdapter();
        notesRefreshList = findViewById(R.id.notes_list);
        notesRefreshList.setAdapter(adapter);

        final EditText etMessage = findViewById(R.id.etMessage);
        // Input is trimmed, so whitespace alone shows the toast. Otherwise the field is cleared
        // and the spinner stays until event 15 arrives.
        findViewById(R.id.ivSend).setOnClickListener(v -> {
            String s = etMessage.getText().toString().trim();
            if (TextUtils.isEmpty(s)) {
                Toast.makeText(LvgBaseNotesViewActivity.this, getString(R.string.add_your_comment), Toast.LENGTH_LONG).show();
            } else {
                etMessage.setText("");
                getNet().createNote(new NetMetaData(15, hashCode), ticketDetailed.getId(), s);
                showSpinnerDialog();
            }
        });

        if (isNeedToShowKeyboard) {
            etMessage.requestFocus();
            KeyboardUtils.showKeyboardWithDelay(this);
        }

        // With no saved notes the list refreshes. Otherwise the saved notes are shown without a
        // request, and the listener still handles later pulls and load-more.
        if (notes == null) {
            notesRefreshList.setRefreshListener(this);
            notesRefreshList.refresh(true);
        } else {
            notesRefreshList.setRefreshListener(this);
            adapter.add(notes);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so revoking a permission while away reopens the permission
        // screen.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            PermissionRequestActivity.starter(this);
        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // The id matches the one passed in NetMetaData, and it decides the payload type: 15
        // carries a Note, while 23 and 24 carry a page of notes.
        switch (event.getMetaData().getRequestId()) {
            // note created
            case 15: {
                dismissSpinnerDialog();
                Note n = event.getPayload();
                // The new note is shown at the top.
                adapter.addAsFirst(n);
                break;
            }
            // notes refreshed
            case 23: {
                dismissSpinnerDialog();
                Pagination<List<Note>> pag = event.getPayload();
                // A refresh replaces the whole list. isEnd tells the list whether more pages can
                // load.
                notesRefreshList.stopRefresh(pag.isEnd());
                adapter.replace(pag.getData());
                break;
            }
            // next notes page loaded
            case 24: {
                Pagination<List<Note>> pag = event.getPayload();
                notesRefreshList.stopLoadMore(pag.isEnd());
                // Later pages are appended after the notes already shown.
                adapter.add(pag.getData());
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        isNeedToShowKeyboard = false;
        // Finishing clears the shared state so the next opening starts fresh. Otherwise, for
        // example on rotation, the current items are kept for the new instance.
        if (isFinishing()) {
            EventRefreshClaimDetail.post();
            ticketDetailed = null;
            notes = null;
            page = 1;
        } else {
            notes = adapter.getItems();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Restarts paging: the request asks for the first 25 notes.
        page = 1;
        getNet().getNotes(new NetMetaData(23, hashCode), ticketDetailed.getId(), page, LIMIT);
    }

    @Override
    public void onLoadMore() {
        // After a refresh sets page 1, the first load-more asks for page 2, which is notes 26 to
        // 50.
        page++;
        getNet().getNotes(new NetMetaData(24, hashCode), ticketDetailed.getId(), page, LIMIT);
    }
}
