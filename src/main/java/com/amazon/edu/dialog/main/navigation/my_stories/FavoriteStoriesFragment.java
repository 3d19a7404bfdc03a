/*
 * Shows the user's favorite stories in a grid and keeps that grid in step with favorite changes.
 * When the view is created, it fills a list by looking up each ID from the current favorites set
 * in the story cache. The list is created once in onCreate and shared by reference with the
 * adapter, so every change is followed by notifyDataSetChanged and then onStoriesLoaded, which
 * uses toggleViews to show either the empty message or the grid. The host activity must implement
 * onStoryClickCallback, and a tapped cell forwards the story's ID to it.
 */
package com.amazon.edu.dialog.main.navigation.my_stories;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.listeners.OnFavoriteEvent;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.listeners.OnProfileReadLoadedEvent;
import com.amazon.edu.dialog.main.adapters.StoriesGridAdapter;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.widgets.MyStoriesItemDecoration;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.Set;

public class FavoriteStoriesFragment extends BaseFragment implements OnItemClickCallback {


    private StoriesGridAdapter adapter;
    private RecyclerView recyclerView;
    private onStoryClickCallback mStartStoryListener;

    private TextView noStoriesFoundTextView;
    private ProgressBar progressBar;

    /**
     * The adapter reads this same instance, so adding or removing entries here changes what the
     * grid shows once it is notified.
     */
    private ArrayList<StoryModel> storyDBModels;

    public static FavoriteStoriesFragment
            newInstance() {
        return new FavoriteStoriesFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Checking at attach time lets onItemClick call the listener without testing its type
        // again.
        if (!(context instanceof onStoryClickCallback)) {
            throw new IllegalStateException(context.getClass().getName()
                    + " must be an instance of StartStoryListener");
        }
        mStartStoryListener = (onStoryClickCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the list is made here and not in onViewCreated, it outlives a recreated view.
        storyDBModels = new ArrayList<StoryModel>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_favorites, container, false);
    }

    @Override
    public void onViewCreated(View containerView,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        recyclerView = (RecyclerView) containerView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources()
                .getInteger(R.integer.stories_grid_count));
        recyclerView.setLayoutManager(
                layoutManager);
        MyStoriesItemDecoration itemDecoration = new MyStoriesItemDecoration((int) getResources()
                .getDimension(R.dimen
                        .common_16dp));
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter gets the shared list, not a copy, and this fragment acts as its click
        // callback.
        adapter = new StoriesGridAdapter(getString(R.string.grid_title_favorites), storyDBModels, this);
        recyclerView.setAdapter(adapter);

        noStoriesFoundTextView = (TextView) containerView.findViewById(R.id.no_stories_text_view);
        progressBar = (ProgressBar) containerView.findViewById(R.id.progress);

        // The cache is read only while the list is empty, so a recreated view reuses stories that
        // were already collected. The grid order follows the iteration order of the favorites set.
        if(storyDBModels.size() == 0) {
            // Show progress while the favorites are loaded from the cache
            toggleViews(0);
            StoryCacheManager storyCache = getStoryCacheManager();
            Set<String> favoriteStories =  getCurrentFavorites().getFavoriteStories();
            for(String storyId : favoriteStories){
                storyDBModels.add(storyCache.getStory(storyId));
            }
            adapter.notifyDataSetChanged();

            // Loading is synchronous, so the progress state set above is replaced at once by the
            // empty or content state.
            onStoriesLoaded();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the activity once detached.
        mStartStoryListener = null;
    }

    private void onStoriesLoaded() {
        // With zero stories the grid is hidden and the empty message is shown in its place.
        if (storyDBModels.size() == 0) {
            noStoriesFoundTextView.setText(R.string.no_favourites_found);
            toggleViews(1);
        } else {
            toggleViews(2);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes storyDBModels directly, so it only matches the tapped cell while
        // the adapter shows that list in the same order.
        StoryModelHome storyModelHome = new StoryModelHome(
                getString(R.string.grid_title_favorites), storyDBModels.get
                (position));
        mStartStoryListener.onStoryClick(storyModelHome.getId());
    }


    @Override
    public void onEvent(
            OnProfileReadLoadedEvent
                    profileReadLoadedEvent) {
        super.onEvent(profileReadLoadedEvent);
        // The update is posted to the UI thread because adapter notifications and visibility
        // changes have to run there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                onStoriesLoaded();
            }
        });
    }

    @Override
    public void onEvent(OnFavoriteEvent event){
        // Matching ignores case, and the whole list is scanned even after a match.
        boolean storyExists = false;
        for(StoryModel story : storyDBModels){
            if(story.id.equalsIgnoreCase(event.storyId)){
                storyExists = true;
            }
        }
        // A story is added only when it is missing and removed only when it is present, so a
        // repeated event leaves the list unchanged and skips the refresh.
        if (event.isFavorite) {
            if(!storyExists) {
                storyDBModels.add(getStoryCacheManager().getStory(event.storyId));
                adapter.notifyDataSetChanged();
                onStoriesLoaded();
            }
        } else {
            if(storyExists) {
                // The object passed to remove comes from the cache, so the entry is removed only
                // if the list holds an element equal to it.
                storyDBModels.remove(getStoryCacheManager().getStory(event.storyId));
                adapter.notifyDataSetChanged();
                onStoriesLoaded();
            }
        }
    }

    /**
     *  Sets view visibility to show progress, no stories text and recycler view content
     *  Sending 0 -> progress, 1 -> no stories, 2 -> content
     * @param state the state to set
     */
    private void toggleViews(int state) {
        // Any state other than 0, 1 or 2 leaves all three views as they are.
        switch (state) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                noStoriesFoundTextView.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noStoriesFoundTextView.setVisibility(View.VISIBLE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                noStoriesFoundTextView.setVisibility(View.GONE);
                break;
        }
    }
}
