/*
 * Builds the home screen: a vertical list of story shelves fed from one sorted multimap keyed by
 * shelf priority, plus a rotating hero carousel and one-time pop-up dialogs. onViewCreated clears
 * the map and starts asynchronous loads for the genre, recently viewed, recommended, recently
 * added and event shelves, and onResume reloads favorites. Every successful load callback funnels
 * into carouselFinished, which turns story or collection ids into StoryModelHome entries under the
 * shelf's key and refreshes the adapter. A synchronized counter tracks outstanding loads and stops
 * the profile-selected analytics timer when it returns to zero, while the carousel timer task is
 * scheduled on resume and cancelled on pause.
 */
package com.amazon.edu.dialog.main.navigation.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.notifications.InAppMessage;
import com.amazon.edu.dialog.application.notifications.InAppNotification;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.ServerSettingsManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.listeners.OnProfileReadLoadedEvent;
import com.amazon.edu.dialog.listeners.OnRecentlyViewedEvent;
import com.amazon.edu.dialog.main.adapters.StoryShelfAdapter;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.network.v2.genres.AMZNGenreResponse;
import com.amazon.edu.dialog.network.v2.inappmessages.AMZNInAppMessage;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.google.common.collect.Ordering;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The instance is retained across configuration changes, so the map, the timer and the loading
 * counter outlive a recreated activity, while the views and the host callback are rebuilt.
 */
public class HomeFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";

    /* Priority keys of the fixed shelves; shelves are ordered by these keys. */
    private static final int RECENTLY_ADDED = -13;
    /**
     * Keys ascend as RECOMMENDED -15, FAVORITES -14, RECENTLY_ADDED -13, RECENTLY_VIEWED -11.
     * Genres use 0 upward and events use -16 downward, so in map order the event shelves come
     * first and the genre shelves last.
     */
    private static final int FAVORITES = -14;
    private static final int RECOMMENDED = -15;
    private static final int RECENTLY_VIEWED = -11;

    /**
     * Period between carousel advances; the first advance runs on resume with no delay.
     */
    private static final int HERO_CAROUSEL_TRANSITION_TIME_MILLISECONDS = 8000;

    /**
     * Host activity, checked in onAttach and cleared in onDetach, and passed to the adapter to
     * handle story taps.
     */
    private onStoryClickCallback mStartStoryListener;

    /**
     * Created once in onCreate and cancelled only in onDestroy; a cancelled Timer accepts no new
     * tasks, so it must not be scheduled after onDestroy.
     */
    private Timer mHeroCarouselTimer;
    /**
     * A cancelled TimerTask can't be scheduled again, so a fresh task is taken from the adapter on
     * every resume.
     */
    private TimerTask mHeroCarouselTask;

    /**
     * Maps shelf priority to stories; keys iterate in ascending order, and each key's set uses the
     * id comparator built in onCreate.
     */
    private SortedSetMultimap<Integer, StoryModelHome> storyModelMap;
    private StoryShelfAdapter adapter;

    /**
     * Number of shelf loads still outstanding; it is changed only through alterLoadingCounter.
     */
    private int mCarouselsLoading = 0;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Fails with a clear message when the host doesn't implement the callback, instead of a
        // ClassCastException from the cast below.
        if (!(context instanceof onStoryClickCallback)) {
            throw new IllegalStateException(context.getClass().getName() + " must be an instance of StartStoryListener");
        }
        mStartStoryListener = (onStoryClickCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the loaded map and the timer, across configuration
        // changes, so onCreate and onDestroy run once per fragment rather than once per activity.
        setRetainInstance(true);

        // Stories within a shelf compare equal only when their ids match ignoring case. Any other
        // pair compares as 1, so a new story sorts after each story it is checked against, and
        // every shelf keeps insertion order.
        storyModelMap = TreeMultimap.create(Ordering.natural(), new Ordering<StoryModelHome>() {
            @Override
            public int compare(StoryModelHome lhs, StoryModelHome rhs) {
                return lhs.getId().equalsIgnoreCase(rhs.getId()) ? 0 : 1;
            }
        });

        mHeroCarouselTimer = new Timer("HeroCarouselTimer");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View containerView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        // Set up the recycler view.
        RecyclerView recyclerView = (RecyclerView) containerView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given storyModelMap and the profile's current events; every later change
        // to the map here is followed by notifyDataSetChanged.
        adapter = new StoryShelfAdapter(
                storyModelMap,
                mStartStoryListener,
                true,
                getActivity(),
                getCurrentProfileManager().getCurrentEvents());
        recyclerView.setAdapter(adapter);

        // Cleared after the adapter is attached because a retained instance still holds shelves
        // from the previous view; favorites are loaded in onResume, not here.
        storyModelMap.clear();
        loadGenresList();
        loadRecentlyViewed();
        loadRecommendedStories();
        loadEventStories();
        // A pending notification is shown each time the view is created; a null result returns
        // early, which also skips the in-app message below.
        if (getInAppNotificationCache().notificationExists()) {
            InAppNotification notification = getInAppNotificationCache().getNextNotification();
            if (notification == null) {
                Log.e(TAG, "Null notification");
                return;
            }
            // Any earlier dialog with the same tag is removed in the same transaction, and the
            // transaction goes on the back stack so Back dismisses the new dialog; show() commits
            // it.
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            NotificationDialogFragment notificationDialogFragment = NotificationDialogFragment.newInstance(notification);
            notificationDialogFragment.show(ft, "dialog");
            DialogApplication.logAnalytics(AnalyticsTag.IN_APP_NOTIFICATION_DISPLAYED);
        }
        CurrentProfileManager manager = getCurrentProfileManager();
        if (manager.getInAppMessages().size() > 0){
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("InAppMessage");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // The message is taken off the profile manager's list so it is shown once. Its first
            // button supplies the close text and image, so buttons must hold at least one entry or
            // get(0) throws.
            AMZNInAppMessage message = manager.getInAppMessages().remove(0);
            InAppMessage inAppMessage = new InAppMessage.Builder().withContent(message.content).withImage(message.backgroundImage)
                    .withCloseButtonText(message.buttons.get(0).text).withCloseButtonImage(message.buttons.get(0).image).build();
            InAppMessageDialogFragment inAppMessageDialogFragment = InAppMessageDialogFragment.newInstance(inAppMessage);
            inAppMessageDialogFragment.show(ft,"InAppMessage");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadFavoriteStories(); // Load the favorites last in case the favorite changed

        mHeroCarouselTask = adapter.getCarouselTimerTask(getActivity());
        mHeroCarouselTimer.scheduleAtFixedRate(mHeroCarouselTask,
                0, HERO_CAROUSEL_TRANSITION_TIME_MILLISECONDS);
    }

    @Override
    public void onPause() {
        // The task is cancelled and dropped so that onResume can schedule a fresh one; purge
        // clears cancelled tasks from the timer's queue.
        if (mHeroCarouselTask != null) {
            mHeroCarouselTask.cancel();
            mHeroCarouselTask = null;
        }
        mHeroCarouselTimer.purge();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread; because the instance is retained, this runs only when the
        // fragment itself is destroyed, not on a configuration change.
        mHeroCarouselTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the retained fragment holds no reference to the detached activity.
        mStartStoryListener = null;
    }

    @Override
    public void onEvent(OnRecentlyViewedEvent event) {
        Log.d("ianTag", "HomeFragment RecentlyViewedEvent");
        // Move the viewed story to the front of the recently viewed shelf.
        Iterator<StoryModelHome> iterator = storyModelMap.get(RECENTLY_VIEWED).iterator();
        while (iterator.hasNext()) {
            StoryModelHome model = iterator.next();
            if (model.getId().equalsIgnoreCase(event.storyModelHome.getId())) {
                iterator.remove();
                break;
            }
        }

        // The remaining stories are copied into a TreeSet using StoryModelHome's natural ordering,
        // the shelf is emptied, and the viewed story is put first. Because the shelf comparator
        // places each later insert after the earlier ones, that story leads and the rest follow in
        // natural order. For example, with A and B on the shelf, viewing B gives B, then A.
        SortedSet<StoryModelHome> sortedSet = new TreeSet<>();
        sortedSet.addAll(storyModelMap.get(RECENTLY_VIEWED));
        storyModelMap.removeAll(RECENTLY_VIEWED);
        // Each entry carries its shelf's title, so the incoming model is retitled for this shelf.
        event.storyModelHome.setTitle(getString(R.string.main_recently_viewed));
        storyModelMap.put(RECENTLY_VIEWED, event.storyModelHome);
        for (StoryModelHome model : sortedSet) {
            storyModelMap.put(RECENTLY_VIEWED, model);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(OnProfileReadLoadedEvent profileReadLoadedEvent) {
        Log.d("ianTag", "HomeFragment ProfileReadLoadedEvent");
        // The base handling runs first, then the shelves are redrawn.
        super.onEvent(profileReadLoadedEvent);
        adapter.notifyDataSetChanged();
    }

    /**
     * Load the list of genres from the server and then load all of the genre stories.
     */
    private void loadGenresList() {
        alterLoadingCounter(true);
        final StoryCacheManager storyCache = getStoryCacheManager();
        getGenres(new ServerSettingsManager.GenresLoadedCallback() {
            @Override
            public void onGenresLoaded(List<AMZNGenreResponse.Genre> genres) {
                // count is the genre's index in the server list and serves as its priority: the
                // first genre gets 0 and the second gets 1, so the genres follow the negative
                // fixed and event keys in list order.
                int count = 0;
                for (final AMZNGenreResponse.Genre genre : genres) {
                    final String genreName = genre.name;
                    final int alphabeticalOrder = count;
                    storyCache.loadStoriesInGenre(genre.id, new StoryCacheManager.StoriesLoadedCallback() {
                        @Override
                        public void onStoriesLoaded(List<String> storyIds) {
                            // Results are dropped once the fragment is detached.
                            if (!isDetached()) {
                                carouselFinished(storyIds, alphabeticalOrder, genreName, StoryModelHome.ShelfType.GENRE, genre.id, null);
                            }
                        }

                        @Override
                        public void onError() {
                            Log.e(TAG, "Error loading stories in genre: " + genre);
                        }

                        @Override
                        public void onNetworkError() {
                            showErrorToast(R.string.story_download_error);
                            Log.e(TAG, "Network error downloading genre: " + genre);
                        }
                    });
                    ++count;
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading genre list from server");
            }

            @Override
            public void onNetworkError() {
                showErrorToast(R.string.story_download_error);
                Log.e(TAG, "Network error loading genre list from server");
            }
        });
    }

    private void loadRecentlyViewed() {
        alterLoadingCounter(true);
        final StoryCacheManager storyCache = getStoryCacheManager();
        storyCache.loadRecentlyReadStories(new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> storyIds) {
                // Results are ignored once the fragment is no longer added, since getString needs
                // the fragment to be attached to its activity.
                if (isAdded()) {
                    carouselFinished(storyIds, RECENTLY_VIEWED, getString(R.string.main_recently_viewed), StoryModelHome.ShelfType.RECENT, null, null);
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading stories in RECENTLY READ");
            }

            @Override
            public void onNetworkError() {
                Log.e(TAG, "Network error loading stories in RECENTLY READ");
            }
        });
    }

    private void loadEventStories() {
        final CollectionCacheManager collectionCache = getCollectionCacheManager();
        final StoryCacheManager storyCache = getStoryCacheManager();
        final CurrentProfileManager cpm = getCurrentProfileManager();
        // Events are numbered from 1, and event n gets priority RECOMMENDED - n. With two events
        // the first gets -16 and the second -17, so later events appear earlier and every event
        // precedes Recommended.
        int i = 1;
        for (final AMZNEvent event : cpm.getCurrentEvents()) {
            // One count is added per event, before its asynchronous request.
            alterLoadingCounter(true);
            final int eventCount = i;
            ++i;
            collectionCache.getCollectionAsync(event.collectionId, new CollectionCacheManager.CollectionLoadedCallback() {
                @Override
                public void onCollectionLoaded(CollectionModel collection) {
                    if (isAdded()) {
                        // The collection's item ids become the shelf's ids; its stories are cached
                        // before carouselFinished, which looks each id up synchronously in the
                        // story or collection cache.
                        List<String> storyIds = new ArrayList<>();
                        for (CollectibleModel cm : collection.items) {
                            storyIds.add(cm.id);
                        }
                        storyCache.cacheCollectionStories(collection);
                        // The event id and the collection type let carouselFinished choose the
                        // kind of model to build.
                        carouselFinished(storyIds, RECOMMENDED - eventCount, event.title, StoryModelHome.ShelfType.EVENT, event.eventId, collection.collectionType);
                    }
                }
                @Override
                public void onError() {
                }

                @Override
                public void onNetworkError() {
                }
            });
        }
    }

    private void loadRecommendedStories() {
        final StoryCacheManager storyCache = getStoryCacheManager();
        alterLoadingCounter(true);
        storyCache.loadRecommendedStories(new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> storyIds) {
                if (isAdded()) {
                    carouselFinished(storyIds, RECOMMENDED, getString(R.string.main_for_you), StoryModelHome.ShelfType.RECOMMENDED, null,
                            null);
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading RECOMMENDED stories");
            }

            @Override
            public void onNetworkError() {
                showErrorToast(R.string.story_download_error);
                Log.e(TAG, "Network error loading RECOMMENDED stories");
            }
        });

        // Recently added is a separate load with its own count.
        alterLoadingCounter(true);
        storyCache.loadRecentlyAddedStories(new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> storyIds) {
                if (isAdded()) {
                    carouselFinished(storyIds, RECENTLY_ADDED, getString(R.string.main_recent_additions),
                            StoryModelHome.ShelfType.NEW, null, null);
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading RECENT stories");
            }

            @Override
            public void onNetworkError() {
                showErrorToast(R.string.story_download_error);
                Log.e(TAG, "Network error loading RECENT stories");
            }
        });
    }

    private void loadFavoriteStories() {
        alterLoadingCounter(true);
        final StoryCacheManager storyCache = getStoryCacheManager();
        // Favorites reload on every resume, so the old shelf is emptied first and rebuilt from the
        // current set.
        storyModelMap.removeAll(FAVORITES);

        Set<String> favorites = getCurrentProfileManager().getCurrentFavorites().getFavoriteStories();

        // With no favorites, an empty list still goes through carouselFinished, so the counter is
        // decremented and the emptied shelf is redrawn.
        if (favorites.size() == 0) {
            carouselFinished(Collections.<String>emptyList(), FAVORITES, getString(R.string.grid_title_favorites),
                    StoryModelHome.ShelfType.FAVORITE, null, null);
        } else {
            // One asynchronous lookup per favorite; each result adds its stories to the FAVORITES
            // shelf in the order the results arrive.
            for (String favorite : favorites) {
                storyCache.getStoryAsync(favorite, new StoryCacheManager.StoriesLoadedCallback() {
                    @Override
                    public void onStoriesLoaded(List<String> storyIds) {
                        if (isAdded()) {
                            carouselFinished(storyIds, FAVORITES, getString(R.string.grid_title_favorites),
                                    StoryModelHome.ShelfType.FAVORITE, null, null);
                        }
                    }

                    @Override
                    public void onError() {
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
     * Common end point of every shelf load: it turns ids into StoryModelHome entries under the
     * given priority, then refreshes the adapter and decrements the loading counter. The refresh
     * and the decrement run even when verifyActivity fails and nothing is added.
     */
    private void carouselFinished(List<String> storyIds, int priority, String title, StoryModelHome.ShelfType shelfType,
                                  @Nullable String eventId, @Nullable String collectionType) {
        if (verifyActivity()) {
            StoryCacheManager storyCache = getStoryCacheManager();
            CollectionCacheManager collectionCache = getCollectionCacheManager();

            for (String storyId : storyIds) {
                // No event id means a fixed or genre shelf of stories. An event whose collection
                // type is exactly "Collection" holds collection ids, looked up in the collection
                // cache; any other event holds story ids.
                if (eventId == null) {
                    storyModelMap.put(priority,
                            new StoryModelHome(title, storyCache.getStory(storyId), shelfType));
                } else if ("Collection".equals(collectionType)) {
                    storyModelMap.put(priority,
                            new StoryModelHome(title, collectionCache.getCollection(storyId), shelfType, eventId));
                } else {
                    storyModelMap.put(priority,
                            new StoryModelHome(title, storyCache.getStory(storyId), shelfType, eventId));
                }
            }
        }

        adapter.notifyDataSetChanged();
        alterLoadingCounter(false);
    }

    /**
     * Synchronized on the fragment so that updates from different callbacks don't interleave. When
     * a decrement brings the count to zero, the profile-selected analytics timer is stopped; for
     * example, three loads started and then three finished take the count from 3 to 0.
     */
    private synchronized void alterLoadingCounter(boolean increment) {
        if (increment) {
            ++mCarouselsLoading;
        } else {
            --mCarouselsLoading;
            if (mCarouselsLoading == 0) {
                DialogApplication.stopAndReportAnalyticsTimer(AnalyticsTag.PROFILE_SELECTED);
            }
        }
    }
}
