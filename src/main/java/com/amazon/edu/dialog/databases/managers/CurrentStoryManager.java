/*
 * Loads one story at a time and holds its state for the rest of the app. setCurrentStory clears
 * the previous story and fetches the story record and its details from StoryCacheManager. It then
 * derives the theme, marks duplicate messages, appends a placeholder, and queues the image and
 * background-audio downloads on a ChainedCallback before running it. Progress is posted on the
 * EventBus as a percentage, and read-to-me audio is fetched separately. The outcome goes to
 * registered StoryDownloadLifecycleListeners; if none handles it, it is held and replayed to the
 * next listener that registers.
 */
package com.amazon.edu.dialog.databases.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener.StoryDownloadFailureCode;
import com.amazon.edu.dialog.audio.AudioCache;
import com.amazon.edu.dialog.audio.AudioCache.AudioLoadedCallback;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.ChainedCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.cache.StoryDetailCache.StoryDetailLoadedCallback;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryProgressModel;
import com.amazon.edu.dialog.listeners.OnDownloadProgressEvent;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.AMZNCharacter;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.AMZNStoryDetails;
import com.amazon.edu.dialog.story.views.MessageView.MessageType;
import com.amazon.edu.dialog.utils.Theme;
import com.amazon.edu.dialog.utils.UiUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class CurrentStoryManager extends BaseManager {
    private static final String TAG = "CurrentStoryManager";

    /**
     * Hex colour strings without a leading '#', as passed to UiUtils.colorFromHexString;
     * DEFAULT_COLOR is what getColor falls back to when the character is null.
     */
    public static final String DEFAULT_COLOR = "808080";
    public static final String DEFAULT_COLOR_HIGHLIGHT = "B0B0B0";

    private final PersistentStoryModel mCurrentStoryModel;
    private final PersistentStoryProgressModel mCurrentStoryProgressModel;
    private final StoryCacheManager mStoryCacheManager;
    private final CurrentProfileManager mCurrentProfileManager;
    private final AudioCache mAudioCache;
    private final StoryInterjectionManager mStoryInterjectionManager;
    /**
     * Null until the detail callback in setCurrentStory assigns it and nulled again by
     * clearCurrentStoryData, so getCurrentStoryDetails can return null while a story is loading.
     */
    private AMZNStoryDetails mCurrentStoryDetailsModel;
    private Theme mCurrentTheme;
    /**
     * One-shot flag consumed by showTapToAdvance and set back to true each time the story data is
     * cleared.
     */
    private boolean mShouldTapToAdvanceShow = true;

    /**
     * Becomes true only when the download chain's root action runs for the current story;
     * clearCurrentStoryData sets it back to false.
     */
    private boolean dataDownloaded = false;

    /**
     * Maps a remote audio URL to the local path reported by AudioCache. Both background and
     * read-to-me loads fill it, and clearing a story does not empty it.
     */
    private final Map<String, String> mAudioPaths = new HashMap<>();

    /**
     * A HashSet, so registering the same listener twice keeps one entry, and the order in which
     * listeners are notified is unspecified.
     */
    private final Set<StoryDownloadLifecycleListener> mListeners = new HashSet<>();
    /**
     * The last result no listener accepted, kept until a newly registered listener returns true
     * for it. A null failure code marks a stored success, and each new unhandled result overwrites
     * the previous one.
     */
    private StoryDownloadLifecycleListener.StoryDownloadRequestCode mPendingRequestCode = null;
    private StoryDownloadLifecycleListener.StoryDownloadFailureCode mPendingFailureCode = null;
    private Bundle mPendingArgs = null;

    private int maxFocusFontSize = Integer.MAX_VALUE;
    private int maxHistoryFontSize = Integer.MAX_VALUE;

    public CurrentStoryManager(Context context,
                               StoryCacheManager storyCacheManager,
                               CurrentProfileManager currentProfileManager,
                               AudioCache audioCache) {
        super(context);

        mCurrentStoryModel = new PersistentStoryModel(context);
        mCurrentStoryProgressModel = new PersistentStoryProgressModel(context,
                storyCacheManager.getStoryProgressCache());
        mStoryCacheManager = storyCacheManager;
        mCurrentProfileManager = currentProfileManager;
        mAudioCache = audioCache;
        mStoryInterjectionManager = new StoryInterjectionManager(context);
    }

    /**
     * Resets the per-story state before a new load. mCurrentTheme and mAudioPaths are left in
     * place, so the previous theme is still returned until new details arrive.
     */
    public void clearCurrentStoryData() {
        mCurrentStoryModel.clear();
        mCurrentStoryProgressModel.clear();
        mCurrentStoryDetailsModel = null;
        mStoryInterjectionManager.clear();
        mShouldTapToAdvanceShow = true;
        dataDownloaded = false;
    }

    public PersistentStoryModel getCurrentStory() {
        return mCurrentStoryModel;
    }

    /**
     * Any pending result is delivered to this listener straight away, so a listener that attaches
     * after the download finished still hears about it.
     */
    public void registerListener(StoryDownloadLifecycleListener listener) {
        mListeners.add(listener);
        checkPending(listener);
    }

    public void deregisterListener(StoryDownloadLifecycleListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Replays the stored result to one listener. The pending fields are cleared only if that
     * listener returns true; otherwise the result waits for the next registration.
     */
    private void checkPending(StoryDownloadLifecycleListener listener) {
        if (this.mPendingRequestCode != null) {
            boolean handled;
            if (this.mPendingFailureCode != null) {
                handled = listener.storyDownloadFailure(
                        mPendingRequestCode, mPendingFailureCode, mPendingArgs);
            } else {
                handled = listener.storyDownloadSuccess(mPendingRequestCode, mPendingArgs);
            }

            if (handled) {
                this.mPendingRequestCode = null;
                this.mPendingFailureCode = null;
                this.mPendingArgs = null;
            }
        }
    }

    private void computeMaxFontSize() {
    }

    public boolean isDataDownloaded() {
        return this.dataDownloaded;
    }

    public int getMaxFocusFontSize() {
        return this.maxFocusFontSize;
    }

    public int getMaxHistoryFontSize() {
        return this.maxHistoryFontSize;
    }

    /**
     * Starts the asynchronous load of storyId. The outcome is reported later with the same
     * requestCode and args, and currentActivity is used only to post image preloads to its UI
     * thread.
     */
    public void setCurrentStory(final Activity currentActivity,
                                final String storyId,
                                final StoryDownloadLifecycleListener.StoryDownloadRequestCode requestCode,
                                final Bundle args) {
        Log.i(TAG, "Starting to load story " + storyId);

        final long startTimestamp = System.currentTimeMillis();

        // reset the story info
        clearCurrentStoryData();

        // Three stages can fail: the story lookup, the detail fetch and the asset chain. Each
        // stage maps a generic error to OTHER and a network error to NETWORK_ERROR.
        this.mStoryCacheManager.getStoryAsync(storyId,
            new StoryCacheManager.StoriesLoadedCallback() {
                @Override
                public void onStoriesLoaded(List<String> storyIds) {
                    // The story record and progress model are set before the network check, so
                    // even an offline attempt leaves them pointing at the new story.
                    mCurrentStoryModel.setStoryDBModel(mStoryCacheManager.getStory(storyId));
                    // Requires a current profile; progress is keyed by that profile's id together
                    // with storyId.
                    mCurrentStoryProgressModel.setCurrentStory(mCurrentProfileManager.getCurrentProfile().getId(), storyId);

                    // Without a connection the details are never requested, and NETWORK_ERROR is
                    // reported directly.
                    if (!isNetworkConnected()) {
                        Log.e(TAG, "No network, unable to set current story");
                        handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.NETWORK_ERROR, args);
                    } else {
                        mStoryCacheManager.getStoryDetails(storyId,
                            new StoryDetailLoadedCallback() {
                                @Override
                                public void onStoryDetailLoaded(final AMZNStoryDetails response) {
                                    // response and mCurrentStoryDetailsModel are the same object,
                                    // so the placeholder appended below also shows up in the
                                    // response.messages loop.
                                    mCurrentStoryDetailsModel = response;
                                    // themeId must equal a Theme constant name once lower-cased,
                                    // because Enum.valueOf throws IllegalArgumentException
                                    // otherwise. The customizations are applied using the tablet
                                    // flag and the screen width in pixels.
                                    mCurrentTheme = Theme.applyCustomizations(Theme.valueOf(mCurrentStoryDetailsModel.themeId.toLowerCase()),
                                            mCurrentStoryDetailsModel.themeCustomizations,
                                            mContext.getResources().getBoolean(R.bool.isTablet),
                                            mContext.getResources().getDisplayMetrics().widthPixels);
                                    // Duplicate marking runs before the placeholder is appended,
                                    // so the placeholder is never compared with the story's
                                    // messages.
                                    processMessageDuplicateDescriptions(mCurrentStoryDetailsModel.messages);
                                    mCurrentStoryDetailsModel.messages.add(placeholderMessage());

                                    computeMaxFontSize();

                                    // Build a list of actions which must be run to download the required assets.
                                    final ChainedCallback chainedCallback = new ChainedCallback(new ChainedCallback.RootAction() {
                                        @Override
                                        public void run(ChainedCallback.Chain next) {
                                            // The elapsed time is measured from startTimestamp,
                                            // which is taken before the story lookup, so it
                                            // includes the lookup and the detail fetch.
                                            Log.i(TAG, "Time to load story (" + storyId + "): " +
                                                    (System.currentTimeMillis() - startTimestamp) + " millis");

                                            // dataDownloaded is set before listeners are notified,
                                            // so a listener that checks isDataDownloaded already
                                            // sees true.
                                            dataDownloaded = true;
                                            handleStoryDownloadSuccess(requestCode, args);
                                            next.next();
                                        }

                                        @Override
                                        public void error() {
                                            handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.OTHER, args);
                                        }

                                        @Override
                                        public void networkError() {
                                            handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.NETWORK_ERROR, args);
                                        }
                                    });

                                    // Keep track of the asset URLs already queued, so each one
                                    // is only loaded once.
                                    final Set<String> loadedUrls = new HashSet<>();
                                    // Every increment of total happens while actions are being
                                    // added, before chainedCallback.run() is called, so progress
                                    // is computed against the full count of queued downloads.
                                    final AtomicInteger total = new AtomicInteger(0);
                                    final AtomicInteger loaded = new AtomicInteger(0);

                                    for (final AMZNStoryDetailResponse.Message message : response.messages) {
                                        final String landscapeUrl = message.bgImageLandscape;
                                        final String portraitUrl = message.bgImagePortrait;

                                        // Landscape backgrounds are queued only when the isTablet
                                        // resource is true. loadedUrls skips a URL already queued
                                        // by an earlier message, orientation or avatar.
                                        if (!TextUtils.isEmpty(landscapeUrl) && !loadedUrls.contains(landscapeUrl)
                                                && mContext.getResources().getBoolean(R.bool.isTablet)) {
                                            loadedUrls.add(landscapeUrl);
                                            total.incrementAndGet();

                                            chainedCallback.addAction(new ChainedCallback.Action() {
                                                @Override
                                                public void run(final ChainedCallback.Chain next) {
                                                    // The preload is posted to the activity's UI thread
                                                    // whichever thread runs this step, and its listener
                                                    // advances the chain once the bitmap is ready.
                                                    currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BitmapCache.preloadBitmap(mContext, landscapeUrl, createImageLoadedListener(next, total, loaded));
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                        // Portrait backgrounds are queued on every device type,
                                        // not only tablets.
                                        if (!TextUtils.isEmpty(portraitUrl) && !loadedUrls.contains(portraitUrl)) {
                                            loadedUrls.add(portraitUrl);
                                            total.incrementAndGet();

                                            chainedCallback.addAction(new ChainedCallback.Action() {
                                                @Override
                                                public void run(final ChainedCallback.Chain next) {
                                                    currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BitmapCache.preloadBitmap(mContext, portraitUrl, createImageLoadedListener(next, total, loaded));
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                        // For IMAGE messages the text field holds the image URL,
                                        // and the type match ignores case. These URLs are not
                                        // recorded in loadedUrls, so a repeated image URL is
                                        // queued once per message.
                                        if (message.type.toUpperCase().equals(MessageType.IMAGE.name())) {
                                            total.incrementAndGet();
                                            chainedCallback.addAction(new ChainedCallback.Action() {
                                                @Override
                                                public void run(final ChainedCallback.Chain next) {
                                                    currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BitmapCache.preloadBitmap(mContext, message.text, createImageLoadedListener(next, total, loaded));
                                                        }
                                                    });
                                                }
                                            });

                                            // Background audio is queued only inside the IMAGE
                                            // branch, so a bgAudio on any other message type is
                                            // not downloaded by the chain.
                                            if (!TextUtils.isEmpty(message.bgAudio)) {
                                                total.incrementAndGet();
                                                chainedCallback.addAction(new ChainedCallback.Action() {
                                                    @Override
                                                    public void run(final ChainedCallback.Chain next) {
                                                        // Connectivity is checked again when this step runs,
                                                        // because earlier downloads may have taken a while.
                                                        // A lost connection is reported to the chain as a
                                                        // network error.
                                                        if (!isNetworkConnected()) {
                                                            next.networkError();
                                                        } else {
                                                            mAudioCache.loadAudio(message.bgAudio, new AudioLoadedCallback() {
                                                                public void onAudioDownloaded(String path, String url) {
                                                                    // Storing the path under its URL lets getAudioPath
                                                                    // later return the local file instead of the remote
                                                                    // address.
                                                                    mAudioPaths.put(url, path);
                                                                    updateDownloadProgress(total, loaded);
                                                                    next.next();
                                                                }

                                                                public void onError(String errorMessage) {
                                                                    next.error();
                                                                }

                                                                public void onNetworkError() { next.networkError(); }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // Avatars share loadedUrls with the backgrounds, so an avatar
                                    // whose URL matches a queued background is not loaded twice.
                                    for (final AMZNCharacter character : response.characters) {
                                        if (!loadedUrls.contains(character.avatar)) {
                                            loadedUrls.add(character.avatar);

                                            total.incrementAndGet();

                                            chainedCallback.addAction(new ChainedCallback.Action() {
                                                @Override
                                                public void run(final ChainedCallback.Chain next) {
                                                    currentActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BitmapCache.preloadBitmap(mContext, character.avatar, createImageLoadedListener(next, total, loaded));
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                    // Read-to-me audio is started outside the chain, so it neither
                                    // counts toward progress nor can make the story load fail.
                                    loadReadToMeAudioAsync(response);

                                    // Run the chain
                                    chainedCallback.run();
                                }

                                public void onError() {
                                    handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.OTHER, args);
                                }

                                public void onNetworkError() {
                                    handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.NETWORK_ERROR, args);
                                }
                            }
                        );
                    }
                }

                @Override
                public void onError() {
                    handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.OTHER, args);
                }

                @Override
                public void onNetworkError() {
                    handleStoryDownloadFailure(requestCode, StoryDownloadFailureCode.NETWORK_ERROR, args);
                }
            }
        );
    }

    /**
     * Gives repeated messages distinct duplicateContentFix values. A match needs the same non-null
     * name, plus either the same text with both messages of type TEXT or the same altText with
     * both of type IMAGE. Example with four identical TEXT messages: index 0 gets "*", 1 gets "**"
     * and 2 gets "***". When names and text match, both types go through MessageType.valueOf,
     * which throws on an unknown type.
     */
    private void processMessageDuplicateDescriptions(List<AMZNStoryDetailResponse.Message> messages){
        StringBuilder asterisks = new StringBuilder("");

        asterisks.append("*");

        // The last message is never taken as i, so its duplicateContentFix keeps whatever value it
        // arrived with.
        for (int i = 0; i < messages.size()-1; i++){
            messages.get(i).duplicateContentFix = "";
            for (int j = i+1; j < messages.size(); j++){
                //We check if the names are the same and that the text of the cards of this character are the same
                if((messages.get(i).name != null && messages.get(i).name.equals(messages.get(j).name)) && (messages.get(i).text != null && messages.get(i).text.equals(messages.get(j).text))
                        && (MessageType.valueOf(messages.get(i).type.toUpperCase()) == MessageType.TEXT && MessageType.valueOf(messages.get(j).type.toUpperCase()) == MessageType.TEXT) ||
                        //We check if the names are the same and that the altText of the cards of this character are the same
                        (messages.get(i).name != null && messages.get(i).name.equals(messages.get(j).name)) && (messages.get(i).altText != null && messages.get(i).altText.equals(messages.get(j).altText))
                                && (MessageType.valueOf(messages.get(i).type.toUpperCase()) == MessageType.IMAGE && MessageType.valueOf(messages.get(j).type.toUpperCase()) == MessageType.IMAGE) ){
                    //If so, we mark it with a run of asterisks that grows with each duplicate found, so each one is distinct.
                    messages.get(i).duplicateContentFix = asterisks.toString();
                    asterisks.append("*");
                    // Only the first later match marks message i. Later duplicates receive their
                    // own mark when the loop reaches them as i.
                    break;
                }
            }
        }
    }

    /**
     * Runs once per completed chained download. Example: with total 4, the third completion gives
     * 3 * 100 / 4 = 75, and the fourth gives 100. Integer division rounds down, and total is at
     * least 1 here because only actions that incremented it call this.
     */
    private void updateDownloadProgress(AtomicInteger total, AtomicInteger loaded) {
        // Update the download progress.
        int percentComplete = (loaded.incrementAndGet() * 100) / total.get();
        EventBus.getDefault().post(new OnDownloadProgressEvent(percentComplete));
    }

    /**
     * Glide listener that moves the chain along: a failed load signals a generic error, and a
     * ready bitmap bumps progress and advances. Returning false in both cases leaves Glide's
     * normal target handling in place.
     */
    private RequestListener<String, Bitmap> createImageLoadedListener(final ChainedCallback.Chain next,
                                                                      final AtomicInteger total,
                                                                      final AtomicInteger loaded) {
        return new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                next.error();
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                updateDownloadProgress(total, loaded);
                next.next();
                return false;
            }
        };
    }

    /**
     * Appended as the final message of each story whose details arrive; only its type is set.
     */
    private AMZNStoryDetailResponse.Message placeholderMessage() {
        AMZNStoryDetailResponse.Message message = new AMZNStoryDetailResponse.Message();
        message.type = MessageType.PLACEHOLD.name();
        return message;
    }

    /**
     * Messages without a pollyId are skipped, and errors are ignored. Until a path is recorded,
     * getAudioPath returns the URL itself.
     */
    private void loadReadToMeAudioAsync(AMZNStoryDetails response) {
        for (AMZNStoryDetailResponse.Message message : response.messages) {
            String pollyUrl = message.pollyId;
            if (!TextUtils.isEmpty(pollyUrl)) {
                mAudioCache.loadAudio(pollyUrl, new AudioLoadedCallback() {
                    public void onAudioDownloaded(String path, String url) { mAudioPaths.put(url, path); }

                    public void onError(String errorMessage) { }

                    public void onNetworkError() { }
                });
            }
        }
    }

    /**
     * Every listener is called even after one returns true, because the results are OR-ed
     * together. If none returns true, the success is stored as pending with a null failure code.
     */
    private void handleStoryDownloadSuccess(StoryDownloadLifecycleListener.StoryDownloadRequestCode requestCode,
                                            Bundle args) {
        boolean handled = false;
        for (StoryDownloadLifecycleListener listener : this.mListeners) {
            handled |= listener.storyDownloadSuccess(requestCode, args);
        }

        if (!handled) {
            this.mPendingRequestCode = requestCode;
            this.mPendingFailureCode = null;
            this.mPendingArgs = args;
        }
    }

    /**
     * Delivered like a success, but the stored failure code makes checkPending replay it as a
     * failure.
     */
    private void handleStoryDownloadFailure(StoryDownloadLifecycleListener.StoryDownloadRequestCode requestCode,
                                            StoryDownloadLifecycleListener.StoryDownloadFailureCode failureCode,
                                            Bundle args) {
        boolean handled = false;
        for (StoryDownloadLifecycleListener listener : this.mListeners) {
            handled |= listener.storyDownloadFailure(requestCode, failureCode, args);
        }

        if (!handled) {
            this.mPendingRequestCode = requestCode;
            this.mPendingFailureCode = failureCode;
            this.mPendingArgs = args;
        }
    }


    public AMZNStoryDetails getCurrentStoryDetails() {
        return mCurrentStoryDetailsModel;
    }

    public Theme getCurrentTheme() {
        return mCurrentTheme;
    }

    public PersistentStoryProgressModel getCurrentStoryProgress() {
        return mCurrentStoryProgressModel;
    }

    /**
     * Returns the recorded local path for url when one exists and otherwise url unchanged, so
     * playback can fall back to the remote address.
     */
    public String getAudioPath(String url) {
        return (mAudioPaths.get(url) != null) ? mAudioPaths.get(url) : url;
    }

    /**
     * A null character gets DEFAULT_COLOR; otherwise the character's color string is passed
     * through as it is.
     */
    public int getColor(AMZNCharacter character) {
        return UiUtils.colorFromHexString((character != null) ? character.color : DEFAULT_COLOR);
    }

    public StoryInterjectionManager getStoryInterjectionManager() {
        return mStoryInterjectionManager;
    }

    /**
     * Returns true on the first call after the story data is cleared, then false on every call
     * until the next clear.
     */
    public boolean showTapToAdvance() {
        boolean shouldTapToAdvanceShow = mShouldTapToAdvanceShow;
        mShouldTapToAdvanceShow = false;
        return shouldTapToAdvanceShow;
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum AvatarShape {
        ROUNDED,
        CIRCLE,
        SQUARE
    }
}
