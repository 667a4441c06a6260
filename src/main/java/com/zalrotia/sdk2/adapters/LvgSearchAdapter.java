/*
 * Lists stored claims converted to tickets, showing the ticket name, customer name and customer
 * address on each row. A tap passes the row's position to the adapter's listener when one is set.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.Ticket;

/**
 * Search results and recent tickets: ticket name, customer and address.
 */
public class LvgSearchAdapter extends LvgBaseAdapter<Claims, LvgSearchAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(parent, R.layout.item_search_claim), position -> {
            // The null check runs at tap time, because the listener may be set after the holders
            // exist, or never.
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind converts the claim anew through Claims.toTicket.
        Ticket ticket = Claims.toTicket(getItem(position));
        holder.tvName.setText(TextFormatterUtils.ticketName(ticket));
        holder.tvCustomer.setText(TextFormatterUtils.customerName(ticket, ""));
        // With no customer, the label is set to null and shows empty.
        holder.tvAddress.setText(ticket.getCustomer() != null ? ticket.getCustomer().getAddress() : null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvCustomer;
        private final TextView tvAddress;

        ViewHolder(View itemView, OnAdapterClickListener listener) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvSearchClaimName);
            tvCustomer = itemView.findViewById(R.id.tvSearchClaimCustomer);
            tvAddress = itemView.findViewById(R.id.tvSearchClaimAddress);
            // getAdapterPosition is read at click time, so the position stays right after rows are
            // inserted above; it is NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
        }
    }
}
