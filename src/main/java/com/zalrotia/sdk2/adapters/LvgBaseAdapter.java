/*
 * Base of the RecyclerView adapters: it keeps the items in one list, tells the view about each
 * insert, and stores one click listener that subclasses call from their view holders. Subclasses
 * only create and bind holders, and getItemCount is the size of the list.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter: holds the items and the click listener the subclasses' holders call.
 */
public abstract class LvgBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnAdapterClickListener {
        void onItemClick(int position);
    }

    protected final List<T> items = new ArrayList<>();
    protected OnAdapterClickListener adapterClickListener;

    public void setAdapterClickListener(OnAdapterClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    /**
     * Drops the items and adds the new ones through add(), so a subclass's add rules apply.
     */
    public void replace(List<T> newItems) {
        items.clear();
        add(newItems);
        // A full refresh follows the range insert sent by add(), because the old rows were cleared
        // without any notice.
        notifyDataSetChanged();
    }

    public void add(List<T> newItems) {
        // The new items start at the old size: 3 items plus 2 new ones notify positions 3 and 4.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void addAsFirst(T item) {
        items.add(0, item);
        notifyItemInserted(0);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses attachToRoot false because the RecyclerView adds the row itself; passing the parent
     * still gives the row its layout params.
     */
    protected View inflate(ViewGroup parent, @LayoutRes int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
