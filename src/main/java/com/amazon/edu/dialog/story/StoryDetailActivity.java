/*
 * Hosts a story reading session and swaps between a reading screen and an accessible definitions
 * screen in one content area. On first creation it asks the current story manager to load the
 * story named by the launch intent. The manager then calls storyDownloadSuccess or
 * storyDownloadFailure, which announce the loaded story on the EventBus or end the activity with
 * an error result. Fragment callbacks drive updateState, and flags such as first run, first story,
 * retained interjections and the current screen are saved and restored across recreation. Exits
 * other than a plain Back while reading go through complete, which sets the result code and
 * finishes.
 */
package com.amazon.edu.dialog.story;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener.StoryDownloadFailureCode;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener.StoryDownloadRequestCode;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;
import com.amazon.edu.dialog.glossary.GlossaryFragment;
import com.amazon.edu.dialog.listeners.OnAccessibilityFocusEvent;
import com.amazon.edu.dialog.listeners.OnRecentlyViewedEvent;
import com.amazon.edu.dialog.listeners.OnStoryLoadedEvent;
import com.amazon.edu.dialog.story.fragments.AccessibleDefinitionsFragment;
import com.amazon.edu.dialog.story.fragments.ReadStoryFragment;

import org.greenrobot.eventbus.EventBus;

public class StoryDetailActivity extends BaseActivity implements ReadStoryFragment.ReadStoryListener,
        GlossaryFragment.GlossaryFragmentListener {
    private static final String TAG = "StoryDetailActivity";
    public static final String PARAM_STORY_ID = "STORY_ID";
    /**
     * Result codes returned to the caller; STORY_FINISHED marks a story read to the end.
     */
    public static final int STORY_FINISHED = 42;
    public static final int STORY_ACTIVITY_ERROR = 44;

    private static final String BOTTOM_SHEET_END_OF_STORY_KEY = "END_OF_STORY";
    private static final String RETAIN_INTERJECTIONS_KEY = "RETAIN_INTERJECTIONS";
    private static final String STATUS_KEY = "STATUS";
    private static final String BOTTOM_SHEET_IS_DEMO_KEY = "IS_DEMO";
    private static final String FIRST_RUN_KEY = "FIRST_RUN";
    private static final String FIRST_STORY_KEY = "FIRST_STORY";
    private static final String SKIP_TUTORIAL_KEY = "SKIP_TUTORIAL";

    private String mCurrentMessageTextCsv;
    private StoryStatus mStoryStatus;
    private boolean mFirstRun = true;
    private boolean mFirstStory = false;
    private boolean mSkipTutorial = false;
    private boolean mRetainInterjections = true;
    /**
     * True from the moment a story is requested until its success or failure callback arrives;
     * onBackPressed checks it.
     */
    private boolean isStoryLoading = false;

    /**
     * Ordinals are saved in the instance state, so reordering these constants would restore the
     * wrong screen.
     */
    private enum StoryStatus {
        READ_STORY,
        ACCESSIBLE_DEFINITIONS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Runs only on a fresh launch; after recreation the saved flags come back through
        // onRestoreInstanceState and the story is not reloaded. The first-story flag is true when
        // no progress exists for any story, and the intent must carry PARAM_STORY_ID.
        if (savedInstanceState == null) {
            mFirstStory = !getStoryCacheManager().getStoryProgressCache().hasAnyProgress();
            loadStoryAndProfile(getIntent().getExtras().getString(PARAM_STORY_ID));
        }

        View v = findViewById(R.id.flContent);

        // Forwards each accessibility-focus event from the content area on the EventBus, then lets
        // normal delivery continue.
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {

                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    EventBus.getDefault().post(new OnAccessibilityFocusEvent(event));
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(RETAIN_INTERJECTIONS_KEY, mRetainInterjections);
        outState.putInt(STATUS_KEY, mStoryStatus.ordinal());
        outState.putBoolean(FIRST_RUN_KEY, mFirstRun);
        outState.putBoolean(FIRST_STORY_KEY, mFirstStory);
        outState.putBoolean(SKIP_TUTORIAL_KEY, mSkipTutorial);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mRetainInterjections = savedInstanceState.getBoolean(RETAIN_INTERJECTIONS_KEY);
        // Missing keys fall back to false, and the saved status index must be a valid StoryStatus
        // ordinal.
        mFirstRun = savedInstanceState.getBoolean(FIRST_RUN_KEY, false);
        mFirstStory = savedInstanceState.getBoolean(FIRST_STORY_KEY, false);
        mSkipTutorial = savedInstanceState.getBoolean(SKIP_TUTORIAL_KEY, false);
        mStoryStatus = StoryStatus.values()[savedInstanceState.getInt(STATUS_KEY)];
    }

    private void loadStoryAndProfile(String storyId) {
        // First run is set before updateState so the new reading fragment is created as a first
        // run; updateState then clears the flag.
        mFirstRun = true;
        updateState(StoryStatus.READ_STORY);
        isStoryLoading = true;
        getCurrentStoryManager().setCurrentStory(this, storyId, StoryDownloadRequestCode.DOWNLOAD_STORY, null);
    }

    @Override
    public boolean storyDownloadSuccess(final StoryDownloadRequestCode requestCode, Bundle args) {
        boolean handled = false;
        isStoryLoading = false;
        if (requestCode == StoryDownloadRequestCode.DOWNLOAD_STORY) {
            final PersistentStoryModel currentStory = getCurrentStoryModel();
            // An uninitialized story counts as handled but ends the activity with
            // STORY_ACTIVITY_ERROR.
            if (!currentStory.isInitialized()) {
                Log.e(TAG, "Story is not initialized");
                complete(STORY_ACTIVITY_ERROR);
                handled = true;
            } else {
                EventBus.getDefault().post(new OnRecentlyViewedEvent(currentStory.toStoryModelHome())); // update user's recently viewed
                EventBus.getDefault().post(new OnStoryLoadedEvent(currentStory));

                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean storyDownloadFailure(StoryDownloadRequestCode requestCode,
                                        StoryDownloadFailureCode failureCode,
                                        Bundle args) {
        boolean handled = false;
        isStoryLoading = false;
        if (requestCode == StoryDownloadRequestCode.DOWNLOAD_STORY) {
            // Both failure kinds end with STORY_ACTIVITY_ERROR, and only a network error also
            // shows a toast. Every download-story failure is reported as handled.
            switch (failureCode) {
                case NETWORK_ERROR:
                    showErrorToast(R.string.no_internet_connection);
                    complete(STORY_ACTIVITY_ERROR);
                    break;
                case OTHER:
                    complete(STORY_ACTIVITY_ERROR);
                    break;
            }
            handled = true;
        }
        return handled;
    }

    private void updateState(StoryStatus storyStatus) {
        mStoryStatus = storyStatus;
        final Fragment fragment;

        switch (storyStatus) {
            case READ_STORY:
                // mFirstRun is passed once and then cleared, so later returns to reading, such as
                // closing definitions, build a fragment that is not a first run.
                fragment = ReadStoryFragment.newInstance(mFirstRun, mRetainInterjections, mFirstStory, mSkipTutorial);
                mFirstRun = false;
                break;
            case ACCESSIBLE_DEFINITIONS:
                fragment = AccessibleDefinitionsFragment.newInstance(getCurrentStoryModel().getId(),
                            getCurrentProfile().getId(), mCurrentMessageTextCsv == null ? "" : mCurrentMessageTextCsv);
                break;
            default:
                throw new IllegalStateException("TODO: Implement");
        }
        setFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // While reading, Back behaves normally unless the story is still loading. In that case the
        // switch breaks and the activity ends with RESULT_CANCELED. From definitions, Back returns
        // to reading, and with no status yet Back is ignored.
        if (mStoryStatus != null) {
            switch (mStoryStatus) {
                case READ_STORY:
                    if(isStoryLoading) {
                        break;
                    }
                    super.onBackPressed();
                    return;
                case ACCESSIBLE_DEFINITIONS:
                    updateState(StoryStatus.READ_STORY);
                    return;
            }
            complete(RESULT_CANCELED);
        }
    }

    @Override
    public void readStory() {
        updateState(StoryStatus.READ_STORY);
    }

    @Override
    public void finishReading(boolean isComplete) {
        // Example: isComplete true returns 42 (STORY_FINISHED), and false returns RESULT_OK.
        complete(isComplete ? STORY_FINISHED : RESULT_OK);
    }

    @Override
    public void goHome() {
        complete(RESULT_OK);
    }

    @Override
    public void showAccessibleDefinitions(String messageCsv) {
        // Marks interjections to be retained for the next reading fragment.
        mRetainInterjections = true;
        mCurrentMessageTextCsv = messageCsv;

        updateState(StoryStatus.ACCESSIBLE_DEFINITIONS);
    }

    @Override
    public void reReadStory() {
        // Progress is reset to the start and interjections are dropped before a fresh reading
        // fragment is built.
        getCurrentStoryProgressModel().setProgress(0);
        mRetainInterjections = false;
        readStory();
    }

    @Override
    public void readNewStory(String storyId) {
        loadStoryAndProfile(storyId);
    }

    @Override
    public void dismissGlossaryFragment() {
        updateState(StoryStatus.READ_STORY);
    }

    private void complete(final int status) {
        if (getCurrentProfile().getId().equals("Demo")) {
            // reset to portrait when completing the demo
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setResult(status);
        finish();
    }
}
