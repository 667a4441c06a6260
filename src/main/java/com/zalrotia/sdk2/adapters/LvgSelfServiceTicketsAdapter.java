/*
 * Binds self-service tickets to list rows showing name, age, owner, a thumbnail or a no-content
 * label, and a closed-ticket highlight. Each batch given to add is sorted newest first before it
 * reaches the base adapter. Row clicks report the adapter position to the base adapter's click
 * listener.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;

/**
 * Adapter for the self-service tickets list. Tickets are shown newest first.
 */
public class LvgSelfServiceTicketsAdapter extends LvgBaseAdapter<Ticket, LvgSelfServiceTicketsAdapter.ViewHolder> {
    /**
     * Compares o2 to o1, so later creation dates sort first; a null creation date would fail here.
     */
    private final Comparator<Ticket> ticketComparator = (o1, o2) -> o2.getCreatedAt().compareTo(o1.getCreatedAt());

    @Override
    public LvgSelfServiceTicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener field is read at click time, so a listener assigned after rows are created
        // still receives clicks.
        return new ViewHolder(inflate(parent, R.layout.item_self_service_claim), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }


    @Override
    public void onBindViewHolder(LvgSelfServiceTicketsAdapter.ViewHolder holder, int position) {
        final Ticket ticket = getItem(position);

        // A thumbnail counts as present when either the remote URL or the local thumbnail is
        // non-empty.
        boolean thumbExists = !TextUtils.isEmpty(ticket.getThumbnailUrl()) ||
                !TextUtils.isEmpty(ticket.localThumbnail);

        // Clear all data in holder
        holder.clear();

        holder.tvClaimName.setText(TextFormatterUtils.ticketName(ticket));
        holder.tvClaimDate.setText(DateUtils.getTimeAgo(ticket.getCreatedAt().getTime()));

        if (ticket.getOwner() != null) {
            String ownerName = TextFormatterUtils.contactDisplayedName(UserProfile.ownerToContact(ticket.getOwner()));
            holder.tvOwnerName.setText(ownerName);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous ticket's owner.
            holder.tvOwnerName.setText("");
        }

        // The two views are toggled as a pair, so exactly one of them is visible.
        holder.tvNoContent.setVisibility(!thumbExists ? View.VISIBLE : View.GONE);
        holder.ivClaimContent.setVisibility(thumbExists ? View.VISIBLE : View.GONE);
        if (thumbExists) {
            ImageUtils.loadTicketThumb(holder.ivClaimContent, ticket);
        }

        final boolean isClosedTicketsFeatureEnabled = CommonSingleton.getInstance().getLvgConf().isClosedTicketsFeatureEnabled();
        final boolean isDoNotServeClosedTicket = ticket.isDoNotServeClosedTickets();
        // The null check comes first, so a ticket without a status is treated as not closed.
        final boolean isTicketClosed = ticket.getStatus() != null && ticket.getStatus() == Ticket.TicketStatus.TICKET_STATUS_CLOSED.getStatus();
        // The highlight needs all three at once: closed status, the feature on in the
        // configuration, and the ticket's own flag.
        if (isTicketClosed && isClosedTicketsFeatureEnabled && isDoNotServeClosedTicket) {
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.rootView.setBackground(holder.context.getResources().getDrawable(R.color.closed_ticket_background_color));
        } else {
            holder.tvStatus.setVisibility(View.GONE);
            // The background is set in both branches because a recycled row would otherwise keep
            // the closed colour.
            holder.rootView.setBackground(holder.context.getResources().getDrawable(R.color.white));
        }
    }


    @Override
    public void add(List<Ticket> tickets) {
        // Collections.sort reorders the caller's list in place, and only this batch is sorted
        // before it is handed on.
        Collections.sort(tickets, ticketComparator);
        super.add(tickets);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvClaimName;
        private final TextView tvOwnerName;
        private final TextView tvNoContent;
        private final TextView tvClaimDate;
        private final TextView tvStatus;
        private final Context context;
        private final LinearLayout rootView;
        private final ImageView ivClaimContent;

        private ViewHolder(View itemView, OnAdapterClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            rootView = itemView.findViewById(R.id.rootView);
            ivClaimContent = itemView.findViewById(R.id.ivClaimContent);
            tvClaimName = itemView.findViewById(R.id.tvClaimName);
            tvClaimDate = itemView.findViewById(R.id.tvClaimDate);
            tvOwnerName = itemView.findViewById(R.id.tvOwnerName);
            tvNoContent = itemView.findViewById(R.id.tvNoContent);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            // getAdapterPosition is read when the click happens, so the position reflects any
            // shifts since binding.
            itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
        }


        private void clear() {
            // Drops the previous bitmap so a recycled row does not briefly show another ticket's
            // thumbnail.
            ivClaimContent.setImageBitmap(null);
        }
    }
}
