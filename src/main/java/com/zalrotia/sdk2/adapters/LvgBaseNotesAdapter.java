/*
 * Lists a ticket's notes, each with the author's first and last name, the time since the note was
 * created, and its content. A missing author or date leaves that field empty.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import restmodule.models.ticket.notes.Note;

/**
 * Rows of a ticket's notes: author, time and text.
 */
public class LvgBaseNotesAdapter extends LvgBaseAdapter<Note, LvgBaseNotesAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(parent, R.layout.lvg_note_item));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Note note = getItem(position);
        if (note.getAuthor() != null) {
            // The name is formatted by the note_author_name string resource.
            holder.tvAuthor.setText(holder.tvAuthor.getContext().getString(R.string.note_author_name,
                    note.getAuthor().getFirstName(), note.getAuthor().getLastName()));
        } else {
            // Cleared explicitly because holders are reused; otherwise a recycled row would keep
            // the previous note's author.
            holder.tvAuthor.setText("");
        }
        // DateUtils.getTimeAgo turns the creation time in milliseconds into relative text.
        holder.tvDate.setText(note.getCreatedAt() != null ? DateUtils.getTimeAgo(note.getCreatedAt().getTime()) : "");
        holder.tvContent.setText(note.getContent());
    }

    /**
     * Looks up the three text views once per row instead of at every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAuthor;
        final TextView tvDate;
        final TextView tvContent;

        ViewHolder(View itemView) {
            super(itemView);
            tvAuthor = itemView.findViewById(R.id.tvNoteAuthor);
            tvDate = itemView.findViewById(R.id.tvNoteDate);
            tvContent = itemView.findViewById(R.id.tvNoteContent);
        }
    }
}
