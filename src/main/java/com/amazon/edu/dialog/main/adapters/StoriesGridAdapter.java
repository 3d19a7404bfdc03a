/*
 * Shows a list of stories as a grid and can put one header cell, built from a collection's hero
 * text and image, in front of them. Once setCollection has received a collection with non-empty
 * heroText, mShowHeader is set and every adapter position is one more than its story index.
 * getRealPosition removes that offset for binding, item ids and click reporting. Item holders keep
 * the story index of their last bind, so the click callback gets an index into the story list
 * rather than an adapter position.
 */
package com.amazon.edu.dialog.main.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.main.views.StoryBookView;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.story.models.StoryModelHome;

import java.util.List;

/**
 * Each story is wrapped with gridTitle before it is bound to its cell.
 */
public class StoriesGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private final List<StoryModel> storyList;
    private final OnItemClickCallback callback;
    private final String gridTitle;
    /**
     * Starts false and is set to true only by setCollection, and nothing here sets it back, so a
     * header stays on once it has been turned on.
     */
    private boolean mShowHeader = false;
    private CollectionModel mCollection;

    public StoriesGridAdapter(String title, List<StoryModel> models, OnItemClickCallback onItemClickCallback) {
        this.storyList = models;
        this.callback = onItemClickCallback;
        this.gridTitle = title;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Any view type other than ITEM_TYPE gets the header layout.
        if (viewType == ITEM_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_book_view_for_grid, parent, false);
            holder = new ViewItem(v, callback);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_header_for_grid, parent, false);
            holder = new ViewHeader(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewItem) {
            final ViewItem itemHolder = (ViewItem) holder;
            // Stored so the click listener of this recycled holder reports the story now shown,
            // not the one from an earlier bind.
            itemHolder.position = getRealPosition(position);
            itemHolder.layout.bind(new StoryModelHome(gridTitle, storyList.get(getRealPosition(position))));
            // The bound view's existing content description is used as a format template, filled
            // with the 1-based story number, getItemCount() and the grid title. For example, with
            // a header and 5 stories, adapter position 3 maps to story index 2 and is filled with
            // 3 and 6, because the count includes the header row.
            itemHolder.layout.setContentDescription(String.format(itemHolder.layout.getContentDescription().toString(), getRealPosition(position) + 1, getItemCount(), this.gridTitle));
            return;
        }
        if (holder instanceof ViewHeader) {
            final ViewHeader headerHolder = (ViewHeader) holder;
            // A header holder is created only while mShowHeader is set, which setCollection does
            // only for a non-null collection with non-empty heroText.
            headerHolder.textView.setText(this.mCollection.heroText);
            // With no hero image URL, the header image view is left as it is.
            if (!TextUtils.isEmpty(this.mCollection.heroImageUrl)) {
                BitmapCache.loadBitmapIntoImageView(headerHolder.imageView.getContext(), this.mCollection.heroImageUrl, headerHolder.imageView);
            }
        }
    }

    /**
     * The header row gets id -1, because getRealPosition(0) is -1 when the header is shown; story
     * rows get their list index.
     */
    public long getItemId(int position) {
        return getRealPosition(position);
    }

    public int getItemViewType(int position) {
        // Only position 0, and only while the header is on, is a header; every other position is a
        // story.
        return (position != 0 || !this.mShowHeader) ? ITEM_TYPE : HEADER_TYPE;
    }

    public int getItemCount() {
        return this.mShowHeader ? this.storyList.size() + 1 : this.storyList.size();
    }

    public boolean isShowingHeader() {
        return this.mShowHeader;
    }

    /**
     * A null collection, or one with empty heroText, leaves mShowHeader as it was.
     */
    public void setCollection(CollectionModel collection) {
        this.mCollection = collection;
        if (this.mCollection != null && !TextUtils.isEmpty(this.mCollection.heroText)) {
            this.mShowHeader = true;
        }
    }

    private int getRealPosition(int position) {
        // Example: with the header on, adapter position 1 maps to story 0.
        return this.mShowHeader ? position - 1 : position;
    }

    public class ViewHeader extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;

        public ViewHeader(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
            this.textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    public class ViewItem extends RecyclerView.ViewHolder {
        final StoryBookView layout;
        int position;

        public ViewItem(final View itemView, final OnItemClickCallback callback) {
            super(itemView);
            this.layout = (StoryBookView) itemView.findViewById(R.id.story_book_view_for_grid);
            this.layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reports itemView together with the position stored by the last bind, not the
                    // adapter position at click time.
                    callback.onItemClick(itemView, ViewItem.this.position);
                }
            });
        }
    }
}
