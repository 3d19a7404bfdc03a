/*
 * Binds a list of label strings to chip views, one per item, and sends each tap to the callback
 * with the tapped view and its current adapter position.
 */
package com.amazon.edu.dialog.main.navigation.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.List;

/**
 * Adapter of the topic chips shown before a search; tapping a chip reports its position.
 */
public class SearchHelperAdapter extends RecyclerView.Adapter<SearchHelperAdapter.ViewHolder> {

    /**
     * The list passed in is kept as it is; later changes to it appear only after the adapter is
     * told of them.
     */
    private final List<String> mLabels;
    private final OnItemClickCallback mCallback;

    public SearchHelperAdapter(List<String> labels, OnItemClickCallback callback) {
        mLabels = labels;
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_helper_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.label.setText(mLabels.get(position));
    }

    @Override
    public int getItemCount() {
        return mLabels.size();
    }

    /**
     * Not static, so each holder can reach its adapter's mCallback.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        public ViewHolder(View itemView) {
            super(itemView);
            // The root of search_helper_item must itself be the app's TextView, or this cast
            // fails.
            label = (TextView) itemView;
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it stays right after items
                    // move; it is RecyclerView.NO_POSITION (-1) if the holder was removed before
                    // the click was handled.
                    mCallback.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
