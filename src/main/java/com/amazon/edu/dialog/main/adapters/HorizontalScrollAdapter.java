/*
 * Feeds a horizontal RecyclerView row with home-screen items, drawing each one as a story book or
 * as a collection according to its item type. setItems replaces the whole list from a sorted set.
 * Binding fills the chosen book view and an accessibility description giving the item's place in
 * the row. Taps are handled in the holders: both log the same analytics event, then a story opens
 * through onStoryClick and a collection goes to onSeeAllClick with the collection shelf type.
 */
package com.amazon.edu.dialog.main.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.main.views.CollectionBookView;
import com.amazon.edu.dialog.main.views.StoryBookView;
import com.amazon.edu.dialog.story.models.StoryModelHome;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

public class HorizontalScrollAdapter extends RecyclerView.Adapter<HorizontalScrollAdapter.ViewHolder> {

    private static final int STORY_VIEW_TYPE = 1;
    private static final int COLLECTION_VIEW_TYPE = 2;

    final private List<StoryModelHome> mStoriesList = new ArrayList<>();
    final private onStoryClickCallback mStoryClickCallback;

    public HorizontalScrollAdapter(onStoryClickCallback storyClickCallback) {
        mStoryClickCallback = storyClickCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // Only COLLECTION items get the collection layout; every other item type falls back to the
        // story layout.
        return mStoriesList.get(position).itemType == StoryModelHome.ItemType.COLLECTION ? COLLECTION_VIEW_TYPE : STORY_VIEW_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == COLLECTION_VIEW_TYPE) {
            return new CollectionViewHolder(LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.shelf_row_collection_item, viewGroup, false));
        } else {
            return new ViewHolder(LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.shelf_row_item, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast cannot fail because onCreateViewHolder chose the holder class from this same
        // getItemViewType result.
        if(getItemViewType(position) == COLLECTION_VIEW_TYPE) {
            final CollectionBookView layout = ((CollectionViewHolder)holder).collectionLayout;
            layout.bind(mStoriesList.get(position));
            // The view's current content description serves as the format pattern, filled with the
            // 1-based position, the row size and the title. For example, the third of five items
            // is given 3 and 5.
            layout.setContentDescription(String.format(layout.getContentDescription().toString(), position + 1, getItemCount(),
                    mStoriesList.get(position).getTitle()));
        } else {
            holder.layout.bind(mStoriesList.get(position));
            holder.layout.setContentDescription(String.format(holder.layout.getContentDescription().toString(), position + 1, getItemCount(),
                    mStoriesList.get(position).getTitle()));
        }
    }

    @Override
    public int getItemCount() {
        return mStoriesList.size();
    }

    /**
     * Describes the whole row by its first item alone; an empty row gives null.
     */
    public String getItemType() {
        return mStoriesList.isEmpty()
                ? null
                : mStoriesList.get(0).itemType == StoryModelHome.ItemType.COLLECTION
                    ? "Collection"
                    : "Story";
    }

    /**
     * The list takes the set's iteration order, so the set's ordering decides the order in the
     * row. The full refresh then redraws every item.
     */
    public void setItems(SortedSet<StoryModelHome> stories) {
        mStoriesList.clear();
        mStoriesList.addAll(stories);
        notifyDataSetChanged();
    }

    public class CollectionViewHolder extends ViewHolder {
        final CollectionBookView collectionLayout;

        public CollectionViewHolder(View itemView) {
            // Uses the two-argument constructor, which skips the story-view lookup and its click
            // wiring. layout therefore stays null, and this holder works only through
            // collectionLayout.
            super(itemView, true);

            collectionLayout = (CollectionBookView) itemView.findViewById(R.id.collection_horizontal_row_id);
            collectionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a recycled holder reports the item it
                    // currently shows; the "pos" attribute is that 0-based position.
                    final StoryModelHome storyModel = mStoriesList.get(getAdapterPosition());
                    DialogApplication.logAnalytics(AnalyticsTag.CAROUSEL_TAPPED,
                            new AnalyticsAttribute("story_id", storyModel.getId()),
                            new AnalyticsAttribute("pos", getAdapterPosition() + ""),
                            new AnalyticsAttribute("name", storyModel.getTitle()));
                    // A collection opens through onSeeAllClick with its id, story title and the
                    // COLLECTION shelf type, never through onStoryClick.
                    mStoryClickCallback.onSeeAllClick(storyModel.getId(), storyModel.getStoryTitle(), StoryModelHome.ShelfType.COLLECTION);
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null in CollectionViewHolder instances; only the one-argument constructor sets it.
         */
        final StoryBookView layout;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = (StoryBookView)itemView.findViewById(R.id.horizontal_row_id);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final StoryModelHome storyModel = mStoriesList.get(getAdapterPosition());
                    DialogApplication.logAnalytics(AnalyticsTag.CAROUSEL_TAPPED,
                            new AnalyticsAttribute("story_id", storyModel.getId()),
                            new AnalyticsAttribute("pos", getAdapterPosition() + ""),
                            new AnalyticsAttribute("name", storyModel.getTitle()));
                    mStoryClickCallback.onStoryClick(storyModel.getId());
                }
            });
        }

        /**
         * Leaves layout null and attaches no click listener; subclasses with their own view, such
         * as CollectionViewHolder, use it.
         */
        public ViewHolder(View itemView, boolean fake) {
            super(itemView);
            layout = null;
        }
    }
}
