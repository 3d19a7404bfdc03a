/*
 * Shows a three-column grid of the stories on one shelf, with a count label and, for collections
 * and events, an optional background image. newInstance packs the tag, title and shelf type into
 * the arguments; onViewCreated reads them back, builds the grid and picks a loading path by shelf
 * type. Each successful path refills the shared storyDBModels list, which the adapter was given
 * and which onItemClick indexes. The host activity must implement onStoryClickCallback and may
 * implement CollectionFragmentListener for the close button; both references are dropped on
 * detach.
 */
package com.amazon.edu.dialog.main.navigation.collection;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.ChainedCallback;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.main.adapters.StoriesGridAdapter;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionFragment extends BaseFragment implements OnItemClickCallback {

    private static final String TAG = "CollectionFragment";
    /**
     * Argument bundle keys, written by newInstance and read back in onViewCreated.
     */
    private static final String COLLECTION_TAG = "COLLECTION_TAG";
    private static final String COLLECTION_TITLE = "COLLECTION_TITLE";
    private static final String COLLECTION_TYPE = "COLLECTION_TYPE";

    // UI
    private StoriesGridAdapter gridAdapter;
    private TextView storiesCountTextView;
    private View storiesCountTextViewWrapper;
    /**
     * The same list object is handed to the adapter and is only cleared and refilled, never
     * replaced, with notifyDataSetChanged called after each change.
     */
    private final List<StoryModel> storyDBModels = new ArrayList<>();

    // Meta
    private String mCurrentCollectionTitle = "";
    /**
     * Stays null until onViewCreated parses the COLLECTION_TYPE argument.
     */
    private StoryModelHome.ShelfType mCurrentCollectionShelfType = null;

    // Listener
    private onStoryClickCallback mStartStoryListener;
    private CollectionFragmentListener mFragmentListener;

    public static CollectionFragment newInstance(String collectionTag, String title, StoryModelHome.ShelfType shelfType) {
        CollectionFragment fragment = new CollectionFragment();

        Bundle bundle = new Bundle();
        bundle.putString(COLLECTION_TAG, collectionTag);
        bundle.putString(COLLECTION_TITLE, title);
        // The shelf type is stored as its toString value and restored with valueOf, so toString
        // must give the enum constant name; a null shelfType throws here.
        bundle.putString(COLLECTION_TYPE, shelfType.toString());

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without this interface fails immediately, so every host must
        // provide onStoryClick.
        if (activity instanceof onStoryClickCallback) {
            mStartStoryListener = (onStoryClickCallback) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName() + " must be an instance of StartStoryListener");
        }

        // Optional: without this listener the close button does nothing.
        if (activity instanceof CollectionFragmentListener) {
            mFragmentListener = (CollectionFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection, container, false);
    }

    @Override
    public void onViewCreated(final View containerView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        // Get data
        final String collectionTag = getArguments().getString(COLLECTION_TAG);
        mCurrentCollectionTitle = getArguments().getString(COLLECTION_TITLE);
        // valueOf throws IllegalArgumentException if the stored string matches no ShelfType
        // constant.
        mCurrentCollectionShelfType = StoryModelHome.ShelfType.valueOf(getArguments().getString(COLLECTION_TYPE));

        // Find views
        storiesCountTextView = (TextView) containerView.findViewById(R.id.search_query_count_text);
        storiesCountTextViewWrapper = containerView.findViewById(R.id.search_query_count_text_wrapper);
        final ImageView backgroundPortrait = (ImageView) containerView.findViewById(R.id.backgroundPortrait);
        final ImageView backgroundLandscape = (ImageView) containerView.findViewById(R.id.backgroundLandscape);

        // Placeholder label; only a successful load replaces it, so it stays "Loading" after an
        // error or an empty favorites set.
        storiesCountTextView.setText("Loading");
        storiesCountTextViewWrapper.setContentDescription("Loading");

        // Setup button
        final View closeButton = containerView.findViewById(R.id.collection_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFragmentListener != null) {
                    mFragmentListener.dismissCollectionFragment();
                }
            }
        });

        // Initialize the list of stories
        RecyclerView gridRecyclerView = (RecyclerView) containerView.findViewById(R.id.recycler_view);
        gridRecyclerView.setHasFixedSize(true);
        gridRecyclerView.setFocusable(false);
        gridRecyclerView.setImportantForAccessibility(RecyclerView.IMPORTANT_FOR_ACCESSIBILITY_NO);

        final int numColumns = 3;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numColumns);
        // When the adapter shows a header, position 0 spans all three columns and every other
        // position takes one, giving three stories per row below it. gridAdapter is assigned
        // further down, which is enough because the lookup only runs during layout.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isFirstItem = position == 0;
                return (isFirstItem && gridAdapter.isShowingHeader()) ? numColumns : 1;
            }
        });
        gridRecyclerView.setLayoutManager(gridLayoutManager);

        // Fill with stories
        gridAdapter = new StoriesGridAdapter(mCurrentCollectionTitle, storyDBModels, this);
        gridRecyclerView.setAdapter(gridAdapter);
        // Get managers
        final StoryCacheManager storyCache = getStoryCacheManager();
        final CollectionCacheManager collectionCache = getCollectionCacheManager();

        // Shared by every shelf type except FAVORITE: on success it rebuilds storyDBModels from
        // the ids by reading each story from the cache, then refreshes the grid and both labels.
        final StoryCacheManager.StoriesLoadedCallback storiesLoadedCallback = new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> storyIds) {
                // The callback may arrive after the fragment has left its activity; in that case
                // getString and the views are not used and the list stays unchanged.
                if (getActivity() != null && isAdded()) {
                    storyDBModels.clear();
                    for (String id : storyIds) {
                        storyDBModels.add(storyCache.getStory(id));
                    }

                    gridAdapter.notifyDataSetChanged();
                    storiesCountTextView.setText(
                            String.format(
                                    getString(R.string.search_query_count),
                                    mCurrentCollectionTitle,
                                    storyDBModels.size()
                            )
                    );

                    // Spoken label for accessibility, e.g. 4 stories in "Animals" gives "4 stories
                    // in: Animals".
                    storiesCountTextViewWrapper.setContentDescription(
                            String.format("%1$d stories in: %2$s",
                                    storyDBModels.size(),
                                    mCurrentCollectionTitle
                            ));
                } else {
                    Log.d(TAG, "No longer attached to activity. Returning early!");
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading collection");
            }

            @Override
            public void onNetworkError() {
                // Unlike a general error, a network failure also shows a toast.
                showErrorToast(R.string.no_internet_connection);
                Log.e(TAG, "Network error loading collection");
            }
        };

        // EVENT falls through to COLLECTION, and a shelf type with no case here starts no load.
        switch (mCurrentCollectionShelfType) {
            // Get collection data
            case EVENT:
            case COLLECTION: {
                final CollectionModel collection = collectionCache.getCollection(collectionTag);
                // Collection not cached: fetch it, set it on the adapter, then pass its item ids,
                // in item order, to the shared callback without preloading the stories.
                if (collection == null) {
                    collectionCache.getCollectionAsync(collectionTag, new CollectionCacheManager.CollectionLoadedCallback() {
                        @Override
                        public void onCollectionLoaded(CollectionModel collection) {
                            gridAdapter.setCollection(collection);

                            List<String> storyIds = new ArrayList<>();

                            for (CollectibleModel item : collection.items) {
                                storyIds.add(item.id);
                            }
                            storiesLoadedCallback.onStoriesLoaded(storyIds);
                        }

                        @Override
                        public void onError() {
                            storiesLoadedCallback.onError();
                        }

                        @Override
                        public void onNetworkError() {
                            storiesLoadedCallback.onNetworkError();
                        }
                    });
                } else {
                    // Set the collection model on the adapter
                    gridAdapter.setCollection(collection);

                    // Filled by the loop below before chain.run() is called, so the root action
                    // sees every id in collection order.
                    final List<String> storyIds = new ArrayList<>();
                    // The root action forwards errors to the shared callback, and its run hands
                    // over storyIds.
                    ChainedCallback chain = new ChainedCallback(new ChainedCallback.RootAction() {
                        @Override
                        public void error() {
                            storiesLoadedCallback.onError();
                        }

                        @Override
                        public void networkError() {
                            storiesLoadedCallback.onNetworkError();
                        }

                        @Override
                        public void run(ChainedCallback.Chain chain) {
                            storiesLoadedCallback.onStoriesLoaded(storyIds);
                        }
                    });
                    // Each item id goes into storyIds, but only uncached stories get an action;
                    // e.g. 5 items with 2 cached add 3 actions while storyIds holds all 5.
                    for (final CollectibleModel item : collection.items) {
                        storyIds.add(item.id);
                        // If this story isn't already preloaded, preload it
                        if (storyCache.getStory(item.id) == null) {
                            // The action advances the chain with next() when its story loads, or
                            // ends it through error() or networkError().
                            chain.addAction(new ChainedCallback.Action() {
                                @Override
                                public void run(final ChainedCallback.Chain chain) {
                                    storyCache.getStoryAsync(item.id, new StoryCacheManager.StoriesLoadedCallback() {
                                        @Override
                                        public void onStoriesLoaded(List<String> storyIds) {
                                            chain.next();
                                        }

                                        @Override
                                        public void onError() {
                                            chain.error();
                                        }

                                        @Override
                                        public void onNetworkError() {
                                            chain.networkError();
                                        }
                                    });
                                }
                            });
                        }
                    }
                    chain.run();
                }
                break;
            }

            case FAVORITE:
                // Favorites come from the current profile rather than the story cache, so they
                // load one story at a time with their own callbacks.
                loadFavoriteStories();
                break;
            case RECENT:
                storyCache.loadRecentlyReadStories(storiesLoadedCallback);
                break;
            case POPULAR:
                storyCache.loadPopularStories(storiesLoadedCallback);
                break;
            case RECOMMENDED:
                storyCache.loadRecommendedStories(storiesLoadedCallback);
                break;
            case NEW:
                storyCache.loadRecentlyAddedStories(storiesLoadedCallback);
                break;
            case GENRE:
                // The collection tag doubles as the genre key for this shelf.
                storyCache.loadStoriesInGenre(collectionTag, storiesLoadedCallback);
                break;
        }

        // Reads the collection cache again; if it returns null here, as when the collection is
        // still being fetched, no background is set.
        if (mCurrentCollectionShelfType == StoryModelHome.ShelfType.COLLECTION ||
                mCurrentCollectionShelfType == StoryModelHome.ShelfType.EVENT) {
            // Set background if applicable
            CollectionModel collection = collectionCache.getCollection(collectionTag);
            if (collection != null) {
                int orientation = getResources().getConfiguration().orientation;
                // Portrait uses the portrait image; every other orientation value, including
                // landscape, uses the landscape image.
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // TextUtils.isEmpty covers null and empty, so a missing URL leaves the
                        // view unchanged and no padding is applied.
                        if (!TextUtils.isEmpty(collection.backgroundPortrait)) {
                            BitmapCache.loadBitmapIntoImageViewFadeIn(CollectionFragment.this, collection.backgroundPortrait, backgroundPortrait);
                            if (collection.offsetBackground) {
                                // With offsetBackground the grid gets pixel padding, 300 top and
                                // 200 bottom in portrait, 200 and 200 in landscape, keeping
                                // stories off the edges of the background.
                                gridRecyclerView.setPadding(0, 300, 0, 200);
                            }
                            backgroundPortrait.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (!TextUtils.isEmpty(collection.backgroundLandscape)) {
                            BitmapCache.loadBitmapIntoImageViewFadeIn(CollectionFragment.this, collection.backgroundLandscape, backgroundLandscape);
                            if (collection.offsetBackground) {
                                gridRecyclerView.setPadding(0, 200, 0, 200);
                            }
                            backgroundLandscape.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        // Send analytics
        DialogApplication.logAnalytics(AnalyticsTag.COLLECTION_SCREEN_DISPLAYED);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops both activity references so the fragment no longer points at the detached
        // activity.
        mStartStoryListener = null;
        mFragmentListener = null;
    }

    /**
     * Uses position directly as an index into storyDBModels, wraps that story with the collection
     * title, logs the tap with source SEE_ALL, the shelf type, the story id, the position as text
     * and the title, then asks the activity to open the story by id.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Get the static model data
        final StoryModelHome storyModelHome = new StoryModelHome(mCurrentCollectionTitle, storyDBModels.get(position));
        DialogApplication.logAnalytics(AnalyticsTag.START_STORY_TAPPED,
                new AnalyticsAttribute("SOURCE", "SEE_ALL"),
                new AnalyticsAttribute("TYPE", mCurrentCollectionShelfType.toString()),
                new AnalyticsAttribute("story_id", storyModelHome.id),
                new AnalyticsAttribute("pos", position + ""),
                new AnalyticsAttribute("name", storyModelHome.title));
        mStartStoryListener.onStoryClick(storyModelHome.getId());
    }

    /**
     * Clears the list, then loads each favorite separately; each success appends one story, so
     * grid order follows completion order, not set order.
     */
    private void loadFavoriteStories() {
        final StoryCacheManager storyCache = getStoryCacheManager();
        storyDBModels.clear();
        final Set<String> favorites = getCurrentProfileManager().getCurrentFavorites().getFavoriteStories();
        // An empty favorites set only refreshes the now-empty grid; the count label is left as
        // "Loading".
        if (favorites.size() == 0) {
            gridAdapter.notifyDataSetChanged();
        } else {
            // Load all favorite stories asynchronously
            for (final String storyId : favorites) {
                storyCache.getStoryAsync(storyId, new StoryCacheManager.StoriesLoadedCallback() {
                    @Override
                    public void onStoriesLoaded(List<String> storyIds) {
                        // Updates run only when verifyActivity() returns true, since the callback
                        // may arrive after the fragment has left its activity.
                        if (verifyActivity()) {
                            storyDBModels.add(storyCache.getStory(storyId));
                            gridAdapter.notifyDataSetChanged();

                            // The count uses favorites.size(), not the number loaded so far; e.g.
                            // with 5 favorites the label says 5 as soon as the first story
                            // arrives.
                            storiesCountTextView.setText(
                                    String.format(
                                            getString(R.string.search_query_count),
                                            mCurrentCollectionTitle,
                                            favorites.size()
                                    )
                            );

                            storiesCountTextViewWrapper.setContentDescription(
                                    String.format("%1$d stories in: %2$s",
                                            favorites.size(),
                                            mCurrentCollectionTitle
                                    ));
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed favorite is only logged and left out of the grid, while the
                        // label still reports the full favorites count.
                        Log.e(TAG, "Error loading FAVORITE stories");
                    }

                    @Override
                    public void onNetworkError() {
                        Log.e(TAG, "Network error loading FAVORITE stories");
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host activity; the close button calls dismissCollectionFragment.
     */
    public interface CollectionFragmentListener {
        void dismissCollectionFragment();
    }
}
