/*
 * Runs the story-reading screen. Once the current story's data is downloaded, finishSetup builds
 * the message list, cover, theme and recommended-stories shelf, and slides away the loading menu.
 * In tap mode, messages are revealed one at a time by taps, swipes or accessibility helper
 * buttons; in no-tap mode, every message is added at once and the list scrolls freely. Each reveal
 * or scroll updates the progress ring and the saved progress, and can mark the story completed.
 * The flags menuShown, menuAnimating, isEndOfStory and mStoryLoaded decide how toggleMenu lays out
 * and animates the story info menu and whether touches are handled. Profile setting changes can
 * rebuild the list, and navigation is passed to the hosting activity through ReadStoryListener.
 */
package com.amazon.edu.dialog.story.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;
import com.amazon.edu.dialog.databases.cache.GlossaryDefinitionCache;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.managers.StoryCacheManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryFavoritesModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryProgressModel;
import com.amazon.edu.dialog.glossary.WordDefinitionDialog;
import com.amazon.edu.dialog.lib.FasterAnimationsContainer;
import com.amazon.edu.dialog.lib.MemoryUtil;
import com.amazon.edu.dialog.listeners.OnAccessibilityFocusEvent;
import com.amazon.edu.dialog.listeners.OnDialogActionClickCallback;
import com.amazon.edu.dialog.listeners.OnDownloadProgressEvent;
import com.amazon.edu.dialog.listeners.OnReadStoryEvent;
import com.amazon.edu.dialog.listeners.OnStoryLoadedEvent;
import com.amazon.edu.dialog.main.adapters.StoryShelfAdapter;
import com.amazon.edu.dialog.main.model.LoadingTooltip;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.story.MessageSizingHelper;
import com.amazon.edu.dialog.story.adapters.StoryDetailAdapter;
import com.amazon.edu.dialog.story.controllers.StoryController;
import com.amazon.edu.dialog.story.controllers.interjection.FirstStoryInterjection;
import com.amazon.edu.dialog.story.controllers.interjection.InterjectionDialog;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.story.views.MessageTextView;
import com.amazon.edu.dialog.story.views.MessageView;
import com.amazon.edu.dialog.utils.DialogOnTouchListener;
import com.amazon.edu.dialog.utils.Theme;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.BezierMaskPathView;
import com.amazon.edu.dialog.widgets.BezierPathView;
import com.amazon.edu.dialog.widgets.CircularProgressMenu;
import com.amazon.edu.dialog.widgets.LockedScrollView;
import com.amazon.edu.dialog.widgets.TextView;
import com.google.common.collect.Ordering;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Besides being a fragment, it receives dialog dismissals and word removals, shelf story clicks,
 * image zoom requests from message views, interjection button taps and profile setting updates. It
 * registers as the profile settings listener in onAttach and unregisters in onDetach.
 */
public class ReadStoryFragment extends BaseFragment implements OnDialogActionClickCallback, onStoryClickCallback,
        MessageView.MessageViewZoomImageListener, InterjectionDialog.InterjectionButtonCallback,
        PersistentProfileSettingsModel.ProfileSettingsUpdateListener {

    /**
     * Key under which every similar story is put into storyModelMap. It is the only key the shown
     * code inserts, so the shelf holds a single recommended section.
     */
    private static final int RECOMMENDED = -15;

    /**
     * Twenty heart frames played in order, one every ANIMATION_INTERVAL, to fill the heart when
     * the story is favorited.
     */
    private static final int[] FAVORITE_ADD_RESOURCES = new int[]{
            R.drawable.favorite_0001, R.drawable.favorite_0002, R.drawable.favorite_0003,
            R.drawable.favorite_0004, R.drawable.favorite_0005, R.drawable.favorite_0006,
            R.drawable.favorite_0007, R.drawable.favorite_0008, R.drawable.favorite_0009,
            R.drawable.favorite_0010, R.drawable.favorite_0011, R.drawable.favorite_0012,
            R.drawable.favorite_0013, R.drawable.favorite_0014, R.drawable.favorite_0015,
            R.drawable.favorite_0016, R.drawable.favorite_0017, R.drawable.favorite_0018,
            R.drawable.favorite_0019, R.drawable.favorite_0020
    };

    /**
     * Plays frames seven down to one, the reverse of the start of the add sequence. finishSetup
     * shows frame 0007 as the resting heart for an already-favorited story, so removal starts from
     * that same image.
     */
    private static final int[] FAVORITE_REMOVE_RESOURCES = new int[]{
            R.drawable.favorite_0007, R.drawable.favorite_0006, R.drawable.favorite_0005,
            R.drawable.favorite_0004, R.drawable.favorite_0003, R.drawable.favorite_0002, R.drawable.favorite_0001
    };

    /**
     * Saved-state key for mFirstStoryInterjectionDismissed. onViewCreated reads it so a recreated
     * fragment does not show the first-story interjection again after it was dismissed.
     */
    private static final String DISMISSED_INTERJECTIONS_KEY = "DISMISSED_INTERJECTIONS";
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String FIRST_RUN_KEY = "FIRST_RUN";
    private static final String FIRST_STORY_KEY = "FIRST_STORY";
    private static final String SKIP_TUTORIAL_KEY = "SKIP_TUTORIAL";
    private static final String RETAIN_INTERJECTIONS_KEY = "RETAIN_INTERJECTIONS";

    private static final String TAG = "ReadStoryFragment";
    /**
     * Integer division gives 33 ms per frame, which is roughly 30 frames per second.
     */
    private static final int ANIMATION_INTERVAL = 1000 / 30;

    /**
     * Passed straight to TranslateAnimation, so the menu wrapper moves by 200 raw pixels, not 200
     * dip.
     */
    private static final float STORY_INFO_MENU_OFFSET = 200;
    /**
     * Story info panel heights in dip, converted with dipToPx. toggleMenu scrolls mMenuRoot to the
     * screen height minus the chosen height. The end-of-story heights depend on whether the device
     * is a tablet or the profile is the demo one.
     */
    private static final int STORY_INFO_HEIGHT_DIP = 470;
    /**
     * Also the size of the strip left when the menu is hidden, and the base for the wave offsets
     * in doAnimation.
     */
    private static final int STORY_INFO_TOP_OFFSET = 30;
    private static final int STORY_INFO_END_HEIGHT_DIP = 570;
    private static final int STORY_INFO_END_HEIGHT_TABLET_DIP = 628;
    private static final int STORY_INFO_END_HEIGHT_DEMO_DIP = 320;

    /**
     * Side length, in dip, of each sparkle image added around the cover by doTwinkleAnimation.
     */
    private static final int SPARKLE_ITEM_SIZE_DIP = 50;

    private ImageView mStoryBackground;
    private View mStoryBackgroundOverlay;

    private ReadStoryFragment.ReadStoryListener mListener;
    private CircularProgressMenu mProgressView;
    private FrameLayout mMenuWrapper;
    private RecyclerView mRecyclerView;
    private BezierMaskPathView mTopWave;
    private BezierMaskPathView mMidWave;
    private BezierMaskPathView mBotWave;
    private BezierMaskPathView mLoadingView;
    private LinearLayout mTipsWrapper;
    private TextView mTipsText;
    private ImageView mTipsImage;
    private RelativeLayout mOverWrapper;
    private View mSwitchesWrapper;
    private SwitchCompat mReadAlongSwitch;
    private SwitchCompat mScrollModeSwitch;
    private RecyclerView mCarousel;
    private View mBackButtonWrapper;
    private View mRestartButtonWrapper;
    private LockedScrollView mMenuRoot;
    private View mAccessibleMenuButton;
    private View mStoryInfoWrapper;
    private ImageButton mBackButton;
    private ImageButton mRestartButton;
    private ImageButton mExitButton;
    private ImageButton mFavoriteButton;
    private ImageView mFavoriteHeart;
    private ImageView mStoryCover;
    private RelativeLayout mStoryCoverWrapper;
    private ImageView mStoryCheckmark;
    private TextView mStoryTitle;
    private TextView mStoryAuthor;
    private TextView mStoryIllustrator;
    private View mStoryInfoHeader;
    private View mModalUnderlay;
    private ProgressBar mStoryLoadingProgress;

    private View mAccessibleNextMessageButton;
    private View mAccessiblePrevMessageButton;

    private StoryDetailAdapter mAdapter;

    private Dialog mExpandedDialog;

    private FasterAnimationsContainer mAddFavorite;
    private FasterAnimationsContainer mRemoveFavorite;

    private StoryController mStoryController;

    /**
     * Set to true only in finishSetup once story details exist. Until then, touch listeners
     * swallow input and settingsUpdated ignores changes.
     */
    private boolean mStoryLoaded = false;
    /**
     * Starts true and becomes false only when the first-story interjection is queued.
     * interjectionButtonTapped sets it back to true, and it is saved across recreation.
     */
    private boolean mFirstStoryInterjectionDismissed = true;
    private Theme mStoryTheme;

    //SIMILAR STORIES
    private StoryShelfAdapter shelfAdapter;
    /**
     * Created in onCreate, shared by reference with shelfAdapter in finishSetup, and filled
     * asynchronously by loadRecommendedStories, which then notifies the adapter.
     */
    private SortedSetMultimap<Integer, StoryModelHome> storyModelMap;

    private Context mContext;
    /**
     * Starts true because the layout opens with the menu covering the loading screen, so the first
     * toggleMenu call in finishSetup hides it.
     */
    private boolean menuShown = true;

    /**
     * Guards toggleMenu against re-entry. It is cleared only in the scroll animator's
     * onAnimationEnd, so toggle requests made while the menu is sliding are dropped.
     */
    private boolean menuAnimating = false;
    /**
     * Set when a heart animation starts and cleared by either container's stopped listener. Taps
     * on the favorite button in between are ignored.
     */
    private boolean favoriteAnimating = false;
    /**
     * Chooses the end-of-story menu layout: back button and carousel instead of the switches, a
     * taller panel and the checkmark flight. It is set by addMessage, by updateProgressBar and by
     * the no-tap swipe handler, and cleared when moving backwards.
     */
    private boolean isEndOfStory = false;
    /**
     * True until the first menu hide finishes. While true, the wave animators keep repeating and
     * the menu wrapper gets a one-time slide-in.
     */
    private boolean isMenuFirstLoad = true;
    /**
     * Written by addMessage and onPause, and used by onResume to scroll the list back.
     */
    private int mCurrentIndex = 0;

    /**
     * Creates a new instance with the given launch options
     */
    public static ReadStoryFragment newInstance(boolean firstRun, boolean retainInterjections, boolean firstStory, boolean skipTutorial) {
        // firstRun is only consulted for the demo profile. retainInterjections both gates the
        // first-story interjection and is passed to StoryController. Reading the arguments in
        // onViewCreated relies on these exact keys.
        ReadStoryFragment fragment = new ReadStoryFragment();
        Bundle arg = new Bundle();
        arg.putBoolean(FIRST_RUN_KEY, firstRun);
        arg.putBoolean(FIRST_STORY_KEY, firstStory);
        arg.putBoolean(SKIP_TUTORIAL_KEY, skipTutorial);
        arg.putBoolean(RETAIN_INTERJECTIONS_KEY, retainInterjections);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept until onDetach. The event handlers cast it to Activity to reach the UI thread, and
        // view creation in doTwinkleAnimation and initTooltip uses it.
        mContext = activity;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (activity instanceof ReadStoryFragment.ReadStoryListener) {
            // The activity is required to implement ReadStoryListener. Any other host fails fast
            // here instead of later at the first navigation call.
            mListener = (ReadStoryFragment.ReadStoryListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement ReadStoryListener");
        }
        // Registers for settingsUpdated. This must be paired with removeListener in onDetach so a
        // detached fragment is not called back.
        getCurrentProfileSettings().addListener(this);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Creates new storyModelMap keyed by shelf; stories with the same id count as duplicates.
        storyModelMap = TreeMultimap.<Integer, StoryModelHome>create(Ordering.<Integer>natural(), new Ordering<StoryModelHome>() {
            @Override
            public int compare(@Nullable StoryModelHome story1, @Nullable StoryModelHome story2) {
                return story1.getId().equalsIgnoreCase(story2.getId()) ? 0 : 1;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_read_story_with_loading, container, false);

    }

    /**
     * Set when the view is created and compared in finishSetup to log how long the story took to
     * appear.
     */
    private long mStartTimestamp;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStartTimestamp = System.currentTimeMillis();

        // Only used in the demo branch below, to decide whether to force the default reading
        // settings.
        boolean isFirstRun = getArguments().getBoolean(FIRST_RUN_KEY, false);

        mStoryBackground = (ImageView) view.findViewById(R.id.iv_story_background);
        mStoryBackgroundOverlay = view.findViewById(R.id.story_background_overlay);
        mProgressView = (CircularProgressMenu) view.findViewById(R.id.progressMenu);
        mMenuWrapper = (FrameLayout) view.findViewById(R.id.menuWrapper);

        mTopWave = (BezierMaskPathView) view.findViewById(R.id.topWaveMask);
        mMidWave = (BezierMaskPathView) view.findViewById(R.id.midWaveMask);
        mBotWave = (BezierMaskPathView) view.findViewById(R.id.bottomWaveMask);
        mLoadingView = (BezierMaskPathView) view.findViewById(R.id.loadingView);
        mTipsWrapper = (LinearLayout) view.findViewById(R.id.tipsWrapper);
        mTipsText = (TextView) view.findViewById(R.id.tipsText);
        mTipsImage = (ImageView) view.findViewById(R.id.tipsImage);
        mOverWrapper = (RelativeLayout) view.findViewById(R.id.overWrapper);
        mSwitchesWrapper = view.findViewById(R.id.switchesWrapper);
        mBackButtonWrapper = view.findViewById(R.id.backButtonWrapper);
        mRestartButtonWrapper = view.findViewById(R.id.restartButtonWrapper);
        mReadAlongSwitch = (SwitchCompat) view.findViewById(R.id.readAlongSwitch);
        mScrollModeSwitch = (SwitchCompat) view.findViewById(R.id.scrollModeSwitch);
        mCarousel = (RecyclerView) view.findViewById(R.id.shelf_recycler_view);
        mMenuRoot = (LockedScrollView) view.findViewById(R.id.menuRoot);
        mAccessibleMenuButton = view.findViewById(R.id.accessible_menu_toggle);
        mStoryInfoWrapper = view.findViewById(R.id.storyInfoWrapper);
        mBackButton = (ImageButton) view.findViewById(R.id.backButton);
        mRestartButton = (ImageButton) view.findViewById(R.id.restartButton);
        mExitButton = (ImageButton) view.findViewById(R.id.exitButton);
        mFavoriteButton = (ImageButton) view.findViewById(R.id.favoriteButton);
        mFavoriteHeart = (ImageView) view.findViewById(R.id.favoriteHeart);
        mStoryInfoHeader = view.findViewById(R.id.header);
        mStoryCover = (ImageView) view.findViewById(R.id.storyCover);
        mStoryCoverWrapper = (RelativeLayout) view.findViewById(R.id.storyCoverWrapper);
        mStoryCheckmark = (ImageView) view.findViewById(R.id.storyCheckmark);
        mStoryTitle = (TextView) view.findViewById(R.id.title);
        mStoryAuthor = (TextView) view.findViewById(R.id.author);
        mStoryIllustrator = (TextView) view.findViewById(R.id.illustrator);
        mModalUnderlay = view.findViewById(R.id.modal_underlay);
        mStoryLoadingProgress = (ProgressBar) view.findViewById(R.id.storyLoadingProgress);
        mAccessibleNextMessageButton = view.findViewById(R.id.accessibility_next_message_helper);
        mAccessiblePrevMessageButton = view.findViewById(R.id.accessibility_prev_message_helper);

        // Both containers draw into the same heart ImageView. The favoriteAnimating flag keeps
        // them from running at the same time.
        mAddFavorite = new FasterAnimationsContainer(mFavoriteHeart);
        mRemoveFavorite = new FasterAnimationsContainer(mFavoriteHeart);

        // Each animation plays its frames once and stops on the last frame instead of looping,
        // which fires the stopped listener.
        mAddFavorite.setRunOnce(true);
        mRemoveFavorite.setRunOnce(true);

        mAddFavorite.addAllFrames(FAVORITE_ADD_RESOURCES, ANIMATION_INTERVAL);
        mRemoveFavorite.addAllFrames(FAVORITE_REMOVE_RESOURCES, ANIMATION_INTERVAL);

        mAddFavorite.setOnAnimationStoppedListener(new FasterAnimationsContainer.OnAnimationStoppedListener() {
            @Override
            public void onAnimationStopped() {
                favoriteAnimating = false;
            }
        });

        mRemoveFavorite.setOnAnimationStoppedListener(new FasterAnimationsContainer.OnAnimationStoppedListener() {
            @Override
            public void onAnimationStopped() {
                favoriteAnimating = false;
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.story_message_recycler_view);
        // The list is made exactly one screen tall with a fixed size. A top padding of a quarter
        // screen puts the first message below the top edge. Example: a 1920 px screen gives 480 px
        // of top padding plus 60 dip at the bottom.
        int height = getResources().getDisplayMetrics().heightPixels;
        mRecyclerView.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setPadding(0, height / 4, 0, UiUtils.dipToPx(getResources(), 60));
        // Runs after the views are found because it writes into mTipsText and mTipsImage, and it
        // needs mContext, which is set in onAttach.
        initTooltip();
        // Lets messages draw into the padding area while scrolling instead of being cut off at the
        // padded edge.
        mRecyclerView.setClipToPadding(false);

        // The retain-interjections argument decides both whether the first-story interjection may
        // be shown and how the controller is built.
        boolean showFirstStoryInterjection = getArguments().getBoolean(RETAIN_INTERJECTIONS_KEY);

        // The controller must exist before the branch below, which may queue an interjection on it
        // or ask it to show the current ones.
        mStoryController = new StoryController(getCurrentStoryManager(), showFirstStoryInterjection, this);
        mStoryController.init(getCurrentProfileSettings());


        // The profile with id "Demo" skips favorites and restart. On a fresh first run it forces
        // read-along off and tap mode on (no-tap disabled); otherwise it shows whatever
        // interjections the controller holds.
        if(getCurrentProfile().getId().equals("Demo")){
            if(savedInstanceState == null && isFirstRun){
                getCurrentProfileSettings().setIsNoTapEnabled(false);
                getCurrentProfileSettings().setIsReadAlong(getActivity(), false);
            } else{
                mStoryController.showCurrentInterjections(getActivity());
            }
            mFavoriteHeart.setVisibility(View.GONE);
            mFavoriteButton.setVisibility(View.GONE);
            mRestartButtonWrapper.setVisibility(View.GONE);
        }else {
            // Shows the interjection if this is the first launch on story page.
            if ((savedInstanceState == null && getArguments().getBoolean(FIRST_STORY_KEY, true) && showFirstStoryInterjection)
                    || (savedInstanceState != null && !savedInstanceState.getBoolean(DISMISSED_INTERJECTIONS_KEY) && getArguments().getBoolean(FIRST_STORY_KEY, true) && showFirstStoryInterjection)) {
                mStoryController.addInterjection(new FirstStoryInterjection());
                mFirstStoryInterjectionDismissed = false;
            }
            // The switches are set before initMenu attaches their change listeners, so these
            // setChecked calls do not trigger handleReadAlong or handleTapOrScroll.
            mReadAlongSwitch.setChecked(getCurrentProfileSettings().getIsReadAlong());
            mScrollModeSwitch.setChecked(getCurrentProfileSettings().isNoTapEnabled());
            // The checkmark shows right away for completed stories. For the rest, toggleMenu
            // animates it in when the end-of-story menu first opens.
            mStoryCheckmark.setVisibility(getCurrentStoryProgressModel().getCompleted() ? View.VISIBLE : View.GONE);
        }

        RecyclerView.ItemDecoration bubbleSpacingItemDecorator = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Reads mStoryTheme when items are laid out. finishSetup assigns the theme before
                // initMessagesList attaches the adapter, so no item is measured without it.
                outRect.top = UiUtils.dipToPx(getResources(), (int) mStoryTheme.getExtraBubbleSpacing());
            }
        };

        mRecyclerView.addItemDecoration(bubbleSpacingItemDecorator);

        // Wires every menu touch and click handler and starts the loading waves. It runs after the
        // switches are initialised so their listeners do not fire for the initial values.
        initMenu();

        // The loading view is made 49 dip taller than the screen.
        mLoadingView.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels + UiUtils.dipToPx(getResources(), 49);

        // When the data is already on the device, setup completes now. Otherwise the
        // OnStoryLoadedEvent handler calls finishSetup later.
        if (isDataDownloaded()) {
            finishSetup();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists whether the first-story interjection was dismissed. The check in onViewCreated
        // reads this on recreation.
        outState.putBoolean(DISMISSED_INTERJECTIONS_KEY, mFirstStoryInterjectionDismissed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeListControls(false);
        // Restores the list to the index recorded in onPause. It is skipped when the list was
        // never built.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.scrollToPosition(mCurrentIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open zoomed-image dialog is closed so it does not outlive the paused screen.
        if (mExpandedDialog != null && mExpandedDialog.isShowing()) {
            mExpandedDialog.dismiss();
        }
        if (mRecyclerView != null && mAdapter != null) {
            // Records how many messages the adapter holds. onResume passes this count to
            // scrollToPosition.
            mCurrentIndex = mAdapter.getItemCount();
        }
    }

    @Override
    public void onDetach() {
        // Unregisters the listener added in onAttach before any view references are dropped.
        getCurrentProfileSettings().removeListener(this);

        // Clears the word, completion and stopped callbacks on the shared audio controller so it
        // no longer calls into this fragment.
        if (getPollyAudioController() != null) {
            getPollyAudioController().setOnWordStartedListener(null);
            getPollyAudioController().setOnCompletionListener(null);
            getPollyAudioController().setOnStoppedListener(null);
        }

        mListener = null;

        // Releases the background bitmap before the view reference is dropped.
        if (mStoryBackground != null)
            mStoryBackground.setImageBitmap(null);

        // Nulling mStoryInfoWrapper matters beyond memory: animator end callbacks check it to
        // detect that the fragment has gone and return early.
        mStoryBackgroundOverlay = null;
        mStoryController = null;
        mStoryTheme = null;
        mStoryBackground = null;
        mProgressView = null;
        mMenuWrapper = null;
        mTopWave = null;
        mMidWave = null;
        mBotWave = null;
        mLoadingView = null;
        mTipsWrapper = null;
        mTipsText = null;
        mTipsImage = null;
        mOverWrapper = null;
        mSwitchesWrapper = null;
        mBackButtonWrapper = null;
        mReadAlongSwitch = null;
        mScrollModeSwitch = null;
        mMenuRoot = null;
        mStoryInfoWrapper = null;
        mBackButton = null;
        mRestartButton = null;
        mExitButton = null;
        mFavoriteButton = null;
        mFavoriteHeart = null;
        mStoryCover = null;
        mStoryCoverWrapper = null;
        mStoryCheckmark = null;
        mStoryTitle = null;
        mStoryAuthor = null;
        mStoryIllustrator = null;
        mModalUnderlay = null;
        mStoryLoadingProgress = null;

        // Adapters are cleared and detached from their lists before being dropped.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (shelfAdapter != null) {
            shelfAdapter.clear();
            shelfAdapter = null;
        }

        if (storyModelMap != null) {
            storyModelMap.clear();
            storyModelMap = null;
        }

        if (mCarousel != null) {
            mCarousel.setAdapter(null);
            mCarousel = null;
        }

        mExpandedDialog = null;

        // Stops any running heart animation and drops its listener so a late stop does not write
        // favoriteAnimating on a detached fragment.
        if (mAddFavorite != null) {
            mAddFavorite.stop();
            mAddFavorite.setOnAnimationStoppedListener(null);
            mAddFavorite = null;
        }

        if (mRemoveFavorite != null) {
            mRemoveFavorite.stop();
            mRemoveFavorite.setOnAnimationStoppedListener(null);
            mRemoveFavorite = null;
        }

        // Release cached textures
        BitmapCache.clearTextureMemoryCache();

        // Cleared last because the cleanup above still uses the fragment's resources.
        mContext = null;
        super.onDetach();
    }

    /**
     * finishSetup touches views, so the work is posted to the UI thread through the attached
     * activity.
     */
    @Override
    public void onEvent(OnStoryLoadedEvent event) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishSetup();
            }
        });
    }

    /**
     * Moves the loading progress bar using the value carried by the event, on the UI thread.
     */
    @Override
    public void onEvent(final OnDownloadProgressEvent event) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryLoadingProgress.setProgress(event.progress);
            }
        });

    }


    /**
     * In no-tap mode, when accessibility focus lands on a message, the list scrolls so that
     * message sits near the middle of the screen.
     */
    @Override
    public void onEvent(final OnAccessibilityFocusEvent event) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored before the story loads, after detach, in tap mode, or when the event has
                // no content description to match.
                if (isDetached() || !mStoryLoaded || event.event.getContentDescription() == null || !isNoTapEnabled())
                    return;

                // Target Y for the focused message is half the screen height minus 40 dip.
                // Example: 1920 px at density 3 gives 960 − 120 = 840 px.
                int height = getResources().getDisplayMetrics().heightPixels;
                final int desiredY = height / 2 - UiUtils.dipToPx(getResources(), 40);

                final String contentDescription = event.event.getContentDescription().toString();
                // getChildAt returns null past the attached children, and instanceof is false for
                // null, so adapter positions without an on-screen view are skipped.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    View currentView = mRecyclerView.getChildAt(i);

                    if (currentView instanceof MessageView) {
                        View contentView = currentView.findViewById(R.id.message_holder);

                        // A message is matched when the content description of its message_holder
                        // equals the focused one. The list is then scrolled by the difference
                        // between that view's Y and the target Y.
                        if (contentView.getContentDescription() != null && contentView.getContentDescription().toString().equals(contentDescription)) {
                            mRecyclerView.smoothScrollBy(0, (int) currentView.getY() - desiredY);
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected boolean onBackButtonPressed() {
        // The system back action opens or closes the story menu and is always consumed, so it
        // never leaves the screen directly.
        toggleMenu();
        return true;
    }

    private void initTooltip() {
        // Picks a random tip. The random value is scaled to 0–999 and reduced modulo the list
        // size; for example, with seven tips the index falls in 0–6.
        int i = (int) (Math.random() * 1000) % LoadingTooltip.DEFAULT_TOOLTIPS.size();

        String text = LoadingTooltip.DEFAULT_TOOLTIPS.get(i).getText();
        mTipsText.setText(text);

        String image = LoadingTooltip.DEFAULT_TOOLTIPS.get(i).getImage();

        // Looks up the drawable by the tip's image name in this package. getIdentifier returns 0
        // when no drawable has that name.
        int id = getResources().getIdentifier(image, "drawable", mContext.getPackageName());

        BitmapCache.loadBitmapResourceIntoImageView(mContext, id, mTipsImage);
    }

    private void finishSetup() {
        // Can be called from an event after detach; in that case the views are gone and nothing is
        // done.
        if (isDetached())
            return;
        mMenuWrapper.setVisibility(View.VISIBLE);
        mStoryLoadingProgress.setProgress(100);
        mRecyclerView.setVisibility(View.VISIBLE);

        AMZNStoryDetailResponse.AMZNStoryDetails details = getStoryDetails();
        // Without story details there is nothing to read, so the activity is asked to finish the
        // reading session as not complete.
        if (details == null) {
            mListener.finishReading(false);
            return;
        } else {
            mStoryLoadingProgress.setVisibility(View.GONE);
            // Because menuShown starts true, this call hides the loading menu. It runs before
            // mStoryLoaded is set, so toggleMenu uses its slower 1000 ms hide.
            toggleMenu();
        }

        mStoryLoaded = true;

        // The theme id is lower-cased and passed to Theme.valueOf. An id with no matching enum
        // constant makes valueOf throw IllegalArgumentException. Customisations, tablet flag and
        // screen width then adjust it.
        mStoryTheme = Theme.applyCustomizations(
                Theme.valueOf(details.themeId.toLowerCase()),
                details.themeCustomizations,
                getResources().getBoolean(R.bool.isTablet),
                getResources().getDisplayMetrics().widthPixels
        );


        // Must come after the theme is set, because the adapter and the spacing decoration both
        // read mStoryTheme.
        initMessagesList();

        // mStoryLoaded is already true here, so this asks the adapter to read the most recent
        // message once the list is built.
        resumeListControls(true);

        mStoryBackgroundOverlay.setBackgroundColor(UiUtils.colorFromHexString(mStoryTheme.getStoryBackgroundOverlayColor(), mStoryTheme.getStoryBackgroundOverlayAlpha()));
        BitmapCache.loadBitmapIntoImageViewWithTransformation(this, getCurrentStoryModel().getStoryImage(), mStoryCover,
                new GlideRoundedCornerTransformation(mContext, UiUtils.dipToPx(getResources(), 6)));

        mStoryTitle.setText(getCurrentStoryModel().getStoryTitle());
        // The author and illustrator strings are formatted directly in English rather than taken
        // from string resources.
        mStoryAuthor.setText(String.format("Written by %1$s", getCurrentStoryModel().getStoryAuthor()));
        mStoryIllustrator.setText(String.format("Illustrated by  %1$s", getStoryDetails().illustrationBy));

        // Recommended stories shelf
        LinearLayoutManager carouselLayoutManager = new LinearLayoutManager(getActivity());
        mCarousel.setLayoutManager(carouselLayoutManager);
        // The shelf adapter is given the same multimap that loadRecommendedStories fills, so the
        // later notifyDataSetChanged shows the added stories.
        shelfAdapter = new StoryShelfAdapter(storyModelMap, this, false);
        mCarousel.setAdapter(shelfAdapter);
        loadRecommendedStories();

        String currentStoryId = getCurrentStoryManager().getCurrentStory().getId();
        PersistentStoryFavoritesModel currentFavorites = getCurrentFavorites();
        boolean isStoryFavorite = currentFavorites.isStoryFavorite(currentStoryId);
        // A favorited story starts on frame 0007, where the remove animation begins. Both branches
        // set the button's spoken label to match the action it will perform.
        if (isStoryFavorite) {
            mFavoriteHeart.setImageResource(R.drawable.favorite_0007);
            mFavoriteButton.setContentDescription("Remove from favorite stories.");
        } else {
            mFavoriteButton.setContentDescription("Add to favorite stories.");
        }
        // READ_TO_ME is reported as ON only when tap mode is active and read-along is enabled, the
        // same rule addMessage uses for STORY_ENDED.
        DialogApplication.stopAndReportAnalyticsTimer(AnalyticsTag.STORY_OPENED,
                new AnalyticsAttribute("READ_TO_ME", (!isNoTapEnabled() && getCurrentProfileSettings().getIsReadAlong()) ? "ON" : "OFF"),
                new AnalyticsAttribute("HAS_BEEN_COMPLETED", getCurrentStoryProgressModel().getCompleted() ? "Y" : "N"),
                new AnalyticsAttribute("story_id", getCurrentStoryManager().getCurrentStory().getId())
        );
        Log.i(TAG, "Time to resume story: " + (System.currentTimeMillis() - mStartTimestamp) + " millis");
        MemoryUtil.logCurrentMemoryFootprint();
    }

    private void loadRecommendedStories() {
        // Similar stories come back as ids, and each is resolved through the same cache before
        // being added to the shelf.
        final StoryCacheManager storyCache = getStoryCacheManager();
        storyCache.loadSimilarStories(getCurrentStoryModel().getId(), getCurrentProfile().getId(), new StoryCacheManager.StoriesLoadedCallback() {
            @Override
            public void onStoriesLoaded(List<String> stories) {
                // The callback can arrive after the fragment has left its activity; verifyActivity
                // guards the use of getString and the adapter.
                if (verifyActivity()) {
                    for (final String story : stories) {
                        // Every story is put under the RECOMMENDED key with the localized section
                        // title, then the shelf is refreshed once for the whole batch.
                        storyModelMap.put(RECOMMENDED, new StoryModelHome(getString(R.string.search_you_may_like), storyCache.getStory(story)));
                    }
                    shelfAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error loading Similar stories");
            }

            @Override
            public void onNetworkError() {
                // Only network failures are shown to the user; other errors are just logged.
                showErrorToast(R.string.story_download_error);
                Log.e(TAG, "Network error loading Similar stories");
            }
        });

    }

    @Override
    public void onStoryClick(String storyId) {
        // Tapping a recommended story hands its id to the activity, which opens it.
        mListener.readNewStory(storyId);
    }

    @Override
    public void onSeeAllClick(String sectionName, String sectionCategory, StoryModelHome.ShelfType type) {

    }

    private AMZNStoryDetailResponse.AMZNStoryDetails getStoryDetails() {
        return getCurrentStoryManager().getCurrentStoryDetails();
    }

    private boolean isDataDownloaded() {
        return getCurrentStoryManager().isDataDownloaded();
    }

    /**
     * Computes a font size for the given read status, shrinking the theme's size
     * until every text message fits within maxHeight
     */
    private int computeFontSize(int maxHeight, List<AMZNStoryDetailResponse.Message> messages,
                                MessageView.ReadStatus readStatus) {
        // Starts from the theme's font size for the given read status. For each TEXT message it
        // lowers the size one step while the expected height plus bubble spacing is at least
        // maxHeight. The size only goes down and carries over to later messages, so the result
        // fits the tallest one. Example: if one message measures 1000 px at size 20 against a
        // limit of 960, the size drops until it fits.
        CurrentStoryManager controller = getCurrentStoryManager();
        int desiredFontSize = (int) (readStatus == MessageView.ReadStatus.read ?
                controller.getCurrentTheme().getHistoryTextFontSize() :
                controller.getCurrentTheme().getFocusTextFontSize());
        float margin = UiUtils.dipToPx(getResources(), (int) controller.getCurrentTheme().getExtraBubbleSpacing());

        for (AMZNStoryDetailResponse.Message message : messages) {
            // The message type string is upper-cased to match the MessageType enum names. Only
            // TEXT messages affect the font size.
            MessageView.MessageType messageType = MessageView.MessageType.valueOf(message.type.toUpperCase());
            if (messageType == MessageView.MessageType.TEXT) {
                int measuredHeight = (int) MessageSizingHelper.getExpectedMessageHeight(mContext, controller, message, readStatus, desiredFontSize) + (int) margin;
                while (measuredHeight >= maxHeight) {
                    desiredFontSize--;
                    measuredHeight = (int) MessageSizingHelper.getExpectedMessageHeight(mContext, controller, message, readStatus, desiredFontSize) + (int) margin;
                }
            }
        }
        return desiredFontSize;
    }

    /**
     * Determines if user motion event occurred over a view
     * This method adjusts coordinates according to a view's scroll position
     *
     * @param parentViewInScroll The parent view that could be scrolled
     * @param childView          The child view to check for a collision
     * @param event              MotionEvent with x, y coordinates
     * @return true if the view was touched, otherwise false
     */
    private boolean viewTouchedByEventInScrollView(ScrollView parentViewInScroll, View childView, MotionEvent event) {
        //Get the coordinates of the user touch
        int x = Math.round(event.getX()) - parentViewInScroll.getScrollX();
        // Event coordinates are shifted by the scroll view's scroll offset and then compared with
        // the child's layout bounds. The edges are strict comparisons, so a touch exactly on a
        // border does not count.
        int y = Math.round(event.getY()) - parentViewInScroll.getScrollY();

        //See if user touched within child view width and height
        return x > childView.getLeft() && x < childView.getRight() && y > childView.getTop() && y < childView.getBottom();
    }

    /**
     * Determines if user motion event occurred under bottom of a view in a scrollview
     *
     * @param parentViewInScroll The parent view that could be scrolled
     * @param childView          The child view to check for a collision
     * @param event              MotionEvent with x, y coordinates
     * @return true if the view was touched, otherwise false
     */
    private boolean viewTouchedBelowByEventInScrollView(ScrollView parentViewInScroll, View childView, MotionEvent event) {
        //Get the coordinates of the user touch
        int x = Math.round(event.getX()) - parentViewInScroll.getScrollX();
        // Like the bounds check above, but with no lower edge: any point horizontally within the
        // child and below its top counts.
        int y = Math.round(event.getY()) - parentViewInScroll.getScrollY();

        //See if user touched within child view width and below
        return x > childView.getLeft() && x < childView.getRight() && y > childView.getTop();
    }

    private void initMenu() {
        // The loading view covers the screen. Once loaded, releasing a touch anywhere below the
        // top of the progress ring, within its width, acts like tapping the ring. Every event is
        // consumed.
        mLoadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mStoryLoaded) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP &&
                        viewTouchedBelowByEventInScrollView(mMenuRoot, mProgressView, event)) {
                    mProgressView.performClick();
                }
                return true;
            }
        });


        // The underlay appears behind the open menu. Tapping it closes the menu, except in the
        // end-of-story layout, where the menu stays open until a button is used.
        mModalUnderlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mStoryLoaded) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP &&
                        !isEndOfStory) {
                    mProgressView.performClick();
                }
                return true;
            }
        });


        // Most controls turn ACTION_UP into performClick and consume every event, so touch and
        // accessibility clicks share the same click handler.
        mProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mProgressView.performClick();
                }
                return true;
            }
        });

        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });


        // The accessibility toggle routes through the progress ring's click, and it also has its
        // own click listener for the accessibility click path.
        mAccessibleMenuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mProgressView.performClick();
                }
                return true;
            }
        });

        mAccessibleMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        mExitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mExitButton.performClick();
                }
                return true;
            }
        });

        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMenuHome();
            }
        });

        mRestartButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mRestartButton.performClick();
                }
                return true;
            }
        });

        mRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarting is left entirely to the activity.
                mListener.reReadStory();
            }
        });

        mBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBackButton.performClick();
                }
                return true;
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });


        // The header consumes all touches so taps on it do not reach the underlay or loading view
        // behind it.
        mStoryInfoHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mFavoriteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mFavoriteButton.performClick();
                }
                return true;
            }
        });

        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMenuFavorite();
            }
        });


        mReadAlongSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Read-along and scroll mode are exclusive. Turning read-along on unchecks the
                // scroll switch, which fires its own listener and flips the stored no-tap setting.
                if (isChecked && mScrollModeSwitch.isChecked()) {
                    mScrollModeSwitch.setChecked(false);
                }
                // handleReadAlong flips the stored value. It is only called when the switch and
                // the stored setting disagree, so a setChecked that already matches the stored
                // value does not flip it back.
                if (getCurrentProfileSettings().getIsReadAlong() != isChecked) {
                    handleReadAlong();
                }
            }
        });

        mScrollModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The reverse rule: turning scroll mode on unchecks read-along.
                if (isChecked && mReadAlongSwitch.isChecked()) {
                    mReadAlongSwitch.setChecked(false);
                }
                // Called on every change. handleTapOrScroll flips the stored no-tap value instead
                // of reading isChecked, so the switch and setting stay in step only while each
                // change goes through here once.
                handleTapOrScroll();
            }
        });

        mAccessibleNextMessageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mAccessibleNextMessageButton.performClick();
                }
                return true;
            }
        });

        mAccessibleNextMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next and previous accessibility helpers map to the same actions as swipe up
                // and swipe down.
                addMessage();
            }
        });

        mAccessiblePrevMessageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mAccessiblePrevMessageButton.performClick();
                }
                return true;
            }
        });

        mAccessiblePrevMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeLastMessage();
            }
        });

        // Three waves with staggered delays (0, 150 and 300 ms) and different periods (1.5, 2 and
        // 2.5 s), so they drift out of phase while loading.
        doAnimation(mTopWave, 0, 1500);
        doAnimation(mMidWave, 150, 2000);
        doAnimation(mBotWave, 300, 2500);
    }

    private void doAnimation(BezierPathView view, long delay, long duration) {
        // Each holder animates a property by name; ObjectAnimator looks up setters such as
        // setStartOffset on the view. With one value, each property animates from its current
        // value to these targets: start −30 dip, end −50 dip, first control −80 dip and second
        // control +30 dip.
        PropertyValuesHolder pvhSo = PropertyValuesHolder.ofFloat("startOffset", -UiUtils.dipToPx(getResources(), STORY_INFO_TOP_OFFSET));
        PropertyValuesHolder pvhEo = PropertyValuesHolder.ofFloat("endOffset", -UiUtils.dipToPx(getResources(), STORY_INFO_TOP_OFFSET + 20));
        PropertyValuesHolder pvhC1o = PropertyValuesHolder.ofFloat("c1Offset", -UiUtils.dipToPx(getResources(), STORY_INFO_TOP_OFFSET + 50));
        PropertyValuesHolder pvhC2o = PropertyValuesHolder.ofFloat("c2Offset", UiUtils.dipToPx(getResources(), STORY_INFO_TOP_OFFSET));

        ObjectAnimator waveAnimator = ObjectAnimator.ofPropertyValuesHolder(view, pvhSo, pvhEo, pvhC1o, pvhC2o);
        // Reverses on every repeat and repeats without end. The listener below ends the loop at
        // the next repeat after the first menu hide has finished.
        waveAnimator.setDuration(duration).setRepeatMode(ValueAnimator.REVERSE);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setStartDelay(delay);
        waveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (!isMenuFirstLoad) {
                    animation.cancel();
                }
            }
        });
        waveAnimator.start();
    }

    private void toggleMenu() {
        // Requests made while a slide is running are dropped, not queued.
        if (menuAnimating) {
            return;
        }

        menuAnimating = true;
        // The screen height is the base for both scroll targets below.
        int height = getResources().getDisplayMetrics().heightPixels;

        if (!menuShown) {
            // Opening: the list is hidden from accessibility services and the helper buttons
            // disappear, so focus stays inside the menu.
            mStoryInfoWrapper.setVisibility(View.VISIBLE);
            mStoryInfoWrapper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // At the end of the story the read-mode switches are replaced by the back button, and
            // the recommended carousel is shown except for the demo profile.
            mSwitchesWrapper.setVisibility(isEndOfStory ? View.GONE : View.VISIBLE);
            mBackButtonWrapper.setVisibility(isEndOfStory ? View.VISIBLE : View.GONE);
            mCarousel.setVisibility(isEndOfStory && !(getCurrentProfile().getId().equals("Demo")) ? View.VISIBLE : View.GONE);
            mRecyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            mAccessibleNextMessageButton.setVisibility(View.GONE);
            mAccessiblePrevMessageButton.setVisibility(View.GONE);

            int scrollTarget;
            int expectedHeight;

            if (isEndOfStory) {
                // The end-of-story layout lifts the menu wrapper by STORY_INFO_MENU_OFFSET over
                // 500 ms. fillAfter keeps it there until the hide branch slides it back.
                TranslateAnimation menuWrapperAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                        -STORY_INFO_MENU_OFFSET);
                menuWrapperAnimation.setFillAfter(true);
                menuWrapperAnimation.setDuration(500);
                menuWrapperAnimation.start();
                mMenuWrapper.startAnimation(menuWrapperAnimation);
                // The end panel is taller on tablets, and the demo profile uses a shorter panel
                // because it has no carousel.
                expectedHeight = UiUtils.dipToPx(
                        getResources(),
                        getResources().getBoolean(R.bool.isTablet) ? STORY_INFO_END_HEIGHT_TABLET_DIP : STORY_INFO_END_HEIGHT_DIP
                );
                if (getCurrentProfile().getId().equals("Demo")){
                    expectedHeight = UiUtils.dipToPx(this.getResources(), STORY_INFO_END_HEIGHT_DEMO_DIP);
                }
            } else {
                expectedHeight = UiUtils.dipToPx(this.getResources(), STORY_INFO_HEIGHT_DIP);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mStoryInfoWrapper.getLayoutParams();
            layoutParams.height = expectedHeight;

            mStoryInfoWrapper.setLayoutParams(layoutParams);
            // The menu root scrolls to show a panel of the chosen height. Example: a 1920 px
            // screen with 470 dip at density 3 (1410 px) gives a scroll target of 510.
            scrollTarget = height - expectedHeight;

            ObjectAnimator an = ObjectAnimator.ofInt(mMenuRoot, "scrollY", scrollTarget);
            an.setDuration(500);
            mModalUnderlay.setVisibility(View.VISIBLE);

            an.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fragment was detached during the slide; the view fields are null, so
                    // nothing more is done.
                    if (mStoryInfoWrapper == null)
                        return;
                    // Focus moves to the title so the opened menu is announced starting from the
                    // story title, and toggles are accepted again.
                    mStoryTitle.requestFocus();
                    menuAnimating = false;

                    // Only the first time the end menu opens for a story not yet marked complete,
                    // the checkmark appears and flies onto the cover. On versions before Lollipop
                    // it just appears, since the path-based ofFloat overload needs API 21.
                    if (isEndOfStory && mStoryCheckmark.getVisibility() == View.GONE) {
                        mStoryCheckmark.setVisibility(View.VISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Path path = new Path();
                            path.moveTo(-UiUtils.dipToPx(getResources(), 13), mStoryCover.getBottom());
                            // A cubic curve from 13 dip left of the cover's bottom edge, bulging
                            // past its right side at mid-height, ending 8 dip above and left of
                            // its top-right corner.
                            path.cubicTo(
                                    mStoryCover.getRight() - UiUtils.dipToPx(getResources(), 5),
                                    mStoryCover.getTop() + mStoryCover.getHeight() * 0.50f + UiUtils.dipToPx(getResources(), 10),
                                    mStoryCover.getRight() + UiUtils.dipToPx(getResources(), 2),
                                    mStoryCover.getTop() + mStoryCover.getHeight() * 0.50f,
                                    mStoryCover.getRight() - UiUtils.dipToPx(getResources(), 8),
                                    mStoryCover.getTop() - UiUtils.dipToPx(getResources(), 8)
                            );

                            ValueAnimator checkmarkAnimator;
                            checkmarkAnimator = ObjectAnimator.ofFloat(mStoryCheckmark, "x", "y", path);
                            checkmarkAnimator.setInterpolator(new DecelerateInterpolator());
                            checkmarkAnimator.setDuration(750);
                            checkmarkAnimator.start();

                            // The checkmark shrinks from 1.4× to normal size during the same 750
                            // ms as the flight, with the same deceleration.
                            ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(mStoryCheckmark, "scaleX", 1.4f, 1.f);
                            ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(mStoryCheckmark, "scaleY", 1.4f, 1.f);

                            scaleXAnimation.setDuration(750);
                            scaleYAnimation.setDuration(750);

                            scaleXAnimation.setInterpolator(new DecelerateInterpolator());
                            scaleYAnimation.setInterpolator(new DecelerateInterpolator());

                            scaleXAnimation.start();
                            scaleYAnimation.start();

                            checkmarkAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Sparkles follow the landing only if the fragment still has
                                    // its views.
                                    if (mStoryInfoWrapper != null)
                                        doTwinkleAnimation();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            an.start();
        } else {
            // Closing: accessibility focus returns to the list. The helper buttons come back only
            // in tap mode, since in no-tap mode the list scrolls on its own.
            mStoryInfoWrapper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            mRecyclerView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mAccessibleNextMessageButton.setVisibility(isNoTapEnabled() ? View.GONE : View.VISIBLE);
            mAccessiblePrevMessageButton.setVisibility(isNoTapEnabled() ? View.GONE : View.VISIBLE);
            // Scrolls until only the top 30 dip of the menu remains visible. Example: 1920 px at
            // density 3 scrolls to 1830.
            ObjectAnimator an = ObjectAnimator.ofInt(
                    mMenuRoot,
                    "scrollY",
                    height - UiUtils.dipToPx(this.getResources(), STORY_INFO_TOP_OFFSET)
            );

            // The first hide runs before mStoryLoaded is set, so it takes 1000 ms; later hides
            // take 500 ms.
            an.setDuration(mStoryLoaded ? 500 : 1000);
            mModalUnderlay.setVisibility(View.GONE);
            // On the first hide the wrapper jumps up by the offset in 1 ms. The end callback can
            // then slide it back down into place.
            if (isMenuFirstLoad) {
                TranslateAnimation menuWrapperAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                        -STORY_INFO_MENU_OFFSET);
                menuWrapperAnimation.setFillAfter(true);
                menuWrapperAnimation.setDuration(1);
                menuWrapperAnimation.start();
                mMenuWrapper.startAnimation(menuWrapperAnimation);
            }
            // Undoes the lift applied when the end-of-story menu was opened.
            if (isEndOfStory) {
                TranslateAnimation menuWrapperAnimation = new TranslateAnimation(0.0f, 0.0f, -STORY_INFO_MENU_OFFSET,
                        0.0f);
                menuWrapperAnimation.setFillAfter(true);
                menuWrapperAnimation.setDuration(500);
                menuWrapperAnimation.start();
                mMenuWrapper.startAnimation(menuWrapperAnimation);
            }
            an.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mStoryInfoWrapper == null)
                        return;
                    // The panel and overlay are only hidden after the slide, so they stay visible
                    // while it moves.
                    mStoryInfoWrapper.setVisibility(View.GONE);
                    mOverWrapper.setVisibility(View.GONE);
                    menuAnimating = false;
                    // Clearing the flag ends the wave loops at their next repeat. The wrapper
                    // slides into place and the loading tips are removed.
                    if (isMenuFirstLoad) {
                        isMenuFirstLoad = false;
                        TranslateAnimation menuWrapperAnimation = new TranslateAnimation(0.0f, 0.0f, -STORY_INFO_MENU_OFFSET, 0.0f);
                        menuWrapperAnimation.setFillAfter(true);
                        menuWrapperAnimation.setDuration(500);
                        menuWrapperAnimation.start();
                        mMenuWrapper.startAnimation(menuWrapperAnimation);
                        mTipsWrapper.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            an.start();
        }
        // The ring receives the state from before the toggle, and menuShown flips at once, even
        // though the slide is still running.
        mProgressView.setOpenStatus(menuShown);
        menuShown = !menuShown;
    }

    private void doTwinkleAnimation() {
        if (mContext == null)
            return;
        //Create array of neighbor points to decide where to place twinklies
        final ArrayList<Boolean> neighbors = new ArrayList<>(Arrays.asList(true, true, true, true, true, true, true, true));

        //Create a set of random twinklies
        int startValue = 4;
        // Draws 0–3 from the random value and adds it to the base of four, giving four to seven
        // sparkles. That is always fewer than the eight perimeter slots, so one batch never reuses
        // a slot.
        int randomizer = (int) (Math.random() * 1024) % 4;
        int twinklyCount = startValue + randomizer;

        final List<View> twinklies = new ArrayList<>();

        for (int i = 0; i < twinklyCount; i++) {
            final ImageView iv = new ImageView(mContext);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(UiUtils.dipToPx(getResources(), SPARKLE_ITEM_SIZE_DIP), UiUtils.dipToPx(getResources(), SPARKLE_ITEM_SIZE_DIP)));
            iv.setImageDrawable(getResources().getDrawable(R.drawable.sparkle));
            twinklies.add(iv);
            // Each sparkle is added to the cover's wrapper so its coordinates share the cover's
            // parent. It is removed again when its animation ends.
            mStoryCoverWrapper.addView(iv);

            Point point = findPointAroundPerimeter(mStoryCover, neighbors);
            // The sparkle is centred horizontally on the chosen point and sits on it vertically,
            // since its full height is subtracted from Y.
            iv.setX(point.x - UiUtils.dipToPx(getResources(), SPARKLE_ITEM_SIZE_DIP) / 2);
            iv.setY(point.y - UiUtils.dipToPx(getResources(), SPARKLE_ITEM_SIZE_DIP));

            // Sparkles pop in one after another, 150 ms apart.
            final int delay = 150 * i;

            // Each sparkle grows to 0.8× and shrinks back to nothing. It starts at scale 0 so it
            // is invisible during its start delay.
            ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(iv, "scaleX", 0.0f, 0.5f, 0.8f, 0.2f, 0.0f);
            ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(iv, "scaleY", 0.0f, 0.5f, 0.8f, 0.2f, 0.0f);

            scaleXAnimation.setDuration(800);
            // The Y animation runs 50 ms longer than X, so its end is the last one to fire and is
            // where the view is removed.
            scaleYAnimation.setDuration(850);

            scaleXAnimation.setStartDelay(delay);
            scaleYAnimation.setStartDelay(delay);

            iv.setScaleX(0.f);
            iv.setScaleY(0.f);

            scaleYAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mStoryCoverWrapper != null) {
                        mStoryCoverWrapper.removeView(iv);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            scaleXAnimation.start();
            scaleYAnimation.start();
        }
    }

    private Point findPointAroundPerimeter(View v, ArrayList<Boolean> neighbors) {
        // The flag ends up true when at least one slot is still free. When all eight are taken,
        // every slot is freed again before picking.
        boolean foundFalse = false;
        for (boolean neighbor : neighbors) {
            if (neighbor) {
                foundFalse = true;
            }
        }

        if (!foundFalse) {
            for (int i = 0; i < neighbors.size(); i++) {
                neighbors.set(i, true);
            }
        }

        //Random
        int randomizer = (int) (Math.random() * 1024) % neighbors.size();
        // Keeps drawing until it lands on a free slot, then marks that slot taken in the list
        // shared by the caller.
        while (!neighbors.get(randomizer)) {
            randomizer = (int) (Math.random() * 1024) % neighbors.size();
        }

        //Mark this position as occupied
        neighbors.set(randomizer, false);

        int maxDelta = 10;

        int xMin = 0;
        int xMax = 0;
        int yMin = 0;
        int yMax = 0;

        //Roll the dice
        switch (randomizer) {
            // Slots map to regions up to 10 px outside the view: 0 left-middle, 1 right-middle, 2
            // top-centre, 3 bottom-centre, 4 top-left, 5 bottom-right, 6 bottom-left and 7
            // top-right. Minimums are clamped at zero.
            case 0:
                xMin = Math.max(v.getLeft() - maxDelta, 0);
                xMax = v.getLeft();
                yMin = Math.max(v.getTop() + (v.getHeight() / 2) - maxDelta, 0);
                yMax = v.getTop() + (v.getHeight() / 2) + maxDelta;
                break;

            case 1:
                xMin = v.getRight();
                xMax = v.getRight() + maxDelta;
                yMin = Math.max(v.getTop() + (v.getHeight() / 2) - maxDelta, 0);
                yMax = v.getTop() + (v.getHeight() / 2) + maxDelta;
                break;

            case 2:
                xMin = Math.max(v.getLeft() + (v.getWidth() / 2) - maxDelta, 0);
                xMax = v.getLeft() + (v.getWidth() / 2) + maxDelta;
                yMin = Math.max(v.getTop() - maxDelta, 0);
                yMax = v.getTop();
                break;

            case 3:
                xMin = Math.max(v.getLeft() + (v.getWidth() / 2) - maxDelta, 0);
                xMax = v.getLeft() + (v.getWidth() / 2) + maxDelta;
                yMin = v.getBottom();
                yMax = v.getBottom() + maxDelta;
                break;

            case 4:
                xMin = Math.max(v.getLeft() - maxDelta, 0);
                xMax = v.getLeft();
                yMin = Math.max(v.getTop() - maxDelta, 0);
                yMax = v.getTop();
                break;

            case 5:
                xMin = v.getRight();
                xMax = v.getRight() + maxDelta;
                yMin = v.getBottom();
                yMax = v.getBottom() + maxDelta;
                break;

            case 6:
                xMin = Math.max(v.getLeft() - maxDelta, 0);
                xMax = v.getLeft();
                yMin = v.getBottom();
                yMax = v.getBottom() + maxDelta;
                break;

            case 7:
                xMin = v.getRight();
                xMax = v.getRight() + maxDelta;
                yMin = Math.max(v.getTop() - maxDelta, 0);
                yMax = v.getTop();
                break;

        }

        // Picks a coordinate in [min, max). The Math.max with 1 avoids a modulo by zero when a
        // clamp collapses the range; for example, a view at left 0 gives x = 0. With left 40 the
        // range is 30 to 39.
        int x = (int) (Math.random() * 1024) % Math.max(xMax - xMin, 1) + xMin;
        int y = (int) (Math.random() * 1024) % Math.max(yMax - yMin, 1) + yMin;

        return new Point(x, y);
    }

    private void initMessagesList() {
        // Resets the ring and its spoken percentage to zero before the list is rebuilt from the
        // saved progress.
        mProgressView.setProgress(0.f);
        mAccessibleMenuButton.setContentDescription(String.format("Menu. Story progress: %1$d percent.", (int) (mProgressView.getProgress() * 100)));
        int height = getResources().getDisplayMetrics().heightPixels;

        // Font sizes are chosen so any text message fits in half the screen height. This is done
        // separately for the message being read and for earlier ones.
        int focusFontSize = computeFontSize(height / 2, getStoryDetails().messages, MessageView.ReadStatus.reading);
        int historyFontSize = computeFontSize(height / 2, getStoryDetails().messages, MessageView.ReadStatus.read);
        mAdapter = new StoryDetailAdapter(
                getActivity(),
                mStoryTheme,
                getStoryDetails().characters,
                getTextToSpeechController(),
                getPollyAudioController(),
                getSimpleAudioController(),
                focusFontSize,
                historyFontSize,
                buildMessageViewGestureListener(),
                this
        );

        // The layout manager depends on the current mode, so a mode change needs this whole method
        // run again.
        final LinearLayoutManager layoutManager = getLayoutManager();

        mRecyclerView.setLayoutManager(layoutManager);
        // Fills the adapter before it is attached, so the list first lays out with the restored
        // messages.
        populateMessageAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnTouchListener(buildRecyclerViewTouchListener(layoutManager));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs for every scroll, including those caused by scrollToPosition, so the ring
                // follows reveals in tap mode too. The last visible position plus one is the
                // number of messages reached.
                final int currentPos = layoutManager.findLastVisibleItemPosition();
                if (currentPos != -1) {
                    updateProgressBar(currentPos + 1);
                }
            }
        });
    }

    private void populateMessageAdapter() {
        if (mAdapter == null) {
            return;
        }

        // Saved progress is a percentage. It is turned into the index of the message to resume at,
        // using the last valid message index as the scale.
        float progress = getCurrentStoryProgressModel().getProgress();
        int total = getStoryDetails().messages.size();
        int progressIndex = getProgressIndex(progress, total - 1);

        mAdapter.clear();

        // No-tap mode loads every message at once and jumps to the resume point. Positions up to 2
        // stay at the top.
        if (isNoTapEnabled()) {
            mAccessibleNextMessageButton.setVisibility(View.GONE);
            mAccessiblePrevMessageButton.setVisibility(View.GONE);
            mAdapter.addAll(getStoryDetails().messages);
            if (progressIndex > 2) {
                mRecyclerView.scrollToPosition(progressIndex);
            }

            int orientation = getResources().getConfiguration().orientation;
            // The background is taken from the resume message and compared with the one before it.
            // It is loaded only when it changed or nothing is shown yet.
            String nextBackground = mAdapter.getBackgroundUrl(progressIndex, orientation);
            String currentBackground = mAdapter.getBackgroundUrl(progressIndex - 1, orientation);

            if (!TextUtils.isEmpty(nextBackground) && (!nextBackground.equals(currentBackground) || mStoryBackground.getDrawable() == null)) {
                BitmapCache.loadBitmapIntoImageView(this, nextBackground, mStoryBackground);
            }
        } else {
            mAccessibleNextMessageButton.setVisibility(View.VISIBLE);
            mAccessiblePrevMessageButton.setVisibility(View.VISIBLE);
            // Tap mode replays the reveals through addMessage, progressIndex + 1 times. When
            // resuming past the first few messages, controller notifications are suspended during
            // the replay and resumed afterwards.
            if (progressIndex > 2) {
                mStoryController.followMessageChanges(false);
            }

            for (int j = 0; j < progressIndex + 1; j++) {
                addMessage();
            }

            mStoryController.followMessageChanges(true);
        }
    }


    private LinearLayoutManager getLayoutManager() {
        // In tap mode the list cannot be scrolled by the user, so only adding or removing messages
        // moves it.
        return !isNoTapEnabled() ? new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        } : new LinearLayoutManager(getActivity());
    }

    private int getProgressIndex(double progressPercentage, int totalNoOfMessages) {
        // Example: 50% with 19 as the last index gives 9.5, truncated to 9. Results of zero or
        // less become 1, and only a percentage above 100 reaches the upper clamp.
        int progressIndex = Double.valueOf((progressPercentage / 100.0) * totalNoOfMessages).intValue();

        if (progressIndex <= 0)
            progressIndex = 1;
        else if (progressIndex > totalNoOfMessages)
            progressIndex = totalNoOfMessages - 1;
        return progressIndex;
    }

    /**
     * Asks the adapter to read the most recent message once the story is loaded.
     */
    public void resumeListControls(boolean readMessageAfterInit) {
        // Reading happens only when the caller asks for it and the list exists.
        if (mStoryLoaded && readMessageAfterInit && mAdapter != null) {
            mAdapter.readMostRecent();
        }
    }

    @Override
    public void settingsUpdated() {

        // Before finishSetup the settings are read directly when the list is first built, so
        // earlier updates are not needed.
        if (!mStoryLoaded) {
            // Settings not applied initially, a good default is assumed before this call
            return;
        }

        if (mStoryController == null) {
            Log.e(TAG, "Attempting to interface with StoryController before initialized");
            return;
        }

        // The list is rebuilt when the tap or scroll mode or the font override changed. Because of
        // ||, isFontUpdated is not called when tapOrScrollUpdated already returns true.
        boolean mustRebuild = mStoryController.tapOrScrollUpdated(getCurrentProfileSettings().isNoTapEnabled())
                || mStoryController.isFontUpdated(getCurrentProfileSettings().isFontOverrideEnabled());

        if (mustRebuild) {
            initMessagesList();
        }

        // After any settings change, the newest message is read again only when read-along is
        // enabled.
        resumeListControls(getCurrentProfileSettings().getIsReadAlong());
    }

    private boolean isNoTapEnabled() {
        return getCurrentProfileSettings().isNoTapEnabled();
    }

    /**
     * This method will add a message to the list view
     * When tap via touch or voice/ gets simulated
     */
    private void addMessage() {
        // Ignored while the list is still animating, so rapid taps do not add items out of order.
        // Also ignored in no-tap mode, where every message is already present.
        if (mRecyclerView.isAnimating() || (verifyActivity() && isNoTapEnabled())) {
            return;
        }

        List<AMZNStoryDetailResponse.Message> messages = getStoryDetails().messages;
        // The current count is also the index of the next message to reveal.
        int currentSize = mAdapter.getItemCount();
        mCurrentIndex = currentSize;
        // If another message exists, it is appended, scrolled into view and reported to the
        // controller. When all messages are already shown, another advance logs the end of the
        // story and opens the end-of-story menu.
        if (currentSize < messages.size()) {
            mAdapter.addMessage(messages.get(currentSize));
            mRecyclerView.scrollToPosition(currentSize);
            mStoryController.messageChanged(getActivity(), currentSize);
        } else if (currentSize == messages.size()) {
            DialogApplication.logAnalytics(AnalyticsTag.STORY_ENDED,
                    new AnalyticsAttribute("READ_TO_ME", (!isNoTapEnabled() && getCurrentProfileSettings().getIsReadAlong()) ? "ON" : "OFF"),
                    new AnalyticsAttribute("story_id", getCurrentStoryManager().getCurrentStory().getId()),
                    new AnalyticsAttribute("Orientation", getOrientationString())
            );
            isEndOfStory = true;
            toggleMenu();
        }

        int orientation = getResources().getConfiguration().orientation;
        // Compares the background of item currentSize − 1 with the one before it. Math.max keeps
        // that second index at zero when currentSize is 0 or 1.
        String nextBackground = mAdapter.getBackgroundUrl(currentSize - 1, orientation);
        String currentBackground = mAdapter.getBackgroundUrl(Math.max(0, currentSize - 2), orientation); //min 0

        if (!TextUtils.isEmpty(nextBackground) && (!nextBackground.equals(currentBackground) || mStoryBackground.getDrawable() == null)) {
            BitmapCache.loadBitmapIntoImageView(this, nextBackground, mStoryBackground);
        }
    }

    /**
     * This method will remove a message from the list view
     * When tap via touch or voice/ gets simulated
     */
    private boolean removeLastMessage() {
        // Going back is only possible in tap mode and when the list is not animating.
        if (mRecyclerView.isAnimating() || isNoTapEnabled()) {
            return false;
        }

        int currentSize = mAdapter.getItemCount();

        // At least two messages always stay. With two or fewer, nothing is removed but true is
        // still returned, and the rewind loop in onTap stops on its own count check.
        if (currentSize > 2) {
            int orientation = getResources().getConfiguration().orientation;
            String currentBackground = mAdapter.getBackgroundUrl(currentSize - 1, orientation);
            mAdapter.removeMessage();
            mStoryController.messageChanged(getActivity(), currentSize - 1);

            String nextBackground = mAdapter.getBackgroundUrl(mAdapter.getItemCount() - 1, orientation);
            // The background is reloaded only when the new last message has a different, non-empty
            // one, or none is shown.
            if (!TextUtils.isEmpty(nextBackground) && (!nextBackground.equals(currentBackground) || mStoryBackground.getDrawable() == null)) {
                BitmapCache.loadBitmapIntoImageView(this, nextBackground, mStoryBackground);
            }
        }
        // Any step back leaves the end of the story, so the next menu opens in the normal layout.
        isEndOfStory = false;
        return true;
    }

    private void updateProgressBar(int currentMessageIndex) {
        // Example: 10 of 40 messages reached gives 25%, shown as 0.25 on the ring. The end flag is
        // set only when the ring is exactly full, that is when the last message is reached.
        float progress = (float) currentMessageIndex / (float) getStoryDetails().messages.size() * 100;
        mProgressView.setProgress(progress / 100.f);
        mAccessibleMenuButton.setContentDescription(String.format("Menu. Story progress: %1$d percent.", (int) (mProgressView.getProgress() * 100)));
        isEndOfStory = (mProgressView.getProgress() == 1);

        PersistentStoryProgressModel storyProgress = getCurrentStoryProgressModel();
        // The saved percentage follows the visible position, so it can also go down when the
        // reader moves back.
        storyProgress.setProgress(progress);

        // Reaching 90% marks the story completed. Because of the completed check, OnReadStoryEvent
        // is posted only once per story.
        if (progress >= 90 && !storyProgress.getCompleted()) {
            storyProgress.setCompleted(true);
            EventBus.getDefault().post(new OnReadStoryEvent(getStoryDetails().storyId));
        }
    }

    private View.OnTouchListener buildRecyclerViewTouchListener(final LinearLayoutManager layoutManager) {
        // Tap mode uses the full message gesture set. No-tap mode only watches swipes to detect
        // the end of the list.
        if (!isNoTapEnabled()) {
            return new DialogOnTouchListener(getActivity(), buildMessageViewGestureListener());
        } else {
            return new DialogOnTouchListener(getActivity(), new DialogOnTouchListener.StoryGestureDetectedListener() {
                @Override
                public void onSwipeUp() {
                    int visibleItemCount = mRecyclerView.getChildCount();
                    int totalItemCount = getStoryDetails().messages.size();
                    int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
                    // The end is reached when the first visible position has reached the total
                    // minus the visible child count. Example: 30 messages, 6 visible and first
                    // visible 24 gives 30 − 6 = 6 ≤ 24, so the end menu opens.
                    if (totalItemCount - visibleItemCount <= firstVisibleItemIndex) {
                        isEndOfStory = true;
                        toggleMenu();
                    } else {
                        isEndOfStory = false;
                    }
                }

                @Override
                public void onSwipeDown() {
                    isEndOfStory = false;
                }
            });
        }
    }

    private DialogOnTouchListener.StoryGestureDetectedListener buildMessageViewGestureListener() {
        return new DialogOnTouchListener.StoryGestureDetectedListener() {
            /**
             * Fires for single tap on a message
             * @param actionItem - The tapped message index
             */
            @Override
            public void onTap(int actionItem) {
                if (!verify())
                    return;

                // Tapping an earlier message rewinds. Example: with 10 items, tapping index 5
                // removes messages until 7 remain. Taps on the last two items, or with a negative
                // index, advance instead.
                if (actionItem >= 0 && actionItem < mAdapter.getItemCount() - 2) {
                    // Remove messages until the tapped one is the most recent again
                    while ((mAdapter.getItemCount() - 2) > actionItem && removeLastMessage()) {
                    }

                    DialogApplication.logAnalytics(AnalyticsTag.STORY_PREV_MESSAGE_GESTURE,
                            new AnalyticsAttribute("Gesture", "Tap"),
                            new AnalyticsAttribute("Orientation", getOrientationString())
                    );
                } else {
                    addMessage();

                    DialogApplication.logAnalytics(AnalyticsTag.STORY_NEXT_MESSAGE_GESTURE,
                            new AnalyticsAttribute("Gesture", "Tap"),
                            new AnalyticsAttribute("Orientation", getOrientationString())
                    );
                }
            }

            @Override
            public void onLongTap(MotionEvent event) {
                // Long taps have no action while reading.
                return;
            }

            @Override
            public void onSwipeUp() {
                if (!verify())
                    return;

                DialogApplication.logAnalytics(AnalyticsTag.STORY_NEXT_MESSAGE_GESTURE,
                        new AnalyticsAttribute("Gesture", "Swipe"),
                        new AnalyticsAttribute("Orientation", getOrientationString())
                );

                addMessage();
            }

            @Override
            public void onSwipeDown() {
                if (!verify())
                    return;

                DialogApplication.logAnalytics(AnalyticsTag.STORY_PREV_MESSAGE_GESTURE,
                        new AnalyticsAttribute("Gesture", "Swipe"),
                        new AnalyticsAttribute("Orientation", getOrientationString())
                );

                removeLastMessage();
            }

            @Override
            public void onWordTapped(final String tappedWord) {
                // Word audio is fetched through the profile manager and played by the Polly
                // controller. An IOException, a load error or a network error falls back to
                // speaking the word with text-to-speech.
                if (!verify() || mContext == null) {
                    return;
                }

                DialogApplication.logAnalytics(AnalyticsTag.WORD_AUDIO_TAPPED_IN_STORY);
                getCurrentProfileManager().getWordAudio(tappedWord, new GlossaryDefinitionCache.WordLoadedCallback() {
                    @Override
                    public void onWordLoaded(String localUrl) {
                        try {
                            // The callbacks are asynchronous. The activity check keeps a detached
                            // fragment from using its controllers.
                            if (getActivity() != null) {
                                getPollyAudioController().speak(localUrl);
                            }
                        } catch (IOException e) {
                            getTextToSpeechController().speak(tappedWord, false);
                        }
                    }

                    @Override
                    public void onError() {
                        if (getActivity() != null) {
                            getTextToSpeechController().speak(tappedWord, false);
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if (getActivity() != null) {
                            getTextToSpeechController().speak(tappedWord, false);
                        }
                    }
                });
            }

            @Override
            public void onWordSelected(String word) {
                int width = 0;
                int height = 0;

                Activity activity = getActivity();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The dialog size is worked out from the display before showing it. setLayout is
                // applied after show so the shown window gets that size.
                width = WordDefinitionDialog.getDesiredWidth(activity, metrics);
                height = WordDefinitionDialog.getDesiredHeight(activity, metrics);
                WordDefinitionDialog glossaryDialog = new WordDefinitionDialog(getActivity(), word,
                        getTextToSpeechController(),
                        getPollyAudioController(),
                        ReadStoryFragment.this,
                        false);

                glossaryDialog.show();
                glossaryDialog.getWindow().setLayout(width, height);
                glossaryDialog.getWindow().setBackgroundDrawableResource(R.drawable.word_definition_dialog);

                DialogApplication.logAnalytics(
                        AnalyticsTag.VIEW_WORD_DEFINITION_FROM_STORY,
                        new AnalyticsAttribute("word", word)
                );

                PersistentStoryModel currentStory = getCurrentStoryModel();
                // Opening a definition also saves the word to the current profile's glossary,
                // linked to this story's id.
                getCurrentGlossary().addWordToCurrentProfileAndStory(word, currentStory.getId());
            }

            @Override
            public void onMessageTextViewTapped(MessageTextView mtv) {
                // With voice accessibility on, tapping message text hands the words that have
                // definitions, as CSV, to the activity. Otherwise it acts as a next-message tap.
                if (DialogApplication.getUtils().isVoiceAccessibilityEnabled() && mtv != null) {
                    mListener.showAccessibleDefinitions(mtv.getDefinedWordsCsv());
                } else {
                    DialogApplication.logAnalytics(AnalyticsTag.STORY_NEXT_MESSAGE_GESTURE,
                            new AnalyticsAttribute("Gesture", "Tap"),
                            new AnalyticsAttribute("Orientation", getOrientationString())
                    );
                    addMessage();
                }
            }

            private boolean verify() {
                return true;
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null) {
            resumeListControls(false);
        }
    }

    /**
     * Word removal is not supported while reading a story
     */
    @Override
    public void onWordRemove(String word) {
    }

    /**
     * Used to trigger home screen, also checks if the story was completed
     */
    private void handleMenuHome() {
        boolean storyComplete = false;

        menuButtonAnalytics(AnalyticsTag.HOME_RADIAL_TAPPED);

        // Leaving counts as complete only above 99%. This is stricter than the 90% at which
        // updateProgressBar marks the story completed.
        if (getCurrentStoryProgressModel().getProgress() > 99.0f) {
            storyComplete = true;
        }

        mListener.finishReading(storyComplete);
    }

    /**
     * Used to mark or unmark a story as favorite
     */
    private void handleMenuFavorite() {
        // Taps made while a heart animation is still playing are ignored; the stopped listeners
        // clear the flag.
        if (favoriteAnimating) {
            return;
        }

        favoriteAnimating = true;

        String storyId = getCurrentStoryManager().getCurrentStory().getId();
        PersistentStoryFavoritesModel currentFavorites = getCurrentFavorites();

        // The state is read once before it is flipped. Both the saved change and the choice of
        // animation use this earlier value.
        boolean isStoryFavorite = currentFavorites.isStoryFavorite(storyId);
        AnalyticsTag tag;

        if(isStoryFavorite) {
            tag = AnalyticsTag.UNFAVORITE_RADIAL_TAPPED;
            currentFavorites.unfavoriteStory(storyId);
            mFavoriteButton.setContentDescription("Add to favorite stories.");
        } else {
            tag = AnalyticsTag.FAVORITE_RADIAL_TAPPED;
            currentFavorites.favoriteStory(storyId);
            mFavoriteButton.setContentDescription("Remove from favorite stories.");
        }

        menuButtonAnalytics(tag);

        if(isStoryFavorite) {
            mRemoveFavorite.start();
        } else {
            mAddFavorite.start();
        }
    }

    private void handleReadAlong() {
        PersistentProfileSettingsModel profileSettings = getCurrentProfileSettings();
        AnalyticsTag tag;
        boolean readAlong;

        // Flips the saved read-along value rather than reading the switch, and logs which way it
        // went.
        if(!profileSettings.getIsReadAlong()) {
            tag = AnalyticsTag.READ_TO_ME_RADIAL_TAPPED;
            readAlong = true;
        } else {
            tag = AnalyticsTag.READ_ALONE_RADIAL_TAPPED;
            readAlong = false;
        }

        menuButtonAnalytics(tag);

        profileSettings.setIsReadAlong(getActivity(), readAlong);
    }

    private void handleTapOrScroll() {
        PersistentProfileSettingsModel profileSettings = getCurrentProfileSettings();
        AnalyticsTag tag;
        boolean isNoTapEnabled;

        // Flips the saved no-tap value. The resulting settings update is what rebuilds the list in
        // the other mode.
        if(!profileSettings.isNoTapEnabled()) {
            tag = AnalyticsTag.SCROLL_RADIAL_TAPPED;
            isNoTapEnabled = true;
        } else {
            tag = AnalyticsTag.TAP_RADIAL_TAPPED;
            isNoTapEnabled = false;
        }

        menuButtonAnalytics(tag);

        profileSettings.setIsNoTapEnabled(isNoTapEnabled);
    }

    private void menuButtonAnalytics(AnalyticsTag tag, AnalyticsAttribute... attributes) {
        AnalyticsAttribute[] attributesWithOrientation = new AnalyticsAttribute[(attributes != null ? attributes.length : 0) + 1];
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                attributesWithOrientation[i] = attributes[i];
            }
        }

        DialogApplication.logAnalytics(tag, attributesWithOrientation);
    }

    @Override
    public void zoomImage(Bitmap bitmap, String url) {
        int defaultW;
        int defaultH;
        try {
            // A null bitmap raises NullPointerException here, and the zoom is skipped.
            defaultW = bitmap.getWidth();
            defaultH = bitmap.getHeight();
        } catch (NullPointerException e) {
            return;
        }

        // The ratio is height over width in portrait and width over height in landscape. The
        // request is capped at the screen height, with the other side rescaled. Example: portrait
        // 1080 px wide with factor 0.9 gives 972; an 800×600 bitmap gives a ratio of 0.75 and a
        // height of 729.
        int dimen = getDesiredDimension(getResources().getDisplayMetrics());
        double ratio;
        //ratio depends on the screen orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ratio = (double) defaultH / (double) defaultW;
        } else {
            ratio = (double) defaultW / (double) defaultH;
        }
        int reqWidth = dimen;
        int reqHeight = (int) ((double) reqWidth * (ratio));
        if (reqHeight > getResources().getDisplayMetrics().heightPixels) {
            reqHeight = getResources().getDisplayMetrics().heightPixels;
            reqWidth = (int) ((double) reqHeight / ratio);
        }

        final Dialog imageExpand = new Dialog(getActivity());
        // Kept so onPause can close the dialog when the screen goes away.
        mExpandedDialog = imageExpand;
        imageExpand.getWindow().getAttributes().windowAnimations = R.style.AppDialogAnimation;
        // The no-title feature is requested before the content view is set, as Android requires.
        imageExpand.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        imageExpand.setContentView(inflater.inflate(R.layout.expanded_image, null));

        ImageView expandedImage = (ImageView) imageExpand.findViewById(R.id.expanded_image);
        //override default image with larger image
        expandedImage.setImageBitmap(bitmap);
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageExpand.dismiss();
            }
        });
        imageExpand.show();
        // In landscape the width and height arguments are swapped, matching the inverted ratio
        // used above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imageExpand.getWindow().setLayout(reqWidth, reqHeight);
        } else {
            imageExpand.getWindow().setLayout(reqHeight, reqWidth);
        }
        DialogApplication.logAnalytics(AnalyticsTag.STORY_IMAGE_EXPANDED, new AnalyticsAttribute("url", url));
    }

    private int getDesiredDimension(DisplayMetrics dm) {
        // Returns the resource factor times the shorter screen side. Example: 1080×1920 with a
        // factor of 0.9 gives 972.
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        TypedValue dimenOption = new TypedValue();
        // image_dialog_factor is read as a raw float value, not as a scaled dimension.
        getActivity().getResources().getValue(R.dimen.image_dialog_factor, dimenOption, true);
        int minDimen;
        if (screenH > screenW) {
            minDimen = screenW;
        } else {
            minDimen = screenH;
        }
        float dimenFactor = dimenOption.getFloat();
        return (int) (dimenFactor * minDimen);
    }

    /**
     * Navigation callbacks the hosting activity must implement; onAttach refuses any activity that
     * does not.
     */
    public interface ReadStoryListener {
        public void showAccessibleDefinitions(String csv);

        public void readNewStory(String storyId);

        public void reReadStory();

        public void readStory();

        public void finishReading(boolean storyComplete);

        public void goHome();
    }

    @Override
    public void interjectionWillShow(InterjectionDialog.InterjectionType interjectionType) {
        // TURN_ON_READ_TO_ME is the only expected type and needs no preparation; any other type is
        // logged as an error.
        switch (interjectionType) {
            case TURN_ON_READ_TO_ME:
                // Do nothing
                break;
            default:
                Log.e(TAG, "Unknown InterjectionType: " + interjectionType);
        }
    }

    @Override
    public void interjectionButtonTapped(InterjectionDialog.InterjectionType interjectionType, boolean primaryButtonTapped) {
        PersistentProfileSettingsModel currentProfileSettings = getCurrentProfileSettings();
        switch (interjectionType) {
            case TURN_ON_READ_TO_ME:
                // The primary button turns read-along on and the other turns it off. Each is
                // written only when it changes the current value.
                if (primaryButtonTapped && !currentProfileSettings.getIsReadAlong()) {
                    currentProfileSettings.setIsReadAlong(getActivity(), true);
                } else if (!primaryButtonTapped && currentProfileSettings.getIsReadAlong()) {
                    currentProfileSettings.setIsReadAlong(getActivity(), false);
                }

                // Marks the interjection dismissed so saved state stops it from returning. The
                // switch is then synced; its listener sees the setting already matches and does
                // not flip it again.
                mFirstStoryInterjectionDismissed = true;
                mReadAlongSwitch.setChecked(currentProfileSettings.getIsReadAlong());
                break;
            default:
                Log.e(TAG, "Unknown InterjectionType: " + interjectionType);
        }
    }

    private String getOrientationString() {
        // Any orientation other than portrait, including undefined, is reported as landscape.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
    }
}
