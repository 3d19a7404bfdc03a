/*
 * Fills a RecyclerView with a single row that shows the fixed "definition not found" layout; no
 * data is needed, so binding does nothing.
 */
package com.amazon.edu.dialog.glossary.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;

public class NoDefinitionFoundAdapter extends RecyclerView.Adapter<NoDefinitionFoundAdapter.NoDefinitionFoundViewHolder> {
    @Override
    public NoDefinitionFoundViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.word_definition_not_found_view, viewGroup, false);
        return new NoDefinitionFoundViewHolder(view);
    }

    /**
     * The layout has no per-item content, so there is nothing to set here.
     */
    @Override
    public void onBindViewHolder(NoDefinitionFoundViewHolder noDefinitionFoundViewHolder, int position) {

    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the data, so the message appears exactly once.
        return 1;
    }

    public class NoDefinitionFoundViewHolder extends RecyclerView.ViewHolder {
        public NoDefinitionFoundViewHolder(View itemView) {
            super(itemView);
        }
    }
}
