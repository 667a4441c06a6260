/*
 * Shows the presenter's sortedPhotos as a vertical list of text rows that can be dragged up or
 * down. The adapter and the drag callback share the very list object the presenter holds, so each
 * swap reorders the report in place, with no copy to write back.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.util.Collections;
import java.util.List;

import restmodule.models.ticket.photos.Photo;

/**
 * Wizard step 3: the chosen photos put in order by dragging them.
 */
public class ReportDragDropScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same list object as the presenter's; updateSortedPhotos must have built it before
        // this step, and if the presenter later replaced it, this adapter would not see the
        // change.
        final List<Photo> photos = ReportPresenter.getInstance().sortedPhotos;
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView textView = new TextView(parent.getContext());
                int padding = getResources().getDimensionPixelSize(R.dimen.report_row_padding);
                textView.setPadding(padding, padding, padding, padding);
                // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(textView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Untitled photos show a 1-based number taken from their position at bind time.
                Photo photo = photos.get(position);
                ((TextView) holder.itemView).setText(photo.getTitle() != null ? photo.getTitle()
                        : getString(R.string.report_photo_number, position + 1));
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // Drag flags UP|DOWN with swipe flags 0, so rows can be reordered but not swiped away.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // The helper calls onMove for each row the dragged item passes, so a drag from 0
                // to 2 is two swaps, 0↔1 then 1↔2, turning [A, B, C] into [B, C, A].
                Collections.swap(photos, from.getAdapterPosition(), to.getAdapterPosition());
                // Animates the move without rebinding, so row texts stay as they were bound.
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                // Returning true tells the helper the move was accepted.
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Posted only when a drag begins, not on release.
                    ReportAdapterTouchEvent.post();
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume so the wizard refreshes for this step.
        EventReportUpdate.post();
    }
}
