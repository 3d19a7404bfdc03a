/*
 * Shows one collection on the story shelf by inflating a layout and filling its title, cover,
 * total story count, overall progress, badges and accessibility description from the bound
 * StoryModelHome, or an unread placeholder state when no model is bound. The cover loads
 * asynchronously through BitmapCache, and when it arrives the application's representative-color
 * cache recolors the title. Count and progress come from the collection cached under the model's
 * id, walked recursively through nested collections, with each story's progress read from the
 * story cache. bind swaps the model and refills the already inflated children.
 */
package com.amazon.edu.dialog.main.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.BitmapRepresentativeColorCache;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.AutoFitTextView;
import com.amazon.edu.dialog.widgets.TextView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * This view show a collection on the stories shelf.
 * A differentiation is done between old and new stories in a collection.
 */
public class CollectionBookView extends FrameLayout {
    /**
     * Log tag for cover loading failures.
     */
    private static final String TAG = "CollectionBookView";

    /**
     * Model rendered by fillViews; null selects the unread placeholder branch.
     */
    private StoryModelHome mStoryModelHome;
    /**
     * Kept for inflation and for reaching DialogApplication's caches and user manager.
     */
    private Context mContext;

    /**
     * Leaves the model null, so the first fill shows the placeholder state until bind is called.
     */
    public CollectionBookView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The model is stored before init so the first fillViews call already renders it.
     */
    public CollectionBookView(Context context, StoryModelHome collection) {
        super(context);
        mStoryModelHome = collection;
        init(context);

    }

    public CollectionBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollectionBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflateViews();
    }

    /**
     * Inflating into this view attaches the layout as its children, which fillViews looks up by
     * id, so inflation must come first.
     */
    private void inflateViews() {
        inflate(mContext, R.layout.collection_book_view, this);
        fillViews();
    }

    /**
     * Runs once at construction and again on every bind, so it first resets the cover and title
     * color before applying the current model.
     */
    private void fillViews() {
        final ImageView storyImage = (ImageView) findViewById(R.id.story_image);
        final AutoFitTextView storyTitle = (AutoFitTextView) findViewById(R.id.story_title);
        TextView progressLabel = (TextView) findViewById(R.id.progress_label);
        final View storyCompletedMark = findViewById(R.id.story_completed_mark);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        final View newStoryView = findViewById(R.id.new_story_added);
        final View newCollectionView = findViewById(R.id.story_new_mark);

        storyImage.setImageResource(R.color.transparent);
        storyTitle.setTextColor(Color.BLACK);
        storyTitle.setMinTextSize(8);

        // The three parts are joined in this order into the content description at the end.
        String contentDescAuthor = "";
        String contentDescReadStatus = "";
        String contentDescHint = "";

        if (mStoryModelHome == null) {
            storyCompletedMark.setVisibility(GONE);
            contentDescReadStatus = getResources().getString(R.string.story_read_status_unread);
            contentDescHint = getResources().getString(R.string.collection_action_hint_begins);
        } else {
            contentDescHint = getResources().getString(R.string.collection_shelf_data_title);

            storyTitle.setText(mStoryModelHome.getStoryTitle());
            // Doubles each % so the title stays literal if the joined description is later passed
            // through String.format.
            contentDescAuthor = mStoryModelHome.getStoryTitle().replace("%", "%%");
            // Placeholder background stays behind the image until onResourceReady replaces it with
            // transparent.
            UiUtils.setBackground(mContext, storyImage, R.drawable.story_book_placeholder);
            BitmapCache.loadBitmap(getContext(), mStoryModelHome.getStoryImage())
                    .listener(new RequestListener<String, Bitmap>() {
                        // Narrows the log message to the likely cause: no model, no image URL, or
                        // a failure reported without an exception.
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            if (mStoryModelHome == null) {
                                Log.e(TAG, "Somehow StoryModel is null between init and callback");
                            } else {
                                if (mStoryModelHome.getStoryImage() == null) {
                                    Log.e(TAG, "No URL found to load");
                                } else {
                                    if (e == null) {
                                        Log.e(TAG, "CollectionBookView bitmap failed to load " + mStoryModelHome.getStoryImage() + ", but the exception itself is null");
                                    } else {
                                        Log.e(TAG, "CollectionBookView Error loading story bitmap: " + mStoryModelHome.getStoryImage() + " because: " + e.getMessage());
                                    }
                                }
                            }
                            // Returning false leaves failure handling to Glide's default behaviour
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String url, Target<Bitmap> target, boolean isFromMemory, boolean isFirstResource) {

                            // The color lookup is keyed by the image URL and may answer later
                            // through the callback, which recolors the captured title view.
                            BitmapRepresentativeColorCache bitmapCache = ((DialogApplication) mContext.getApplicationContext()).getBitmapRepresentativeColorCache();

                            bitmapCache.getRepresentativeBitmapColor(mStoryModelHome.getStoryImage(), bitmap, new BitmapRepresentativeColorCache.BitmapColorComputedCallback() {
                                @Override
                                public void onColorComputed(int color) {
                                    storyTitle.setTextColor(color);
                                }
                            });
                            UiUtils.setBackground(mContext, storyImage, R.color.transparent);
                            // Returning false lets Glide put the bitmap into storyImage itself.
                            return false;
                        }
                    })
                    .into(storyImage);

            // The collection tree is taken from the cache by model id; getStoryCount and
            // getProgress walk it.
            CollectionModel rootCollection = ((DialogApplication) mContext.getApplicationContext()).getUserManager().getCollectionCacheManager().getCollection(mStoryModelHome.getId());

            int storyCount = getStoryCount(rootCollection);
            Double progress = getProgress(rootCollection);

            // intValue truncates, so 87.5 shows as 87.
            progressBar.setProgress(progress.intValue());
            progressLabel.setText(storyCount + " STORIES");

            // Only an average of 100 or more counts as completed; the same test drives the
            // completed mark and the new-collection badge.
            if (progress >= 100) {
                contentDescReadStatus = getResources().getString(R.string.story_read_status_completed);
            } else {
                contentDescReadStatus = String.format(getResources().getString(R.string.story_read_status_progress), progress.intValue());
            }

            // Appended, so the hint reads as the shelf data title followed by the begin hint.
            contentDescHint += getResources().getString(R.string.collection_action_hint_begins);

            storyCompletedMark.setVisibility(progress >= 100 ? View.VISIBLE : GONE);

            newStoryView.setVisibility(mStoryModelHome.hasNewStories ? VISIBLE : GONE);
            // The new-collection badge shows only while the collection is not finished.
            newCollectionView.setVisibility(mStoryModelHome.isNew && (progress < 100) ? VISIBLE : GONE);
        }

        setContentDescription(contentDescAuthor + contentDescReadStatus + contentDescHint);

    }

    /**
     * Replaces the model and refills without reinflating; count and progress are recomputed from
     * the caches on each call.
     */
    public void bind(StoryModelHome collection) {
        mStoryModelHome = collection;
        fillViews();
    }

    /**
     * Get the progress of a collection. (Recursive)
     *
     * @param collection
     * @return double progress
     */
    private double getProgress(CollectionModel collection) {
        // Returns the story-weighted average over all leaf stories: a nested collection
        // contributes its own average times its story count, a story contributes 0 to 100.
        // Example: one story at 50 and a sub-collection of three stories averaging 100 gives (50 +
        // 300) / 4 = 87.5.
        double progress = 0;
        double stories = getStoryCount(collection);
        AMZNProgressResponse.ReadingProgress storyProgress;
        for (CollectibleModel model : collection.items) {
            if (model instanceof CollectionModel) {
                progress += getProgress((CollectionModel) model) * getStoryCount((CollectionModel) model);
            } else {
                storyProgress = ((DialogApplication) mContext.getApplicationContext()).getUserManager()
                        .getStoryCacheManager().getReadingProgress(model.id);
                // A story marked completed counts as 100 whatever its progress value; a story with
                // no cached progress counts as 0.
                progress += (storyProgress == null ) ? 0 : ((storyProgress.completed) ? 100 : storyProgress.progress);
            }
        }
        return progress/stories;
    }

    /**
     * Counts leaf stories only, recursing into nested collections, which add their stories but not
     * themselves; a collection holding two stories and a sub-collection of three stories gives 5.
     */
    private int getStoryCount(CollectionModel collection) {
        int storyCount = 0;
        for (CollectibleModel model : collection.items) {
            if (model instanceof CollectionModel) {
                storyCount += getStoryCount((CollectionModel) model);
            } else {
                storyCount++;
            }
        }
        return storyCount;
    }
}
