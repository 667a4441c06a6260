/*
 * Splits positions into item rows (below items.size()) and "load more" rows (from there on).
 * Creating and binding each kind is routed to the subclass's own holder methods. getItemCount is
 * inherited, so load-more rows appear only if a subclass counts them.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

/**
 * List adapter whose positions past the items are "load more" rows.
 */
public abstract class LvgBasePaginationAdapter<T, IVH extends RecyclerView.ViewHolder, LVH extends RecyclerView.ViewHolder>
        extends LvgBaseAdapter<T, RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    protected abstract IVH onCreateItemViewHolder(ViewGroup parent);

    protected abstract LVH onCreateLoadMoreViewHolder(ViewGroup parent);

    protected abstract void onBindItemViewHolder(IVH holder, int position);

    protected abstract void onBindLoadMoreViewHolder(LVH holder, int position);

    @Override
    public int getItemViewType(int position) {
        // With 5 items, positions 0 to 4 are items and position 5 is a load-more row.
        return position < items.size() ? TYPE_ITEM : TYPE_LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_ITEM ? onCreateItemViewHolder(parent) : onCreateLoadMoreViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position and matches the type the holder was
        // created for, which is what makes the casts hold.
        if (getItemViewType(position) == TYPE_ITEM) {
            onBindItemViewHolder((IVH) holder, position);
        } else {
            onBindLoadMoreViewHolder((LVH) holder, position);
        }
    }

    /**
     * A ready holder for subclasses whose load-more row contains the ivLoadMoreProgress image.
     */
    public static class DefaultLoadMoreViewHolder extends RecyclerView.ViewHolder {
        public final ImageView ivLoadMoreProgress;

        public DefaultLoadMoreViewHolder(View itemView) {
            super(itemView);
            ivLoadMoreProgress = itemView.findViewById(R.id.ivLoadMoreProgress);
        }
    }
}
