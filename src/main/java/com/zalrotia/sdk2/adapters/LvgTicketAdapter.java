/*
 * Binds paged tickets to rows with number, customer name, address and a status badge, plus a
 * spinning load-more row. The base pagination adapter decides which kind of holder to create and
 * bind. After the default binding, each item row and its ticket are passed to RemoteControl. The
 * public getters on the item holder expose its views to code outside this adapter.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.RemoteControl;

import java.util.HashMap;

import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;

/**
 * Adapter for the tickets list, implements pagination.
 */

public class LvgTicketAdapter extends LvgBasePaginationAdapter<Ticket, LvgTicketAdapter.ItemViewHolder, LvgBasePaginationAdapter.DefaultLoadMoreViewHolder> {

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // The click lambda checks adapterClickListener on every click, so the listener can be set
        // or cleared after rows exist.
        return new ItemViewHolder(inflate(parent, R.layout.select_claim_item2), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    protected DefaultLoadMoreViewHolder onCreateLoadMoreViewHolder(ViewGroup parent) {
        // The load-more row has no click handling; it only shows progress.
        return new DefaultLoadMoreViewHolder(inflate(parent, R.layout.item_load_more));
    }

    @Override
    protected void onBindItemViewHolder(LvgTicketAdapter.ItemViewHolder holder, int position) {
        final Ticket ticket = getItem(position);

        holder.tvNumber.setText(null);

        // This writes an empty Customer into the ticket itself, so later reads of this ticket also
        // get a non-null customer, not only this bind.
        if (ticket.getCustomer() == null) {
            ticket.setCustomer(new Customer());
        }

        holder.tvAddress.setText(ticket.getCustomer().getAddress());
        holder.tvStatus.setText(ticket.getStatusText());

        holder.tvNumber.setText(TextFormatterUtils.ticketName(ticket));

        // The customer name falls back to "No Name Assigned" when there is none.
        holder.tvName.setText(TextFormatterUtils.customerName(ticket, "No Name Assigned"));

        // Each of the four handled statuses sets both the badge shape and the text colour,
        // replacing what a recycled row showed.
        switch (ticket.getTicketStatus()) {
            case TICKET_STATUS_OPEN:
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_open));
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_open);
                break;
            case TICKET_STATUS_PROGRESS:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_pending);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_pending));
                break;
            case TICKET_STATUS_CLOSED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_closed);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_closed));
                break;
            case TICKET_STATUS_ASSIGNED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_assigned);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_assigned));
                break;
        }

        // Called last with the holder and a map whose "ticket" key holds the bound ticket. Any
        // view changes it makes come after, and so override, the defaults set above.
        final HashMap<String, Object> args = new HashMap<>();
        args.put("ticket", ticket);
        RemoteControl.onRemoteAdapterControl(holder, args);
    }


    @Override
    protected void onBindLoadMoreViewHolder(LvgBasePaginationAdapter.DefaultLoadMoreViewHolder holder, int position) {
        // The animation is loaded and started fresh on each bind. INFINITE repeat keeps the
        // spinner turning until the row is recycled or its animation is replaced.
        final Animation rotation = AnimationUtils.loadAnimation(holder.ivLoadMoreProgress.getContext(), R.anim.spinner_rotation);
        rotation.setRepeatCount(Animation.INFINITE);
        holder.ivLoadMoreProgress.startAnimation(rotation);
    }

    /**
     * ViewHolder class for claim cell.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvStatus;
        private final TextView tvNumber;
        private final View view;

        /**
         * Typefaces are applied once when the holder is built, not on every bind.
         */
        ItemViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener listener) {
            super(itemView);
            view = itemView;
            tvName = itemView.findViewById(R.id.customer_name);
            tvAddress = itemView.findViewById(R.id.address_of_ticket);
            tvNumber = itemView.findViewById(R.id.number_of_ticket);
            tvStatus = itemView.findViewById(R.id.status_of_ticket);

            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvNumber);
            TypefaceUtils.setTypeface(R.string.helveticaneue_regular, tvStatus, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvAddress);

            // Reports the holder's current adapter position to the listener given by the adapter.
            itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
        }

        /**
         * These getters expose the views to code outside the adapter, such as the remote control
         * hook.
         */
        public View getView() {
            return view;
        }

        public TextView getTvName() {
            return tvName;
        }

        public TextView getTvStatus() {
            return tvStatus;
        }

        public TextView getTvAddress() {
            return tvAddress;
        }

        public TextView getTvNumber() {
            return tvNumber;
        }
    }

}
