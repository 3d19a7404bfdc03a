/*
 * Hosts the launcher screen and shows one of four content fragments (home, collection, search,
 * glossary) at a time through setState, which also shows the toolbar on home and hides it
 * elsewhere. The current state lives in mState; it is saved as its enum ordinal and read back when
 * the activity is recreated, so only a fresh start chooses the first fragment in onCreate.
 * Fragment callbacks, toolbar buttons and the hero carousel all lead into setState or
 * startReading. Stories open StoryDetailActivity for a result, and that result clears the current
 * story data and, on home, recreates the activity.
 */
package com.amazon.edu.dialog.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.managers.CollectionCacheManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.glossary.GlossaryFragment;
import com.amazon.edu.dialog.main.adapters.HeroCarouselPagerAdapter;
import com.amazon.edu.dialog.main.navigation.collection.CollectionFragment;
import com.amazon.edu.dialog.main.navigation.home.HomeFragment;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.main.navigation.search.SearchStoriesFragment;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.amazon.edu.dialog.story.models.StoryModelHome;

import java.util.List;

/**
 * MainActivity for Launcher
 */
public class MainActivity extends BaseActivity implements onStoryClickCallback,
        GlossaryFragment.GlossaryFragmentListener, CollectionFragment.CollectionFragmentListener,
        SearchStoriesFragment.SearchStoriesFragmentListener, HeroCarouselPagerAdapter.HeroCarouselListener {

    private static final String TAG = "MainActivity";

    /**
     * Bundle key for mState's ordinal; the ordinal follows the declaration order of
     * MainActivityState, so reordering its constants changes which state a saved number restores
     * to.
     */
    private static final String STATE_TAG = "STATE";

    /**
     * Request code used by startReading and matched in onActivityResult; results for other request
     * codes get only the super call.
     */
    private static final int STORY_DETAIL_ACTIVITY_CODE = 123;

    private View mGlossaryButton;
    private View mSearchButton;
    private ImageView mCloseSearchImageView;

    /**
     * These three fields are the arguments for the next CollectionFragment: onSeeAllClick fills
     * them before switching state, and setState reads them only when it enters COLLECTION.
     */
    private String mCurrentCollectionTitle = "";
    private String mCurrentCollectionEventId = "";
    private StoryModelHome.ShelfType mCurrentCollectionShelfType = null;

    /**
     * Null until the first setState; since setState ignores a state equal to mState, starting from
     * null lets the first switch to HOME build its fragment.
     */
    private MainActivityState mState = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarContent(R.layout.toolbar_main);
        initViews();

        // On recreation no fragment is chosen here, and mState comes back through
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            // If there is a bundle and it has a story id, we want to show that story
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey(INTENT_STORY_ID)) {
                final String storyId = getIntent().getExtras().getString(INTENT_STORY_ID);
                // Fetch story and start its reading when it's available for caching
                getStoryCacheManager().getStoryAsync(storyId, new StoryCacheManager.StoriesLoadedCallback() {
                    @Override
                    public void onStoriesLoaded(final List<String> loadedStoryIds) {
                        setState(MainActivityState.HOME);
                        startReading(storyId);
                    }

                    @Override
                    public void onError() {
                        setState(MainActivityState.HOME);
                        //TODO: Perhaps we should notify the user why the story cannot be read
                    }

                    @Override
                    public void onNetworkError() {
                        setState(MainActivityState.HOME);
                        //TODO: Perhaps we should notify the user why the story cannot be read
                    }
                });
            } else {
                setState(MainActivityState.HOME);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Set state
        final int state = savedInstanceState.getInt(STATE_TAG);
        // Reverses the ordinal written in onSaveInstanceState; if none was written, getInt returns
        // 0, which maps to HOME.
        mState = MainActivityState.values()[state];
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogApplication.logAnalytics(AnalyticsTag.HOME_SCREEN_DISPLAYED);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        /* Save the state on save state*/
        if (mState != null) {
            // Skipped while mState is still null, for example when the activity is saved before
            // the story lookup in onCreate has called back; a later restore then reads 0, meaning
            // HOME.
            outState.putInt(STATE_TAG, mState.ordinal());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORY_DETAIL_ACTIVITY_CODE) {
            // Result 42 resets the progress of the current story, 44 means the story could not be opened
            if (resultCode == StoryDetailActivity.STORY_FINISHED) {
                getCurrentStoryProgressModel().setProgress(0f);
            } else if (resultCode == StoryDetailActivity.STORY_ACTIVITY_ERROR) {
                showErrorToast(R.string.read_story_error);
            }
            // Runs for every result of this request, including a plain cancel, not only for the
            // two codes above.
            clearCurrentStoryData();
            // Recreate so the home cards read their progress again
            if (mState == MainActivityState.HOME) {
                recreate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any other screen first returns to HOME; only a back press on HOME leaves for
        // ProfilesActivity.
        if (mState != MainActivityState.HOME) {
            setState(MainActivityState.HOME);
        } else {
            // Override to go back to Profile Selection Screen instead of Profile Creation Screen
            // We use these flags so that the back stack is not maintained between
            // main and profiles activities.
            final Intent intent = new Intent(this, ProfilesActivity.class);
            intent.putExtra("CHOOSE_PROFILE", true);
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK,
            // which is why both are set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onStoryClick(final String storyId) {
        startReading(storyId);
    }

    @Override
    public void onSeeAllClick(final String eventId, final String title, final StoryModelHome.ShelfType shelfType) {
        // The fields must be set before setState, which builds CollectionFragment from them. If
        // COLLECTION is already showing, setState returns early, so a second See All keeps the
        // current collection screen.
        mCurrentCollectionTitle = title;
        mCurrentCollectionEventId = eventId;
        mCurrentCollectionShelfType = shelfType;
        setState(MainActivityState.COLLECTION);
    }

    @Override
    public void dismissGlossaryFragment() {
        setState(MainActivityState.HOME);
    }

    @Override
    public void dismissCollectionFragment() {
        setState(MainActivityState.HOME);
    }

    @Override
    public void dismissSearchStoriesFragment() {
        setState(MainActivityState.HOME);
    }

    @Override
    public void heroCarouselSelected(final AMZNEvent.EventAction action,
                                     final String actionParam,
                                     final String title) {
        // For COLLECTION, actionParam serves as the event id and the collection key. On a cache
        // miss the collection is fetched first and the screen opens only once it loads; fetch and
        // network errors leave the screen as it is.
        switch (action) {
            case COLLECTION:
                if (getCollectionCacheManager().getCollection(actionParam) == null) {
                    getCollectionCacheManager().getCollectionAsync(actionParam, new CollectionCacheManager.CollectionLoadedCallback() {
                        @Override
                        public void onCollectionLoaded(final CollectionModel collection) {
                            onSeeAllClick(actionParam, title, StoryModelHome.ShelfType.COLLECTION);
                        }
                        @Override
                        public void onError() {/* Do nothing */}
                        @Override
                        public void onNetworkError() {/* Do nothing */}
                    });
                } else {
                    onSeeAllClick(actionParam, title, StoryModelHome.ShelfType.COLLECTION);
                }
                break;
            // For STORY, actionParam is the story id; SEARCH and GLOSSARY ignore both actionParam
            // and title.
            case STORY:
                startReading(actionParam);
                break;
            case SEARCH:
                setState(MainActivityState.SEARCH);
                break;
            case GLOSSARY:
                setState(MainActivityState.GLOSSARY);
                break;
            // Any other action is ignored.
            default:
                break;
        }

    }

    /**
     * Wires the toolbar: loads the profile avatar and makes it switch profiles, sets accessibility
     * text, and hooks the glossary, search and close buttons, each of which only calls setState.
     */
    private void initViews() {
        final ImageView profileImageView = (ImageView) findViewById(R.id.toolbar_main_profile_image);
        // Set up image view
        BitmapCache.loadBitmapIntoImageView(this, getCurrentProfile().getAvatarUrl(), profileImageView);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Wipe current profile
                getCurrentProfile().clear();
                // Override to go back to Profile Selection Screen instead of Profile Creation Screen
                // We use these flags so that the back stack is not maintained between
                // main and profiles activities.
                final Intent intent = new Intent(MainActivity.this, ProfilesActivity.class);
                intent.putExtra("CHOOSE_PROFILE", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.startActivity(intent);
            }
        });
        // Screen readers hear the profile name on the avatar; tablets in landscape get a different
        // welcome string below.
        profileImageView.setContentDescription(getString(R.string.main_toolbar_switch_avatar, getCurrentProfile().getProfileName()));

        final View contentDescription = findViewById(R.id.toolbar_main_content_description);
        if (getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) {
            contentDescription.setContentDescription(getString(R.string.main_toolbar_welcome_landscape,
                    getCurrentProfile().getProfileName()));
        } else {
            contentDescription.setContentDescription(getString(R.string.main_toolbar_welcome,
                    getCurrentProfile().getProfileName()));
        }

        mGlossaryButton = findViewById(R.id.glossary_button);
        mGlossaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setState(MainActivityState.GLOSSARY);
            }
        });

        mCloseSearchImageView = (ImageView)findViewById(R.id.close_button);
        // The close button returns to HOME from whichever screen is showing.
        mCloseSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setState(MainActivityState.HOME);
            }
        });

        mSearchButton = findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setState(MainActivityState.SEARCH);
            }
        });
    }

    /**
     * Switches the one content fragment: it records the new state, builds a new fragment for it,
     * sets the toolbar for that state and slides the fragment in from the bottom. A call with the
     * state already in mState does nothing, so repeated taps neither rebuild the fragment nor
     * replay the animation.
     */
    @SuppressWarnings("MissingCasesInEnumSwitch")
    private void setState(final MainActivityState state) {
        if (state != mState) {
            // mState changes before the fragment is built, so callbacks run from here onward
            // already see the new state.
            mState = state;
            Fragment fragment;
            switch (state) {
                // Reached only by a state with no case below; throwing here also means fragment is
                // always assigned after the switch.
                default:
                    throw new IllegalStateException("Invalid fragment selected");
                case HOME:
                    showToolbar();
                    fragment = HomeFragment.newInstance();
                    break;
                case COLLECTION:
                    hideToolbar();
                    fragment = CollectionFragment.newInstance(mCurrentCollectionEventId, mCurrentCollectionTitle, mCurrentCollectionShelfType);
                    break;
                case SEARCH:
                    hideToolbar();
                    fragment = SearchStoriesFragment.newInstance();
                    break;
                case GLOSSARY:
                    hideToolbar();
                    fragment = GlossaryFragment.newInstance(true);
                    break;
            }
            setFragmentWithTransition(fragment, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
        }
    }

    /**
     * Opens StoryDetailActivity for a result, passing the id under the "STORY_ID" extra; the
     * STORY_OPENED timer starts just before launch, and the result returns to onActivityResult
     * under STORY_DETAIL_ACTIVITY_CODE.
     */
    private void startReading(final String storyId) {
        // Start read activity for this given story ID
        final Intent intent = new Intent(this, StoryDetailActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString("STORY_ID", storyId);
        intent.putExtras(bundle);
        // Add analytic Event: START when the reader is loaded
        DialogApplication.startAnalyticsTimer(AnalyticsTag.STORY_OPENED);
        startActivityForResult(intent, STORY_DETAIL_ACTIVITY_CODE);
    }

    /**
     * Constant order matters: ordinals are what gets saved, and HOME at ordinal 0 is also what a
     * missing saved value restores to.
     */
    private enum MainActivityState {
        HOME, SEARCH, GLOSSARY, COLLECTION
    }
}
