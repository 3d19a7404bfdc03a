/*
 * Shows glossary words as tappable text items in a RecyclerView: each row inflates the word
 * layout, gets the word as its text and a spoken description, and a tap hands the row view and its
 * current position to the callback given at construction. The adapter keeps the caller's list
 * itself, not a copy, so edits to that list appear only after the adapter is notified.
 */
package com.amazon.edu.dialog.glossary.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;

public class GlossaryGridAdapter extends RecyclerView.Adapter<GlossaryGridAdapter.ViewHolder> {
    private final ArrayList<String> glossaryList;
    private final OnItemClickCallback callback;
    public GlossaryGridAdapter(ArrayList<String> models, OnItemClickCallback onItemClickCallback) {
        this.glossaryList = models;
        this.callback = onItemClickCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.word_glossary_view, parent, false);

        return new ViewHolder(view, callback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String word = glossaryList.get(position);
        holder.glossaryWord.setText(word);
        // The word appears twice in the description, e.g. "cat. Opens the definition for cat."
        holder.glossaryWord.setContentDescription(String.format("%1$s. Opens the definition for %2$s.", word, word));
    }

    @Override
    public int getItemCount() {
        return glossaryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView glossaryWord;

        public ViewHolder(final View itemView, final OnItemClickCallback callback) {
            super(itemView);

            glossaryWord = (TextView) itemView.findViewById(R.id.word);
            glossaryWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows items that have moved since
                    // binding; it is RecyclerView.NO_POSITION (-1) if the row was removed before
                    // the next layout.
                    callback.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }
}
