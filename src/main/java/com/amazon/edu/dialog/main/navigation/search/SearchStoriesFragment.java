/*
 * Runs a story search screen: a search box whose dropdown shows recent queries for short input and
 * cache-provided suggestions for longer input, tappable topic helpers, a three-column result grid
 * and a shelf of recommended stories. Each search path (helper tap, keyboard search action,
 * dropdown pick, restored state) goes through performSearch, which records the query, asks
 * StoryCacheManager for matching ids, refills the grid's shared list and then calls toggleViews to
 * pick which panel shows. The typed query and whether results were showing are saved in the
 * instance state and replayed in onViewCreated. The host activity must implement
 * onStoryClickCallback, which receives the id of the tapped story.
 */
package com.amazon.edu.dialog.main.navigation.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.databases.cache.RecentSearchesCache;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.main.adapters.StoriesGridAdapter;
import com.amazon.edu.dialog.main.adapters.StoryShelfAdapter;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.BezierPathView;
import com.amazon.edu.dialog.widgets.TextView;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchStoriesFragment extends BaseFragment implements OnItemClickCallback {

    /**
     * Optional host callback; onAttach keeps it only when the activity implements it, so the close
     * button does nothing otherwise.
     */
    public interface SearchStoriesFragmentListener{
        public void dismissSearchStoriesFragment();
    }

    private static final String TAG = "SearchStoriesFragment";
    /**
     * Key in storyModelMap under which every recommended story is grouped for the shelf.
     */
    private static final int RECOMMENDED = -15;

    private View searchedView;
    private View notSearchedView;
    private TextView noStoriesFoundTextView;
    private View storiesCountTextViewWrapper;
    private TextView clearSearch;
    private TextView storiesCountTextView;

    private SearchHelperAdapter searchHelperAdapter;

    /**
     * The helper adapter's click position indexes this array directly, so its order must match the
     * list passed to SearchHelperAdapter.
     */
    private static final String[] SEARCH_HELPERS = {"Aliens", "Animals", "Birds", "Monsters", "Robots", "Dogs", "Cats", "Family", "Math"};

    private onStoryClickCallback mStartStoryListener;
    private AutoCompleteTextView mSearchEditText;
    private ArrayAdapter<String> searchAutoCompleteAdapter;
    /**
     * Rebuilt on every text change from the recent-searches cache, in the reverse of the cache's
     * list order.
     */
    private final List<String> recentSearches = new ArrayList<>();
    private List<String> searchSuggestions = new ArrayList<>();

    private SearchStoriesFragmentListener mFragmentListener;

    private static final String ACTIVE_QUERY_TAG = "ACTIVE_QUERY";
    private static final String SEARCH_DISPLAYED_TAG = "SEARCH_DISPLAYED";

    private RecyclerView gridRecyclerView;
    private RecyclerView shelfRecyclerView;
    public StoriesGridAdapter gridAdapter;
    private StoryShelfAdapter shelfAdapter;

    /**
     * Shared by reference with gridAdapter, so it is only cleared and refilled in place; replacing
     * the list object would leave the grid showing the old one.
     */
    private final List<StoryModel> storyDBModels = new ArrayList<>();

    /**
     * Section key to stories, read by the shelf adapter; keys sort in natural integer order.
     */
    private SortedSetMultimap<Integer, StoryModelHome> storyModelMap;

    public static SearchStoriesFragment newInstance() {
        return new SearchStoriesFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Fails fast with IllegalStateException when the host cannot receive story clicks, since
        // onItemClick calls this listener without a null check.
        if (context instanceof onStoryClickCallback) {
            mStartStoryListener = (onStoryClickCallback) context;
        }
        else {
            throw new IllegalStateException(context.getClass().getName()
                    + " must be an instance of StartStoryListener");
        }

        if (context instanceof SearchStoriesFragmentListener) {
            mFragmentListener = (SearchStoriesFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value comparator returns 0 only for ids equal ignoring case and 1 otherwise, so a
        // new story always sorts after the one it is compared with and stories keep insertion
        // order within a key; an id match counts as already present.
        storyModelMap = TreeMultimap.create(Ordering.<Integer>natural(), new Ordering<StoryModelHome>() {
            @Override
            public int compare(StoryModelHome left, StoryModelHome right) {
                if (left.getId().equalsIgnoreCase(right.getId())) {
                    return 0;
                }
                return 1;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View containerView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        searchedView = containerView.findViewById(R.id.searched_view);
        notSearchedView = containerView.findViewById(R.id.unsearched_view);

        BezierPathView maskPath = (BezierPathView) containerView.findViewById(R.id.bezierMask);
        BezierPathView shadowPath = (BezierPathView) containerView.findViewById(R.id.bezierShadow);

        // Mask and shadow get identical curve arguments so the two drawn curves line up.
        maskPath.updateCurve(-UiUtils.dipToPx(getResources(), 20), -UiUtils.dipToPx(getResources(), 10), UiUtils.dipToPx(getResources(), 10), 0.25f, -UiUtils.dipToPx(getResources(), 60), 0.4f);
        shadowPath.updateCurve(-UiUtils.dipToPx(getResources(), 20), -UiUtils.dipToPx(getResources(), 10), UiUtils.dipToPx(getResources(), 10), 0.25f, -UiUtils.dipToPx(getResources(), 60), 0.4f);

        // Results panel is shown only when the saved state says it was visible; a fresh start
        // shows the unsearched panel.
        boolean searching = false;
        if (savedInstanceState != null && savedInstanceState.getBoolean(SEARCH_DISPLAYED_TAG, false)) {
            searching = true;
        }
        searchedView.setVisibility(searching ? View.VISIBLE : View.GONE);
        notSearchedView.setVisibility(searching ? View.GONE : View.VISIBLE);

        ImageView closeButton = (ImageView) containerView.findViewById(R.id.search_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFragmentListener != null) {
                    mFragmentListener.dismissSearchStoriesFragment();
                }
            }
        });

        // A failure while building the helpers is logged and the rest of the screen still gets set
        // up without them.
        try {
            RecyclerView searchHelpersRecyclerView = (RecyclerView) containerView.findViewById(R.id.search_helpers);

            searchHelperAdapter = new SearchHelperAdapter(Arrays.asList(SEARCH_HELPERS),
                    new OnItemClickCallback() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Setting the text also fires the TextWatcher, refreshing the
                            // dropdown, before the search runs.
                            mSearchEditText.setText(SEARCH_HELPERS[position]);
                            mSearchEditText.clearFocus();
                            performSearch(SEARCH_HELPERS[position], true);
                        }
                    });
            searchHelpersRecyclerView.setAdapter(searchHelperAdapter);
            FlowLayoutManager layoutManager = new FlowLayoutManager();
            searchHelpersRecyclerView.setLayoutManager(layoutManager);
            searchHelperAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            Log.e(TAG, "Error setting up the search helpers", e);
        }

        searchAutoCompleteAdapter = new NonFilteringAutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        mSearchEditText = (AutoCompleteTextView) containerView.findViewById(R.id.search_input);
        mSearchEditText.setAdapter(searchAutoCompleteAdapter);
        mSearchEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView textView, int actionId, KeyEvent keyEvent) {
                boolean keyConsumed = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves their default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // user pressed search
                    performSearch(textView.getText().toString().trim(), true);
                    mSearchEditText.clearFocus();
                    keyConsumed = true;
                }
                return keyConsumed;
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Fires on every keystroke and on programmatic setText, so the dropdown contents
                // always follow the current text length.
                updateAndShowRecentSearches();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // AutoCompleteTextView has already replaced the text with the chosen row before
                // calling this listener, so reading the box yields the picked entry.
                performSearch(mSearchEditText.getText().toString().trim(), true);
            }
        });
        mSearchEditText.requestFocus();

        noStoriesFoundTextView = (TextView) containerView.findViewById(R.id.no_stories_found);
        storiesCountTextView = (TextView) containerView.findViewById(R.id.search_query_count_text);
        storiesCountTextViewWrapper = containerView.findViewById(R.id.search_query_count_text_wrapper);

        gridRecyclerView = (RecyclerView) containerView.findViewById(R.id.recycler_view);
        gridRecyclerView.setHasFixedSize(true);
        gridRecyclerView.setFocusable(false);
        gridRecyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridRecyclerView.setLayoutManager(gridLayoutManager);

        // This fragment is the grid's click callback, so taps on result cells arrive in
        // onItemClick with the index into storyDBModels.
        gridAdapter = new StoriesGridAdapter(getString(R.string.grid_title_search), storyDBModels, this);
        gridRecyclerView.setAdapter(gridAdapter);
        // Kept after the grid adapter and count views are bound because the search callback uses
        // them; the search is re-run only when results were showing, and without hiding the
        // keyboard.
        if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVE_QUERY_TAG)) {
            String query = savedInstanceState.getString(ACTIVE_QUERY_TAG);
            mSearchEditText.setText(query);
            if (searching) {
                performSearch(query, false);
            }
        }

        shelfRecyclerView = (RecyclerView) containerView.findViewById(R.id.shelf_recycler_view);

        LinearLayoutManager shelfLayoutManager = new LinearLayoutManager(getActivity());
        shelfRecyclerView.setLayoutManager(shelfLayoutManager);
        // Reads storyModelMap directly, so loadRecommendedStories only needs to insert into the
        // map and notify.
        shelfAdapter = new StoryShelfAdapter(storyModelMap, mStartStoryListener,false);
        shelfRecyclerView.setAdapter(shelfAdapter);

        View backButton = containerView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 0 returns to the unsearched panel and also hides any no-stories message.
                toggleViews(0);
            }
        });

        clearSearch = (TextView) containerView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEditText.clearFocus();
                // Clearing the text fires the TextWatcher, and with length 0 the dropdown falls
                // back to recent searches.
                mSearchEditText.setText("");
                hideKeyboard();
            }
        });

        // Called after shelfAdapter exists because its callback notifies that adapter.
        loadRecommendedStories();

        DialogApplication.logAnalytics(AnalyticsTag.SEARCH_SCREEN_DISPLAYED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onViewCreated to restore the query and, if results were
        // visible, rerun the search.
        outState.putString(ACTIVE_QUERY_TAG, mSearchEditText.getText().toString());
        outState.putBoolean(SEARCH_DISPLAYED_TAG, searchedView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach while the fragment still has its activity, which hideKeyboard
        // needs for getActivity().
        hideKeyboard();

        super.onDetach();
        mStartStoryListener = null;
        mFragmentListener = null;
    }

    /**
     * Chooses the dropdown source by text length: with "ca" (2 chars) it shows recent searches at
     * once, while "cat" (3 chars) asks the story cache for suggestions and fills the dropdown
     * asynchronously when they arrive.
     */
    private void updateAndShowRecentSearches() {
        recentSearches.clear();
        recentSearches.addAll(Lists.reverse(getRecentSearchesCache().getRecentQueries()));
        if (mSearchEditText.getText().length() < 3) {
            searchAutoCompleteAdapter.clear();
            searchAutoCompleteAdapter.addAll(recentSearches);
            searchAutoCompleteAdapter.notifyDataSetChanged();
        }
        else {
            StoryCacheManager storyCache = getStoryCacheManager();
            storyCache.getSearchSuggestions(mSearchEditText.getText().toString(), new StoryCacheManager.StoriesLoadedCallback() {
                @Override
                public void onStoriesLoaded(List<String> results) {
                    // The callback's list becomes the current suggestions and replaces the whole
                    // dropdown contents.
                    searchSuggestions = results;
                    searchAutoCompleteAdapter.clear();
                    searchAutoCompleteAdapter.addAll(searchSuggestions);
                    searchAutoCompleteAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError() {
                    // On either failure the dropdown is emptied so suggestions for earlier text
                    // are not left visible.
                    searchSuggestions.clear();
                    searchAutoCompleteAdapter.clear();
                    searchAutoCompleteAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNetworkError() {
                    searchSuggestions.clear();
                    searchAutoCompleteAdapter.clear();
                    searchAutoCompleteAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void performSearch(final String query, boolean hideKeyboard) {
        // Null or empty queries are ignored; callers trim first, so a query of only spaces does
        // nothing.
        if (!TextUtils.isEmpty(query)) {
            if (hideKeyboard) {
                hideKeyboard();
            }
            // Switches to the unsearched panel while the search is pending; the result callback
            // picks the final panel.
            toggleViews(0);

            RecentSearchesCache searchCache = getRecentSearchesCache();
            // A query is added to the recent-searches cache only once, so repeating a search does
            // not add a duplicate entry.
            if (!searchCache.searchExists(query)) {
                searchCache.newSearch(query);
            }

            final StoryCacheManager storyCache = getStoryCacheManager();
            storyCache.performSearchForStories(query, new StoryCacheManager.StoriesLoadedCallback() {
                @Override
                public void onStoriesLoaded(List<String> results) {
                    // The callback can arrive after the fragment was detached; touching views or
                    // getString() then would fail, so the result is dropped.
                    if(getActivity()!= null && isAdded()){
                        // Cleared first so results replace the previous search rather than append
                        // to it; on zero results the grid ends up empty.
                        storyDBModels.clear();
                        if (results == null || results.size() == 0) {
                            Toast.makeText(getActivity(), "No Search Results Found", Toast
                                    .LENGTH_SHORT).show();
                        } else {
                            // Each returned id is resolved to a full model through the same cache,
                            // in the order the ids were returned.
                            for (String result : results) {
                                storyDBModels.add(storyCache.getStory(result));
                            }
                        }
                        gridAdapter.notifyDataSetChanged();

                        noStoriesFoundTextView.setText(String.format(getString(R.string.no_stories_found), query));
                        storiesCountTextView.setText(String.format(getString(R.string.search_query_count), query, storyDBModels.size()));
                        // Spoken summary puts the count first, e.g. 4 results for "Cats" reads "4
                        // stories contain: Cats".
                        storiesCountTextViewWrapper.setContentDescription(String.format("%1$d stories contain: %2$s", storyDBModels.size(), query));

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With results, e.g. 3 ids, mode 2 shows the grid; with none, mode
                                // 1 keeps the unsearched panel and shows the no-stories message.
                                toggleViews((storyDBModels.size() > 0) ? 2 : 1);
                                hideKeyboard();
                            }
                        });
                    } else {
                        Log.d(TAG, "No longer attached to activity. Returning early!");
                    }
                }

                @Override
                public void onError() {
                    // Only logged, so the screen stays on the unsearched panel set before the
                    // request.
                    Log.e(TAG, "Error searching for stories");
                }

                @Override
                public void onNetworkError() {
                    showErrorToast(R.string.no_internet_connection);
                    Log.e(TAG, "Network error searching for stories");
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is an index into storyDBModels, wrapped in a StoryModelHome only to get its
        // id and title for analytics and the host.
        StoryModelHome activeModel = new StoryModelHome("Searched stories", storyDBModels.get(position));
        DialogApplication.logAnalytics(AnalyticsTag.START_STORY_TAPPED,
                new AnalyticsAttribute("SOURCE", "SEARCH"),
                new AnalyticsAttribute("TYPE", "SEARCH"),
                new AnalyticsAttribute("story_id", activeModel.getId()),
                new AnalyticsAttribute("pos", "" + position),
                new AnalyticsAttribute("name", activeModel.getTitle())
        );
        // The host gets just the story id; starting the story is left to it.
        mStartStoryListener.onStoryClick(activeModel.getId());
    }

    private void toggleViews(int toggle) {
        // Mode 0 is the unsearched panel alone, 1 adds the no-stories message to it, 2 shows
        // results; any other value changes nothing.
        switch (toggle) {
            case 0:
                searchedView.setVisibility(View.GONE);
                notSearchedView.setVisibility(View.VISIBLE);
                noStoriesFoundTextView.setVisibility(View.GONE);
                break;
            case 1:
                searchedView.setVisibility(View.GONE);
                notSearchedView.setVisibility(View.VISIBLE);
                noStoriesFoundTextView.setVisibility(View.VISIBLE);
                break;
            case 2:
                searchedView.setVisibility(View.VISIBLE);
                notSearchedView.setVisibility(View.GONE);
                noStoriesFoundTextView.setVisibility(View.GONE);
                break;
        }
    }

    private void loadRecommendedStories() {
        final StoryCacheManager storyCache = getStoryCacheManager();
        storyCache.loadRecommendedStories(new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> storyIds) {
                // Results are applied only when verifyActivity() passes, guarding against a
                // callback that arrives after the screen is gone.
                if (verifyActivity()) {
                    for (String storyId : storyIds) {
                        // Every recommended story goes under the same key with the "you may like"
                        // section title, so the shelf shows them as one group in arrival order.
                        storyModelMap.put(RECOMMENDED, new StoryModelHome(getString(R.string.search_you_may_like), storyCache.getStory
                                (storyId)));
                    }
                    shelfAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading RECOMMENDED stories");
            }

            @Override
            public void onNetworkError() {
                // Only a network failure is shown to the user; other errors are just logged and
                // the shelf stays as it was.
                showErrorToast(R.string.story_download_error);
                Log.e(TAG, "Network error loading RECOMMENDED stories");
            }
        });
    }

    @Override
    public void hideKeyboard() {
        // Uses the search box's window token, so it needs both an attached activity and a bound
        // view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
}
