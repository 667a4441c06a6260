/*
 * Builds the tips button and a scrolling panel in code and inserts them into the camera layout. On
 * each resume the button is shown only when the selected ticket's stored details carry an
 * assistance model. Toggling rebuilds the panel from that first model before showing it. Each
 * checkbox change rewrites the stored checklist for the ticket's row id.
 */
package com.zalrotia.sdk.helpers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.events.AssistanceEvent;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.AssistanceModel;
import restmodule.models.ticket.TicketDetailed;

/**
 * Tips on the camera screen: a "Tips" button under the top row shows the selected ticket's
 * assistance help (title and messages) and its guide as a checklist. Ticked items are stored per
 * ticket with AssistanceModel. Opening or closing posts AssistanceEvent "HELPS".
 */
public class AssistanceController implements LifecycleObserver {
    public static final String HELPS = "HELPS";

    private final ViewGroup contentView;
    private final TextView tipsButton;
    private final ScrollView panel;
    private final LinearLayout panelContent;

    /**
     * contentView must be a ViewGroup that holds views with ids stream_top_bar and stream_middle.
     * Otherwise the cast or the addView calls below throw.
     */
    public AssistanceController(View contentView) {
        this.contentView = (ViewGroup) contentView;
        tipsButton = new TextView(contentView.getContext());
        tipsButton.setId(R.id.assistance_tips_btn);
        tipsButton.setText(R.string.assistance_tips);
        // Colours are ARGB, and the 0x99 alpha is 153 of 255, about 60% opaque.
        tipsButton.setTextColor(0xFFFFFFFF);
        tipsButton.setBackgroundColor(0x99000000);
        tipsButton.setPadding(CommonUtils.dpToPx(8), CommonUtils.dpToPx(4), CommonUtils.dpToPx(8), CommonUtils.dpToPx(4));
        tipsButton.setVisibility(View.GONE);
        // Each click flips the panel, and setHelpsShowing carries the effects of the change.
        tipsButton.setOnClickListener(v -> setHelpsShowing(!isHelpsShowing()));

        panel = new ScrollView(contentView.getContext());
        panel.setId(R.id.assistance_panel);
        panel.setBackgroundColor(0xE6FFFFFF);
        panel.setVisibility(View.GONE);
        panelContent = new LinearLayout(contentView.getContext());
        panelContent.setOrientation(LinearLayout.VERTICAL);
        panelContent.setPadding(32, 32, 32, 32);
        panel.addView(panelContent);

        // Tips goes at the end under the camera's top row, which has no room left for it; the
        // panel goes in the room between the top bar and the bottom row, and scrolls within it.
        ViewGroup topBar = this.contentView.findViewById(R.id.stream_top_bar);
        ViewGroup middle = this.contentView.findViewById(R.id.stream_middle);
        // These FrameLayout params assume stream_middle is a FrameLayout, where Gravity.CENTER
        // centres the panel.
        middle.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsParams.gravity = Gravity.END;
        // Index 1 makes the button the second child, so the top bar must already have at least one
        // child, or addView throws.
        topBar.addView(tipsButton, 1, tipsParams);
    }

    /**
     * This runs only once the controller has been added to a Lifecycle. It re-checks on every
     * resume because the selected ticket or its details may have changed meanwhile.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        AssistanceModel model = currentModel();
        tipsButton.setVisibility(model != null ? View.VISIBLE : View.GONE);
        if (model == null) {
            // An open panel is closed, and its close event posted, when the ticket no longer has
            // tips.
            setHelpsShowing(false);
        }
    }

    public boolean isHelpsShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * The pitch gauge is shown with the tips; its state is kept for the screen.
     */
    public void onPitchGaugeEvent(boolean isEnabled) {
        // This only records the flag in the shared singleton and touches no view here.
        CommonSingleton.getInstance().setIsPitchGauge(isEnabled);
    }

    private Long ticketRowId() {
        Claims claims = Claims.getSelectedCurrentTicket();
        // The key is the Claims row id, not the ticket id, and it is null when no ticket is
        // selected.
        return claims == null ? null : claims.getId();
    }

    private AssistanceModel currentModel() {
        Claims claims = Claims.getSelectedCurrentTicket();
        if (claims == null) return null;
        TicketDetailed details = ClaimDetails.fromLocal(claims.getTicketId());
        if (details == null || details.getAssistanceModelList() == null || details.getAssistanceModelList().isEmpty()) {
            return null;
        }
        // Only the first assistance model of the list is used.
        return details.getAssistanceModelList().get(0);
    }

    private void setHelpsShowing(boolean show) {
        // A request for the current state does nothing, so no duplicate event is posted and
        // nothing is refilled.
        if (show == isHelpsShowing()) return;
        if (show) {
            // The panel is rebuilt on every opening so that it reflects the ticket selected now
            // and its stored checks.
            fillPanel(currentModel());
        }
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        EventBus.getDefault().post(new AssistanceEvent(HELPS, show));
    }

    private void fillPanel(AssistanceModel model) {
        panelContent.removeAllViews();
        if (model == null) return;
        if (model.getHelp() != null) {
            TextView title = new TextView(panelContent.getContext());
            title.setText(model.getHelp().getTitle());
            title.setTextSize(18);
            panelContent.addView(title);
            if (model.getHelp().getMessages() != null) {
                for (String message : model.getHelp().getMessages()) {
                    TextView line = new TextView(panelContent.getContext());
                    line.setText(message);
                    panelContent.addView(line);
                }
            }
        }
        if (model.getGuideList() == null) return;
        final Long requestId = ticketRowId();
        // This copy is one mutable list shared by every checkbox listener below, and each change
        // stores the whole list.
        final List<String> checked = new ArrayList<>(AssistanceModel.getStoredCheckList(contentView.getContext(), requestId));
        for (AssistanceModel.Guide guide : model.getGuideList()) {
            CheckBox item = new CheckBox(panelContent.getContext());
            item.setText(guide.getLabel() != null ? guide.getLabel() : guide.getTitle());
            // A guide shows ticked when its uid is stored or when its own flag is set.
            item.setChecked(checked.contains(guide.getUid()) || guide.isChecked());
            item.setOnCheckedChangeListener((button, isChecked) -> {
                guide.setChecked(isChecked);
                // Removing before adding keeps each uid at most once, so ticking "a" twice still
                // stores a single "a".
                checked.remove(guide.getUid());
                if (isChecked) checked.add(guide.getUid());
                // The checks are stored under the row id taken when the panel was filled.
                AssistanceModel.storeCheckList(contentView.getContext(), checked, requestId);
            });
            panelContent.addView(item);
        }
    }
}
