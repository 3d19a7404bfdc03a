/*
 * Shows one story on a shelf: cover with rounded corners, title, author, reading progress bar,
 * completed mark and an accessibility description. Reading progress is read from the story cache
 * at construction with a model and on each bind, always before fillViews renders it. The cover
 * loads asynchronously through BitmapCache, and when it arrives the representative-color cache
 * recolors the title. StoryBookShelfView later uses the built description as a format pattern.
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
import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.AutoFitTextView;
import com.amazon.edu.dialog.widgets.TextView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * This view show a single story in a stories shelf.
 * In here we can present the progress, the cover, the title, the author.
 */
public class StoryBookView extends FrameLayout {

    private static final String TAG = "StoryBookView";
    /**
     * Model rendered by fillViews; null selects the unread placeholder branch.
     */
    private StoryModelHome mStoryModelHome;
    /**
     * Cached progress for the model; null is shown as unread.
     */
    private AMZNProgressResponse.ReadingProgress mReadingProgress;
    private Context mContext;

    /**
     * Leaves model and progress null, so the first fill shows the placeholder state.
     */
    public StoryBookView(Context context) {
        super(context);
        init(context);
    }

    public StoryBookView(Context context, StoryModelHome storyModel) {
        super(context);
        mStoryModelHome = storyModel;
        // mContext must be set here because loadReadingProgress needs it and runs before init sets
        // it.
        mContext = context;
        loadReadingProgress();
        init(context);
    }

    public StoryBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoryBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflateViews();
    }

    private void inflateViews() {
        inflate(mContext, R.layout.story_book_view, this);
        fillViews();
    }

    /**
     * Runs at construction and on each bind, first clearing the cover and title color so a rebind
     * does not keep the old ones.
     */
    private void fillViews() {
        final ImageView storyImage = (ImageView) findViewById(R.id.story_image);
        final TextView storyAuthor = (TextView) findViewById(R.id.story_author);
        final AutoFitTextView storyTitle = (AutoFitTextView) findViewById(R.id.story_title);
        final View storyCompletedMark = findViewById(R.id.story_completed_mark);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        storyImage.setImageDrawable(null);
        storyTitle.setTextColor(Color.BLACK);
        storyTitle.setMinTextSize(8);

        String contentDescTitle = "";
        String contentDescReadStatus = "";
        String contentDescHint = "";

        // Without a model the bar and completed mark are hidden and the description reads as
        // unread.
        if (mStoryModelHome == null) {
            storyCompletedMark.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            contentDescReadStatus = getResources().getString(R.string.story_read_status_unread);
            contentDescHint = getResources().getString(R.string.story_action_hint_begins);
        } else {
            contentDescHint = getResources().getString(R.string.story_shelf_data_title);

            storyAuthor.setText(mStoryModelHome.getStoryAuthor());
            storyTitle.setText(mStoryModelHome.getStoryTitle());
            // The formatted title and author have % doubled so the text stays literal when
            // StoryBookShelfView formats the description again.
            contentDescTitle = String.format(getResources().getString(R.string.story_title_and_author), mStoryModelHome.getStoryTitle(), mStoryModelHome.getStoryAuthor())
                    .replace("%", "%%");
            // Placeholder drawable stays until Glide replaces it with the loaded bitmap.
            storyImage.setImageDrawable(UiUtils.getDrawable(mContext, R.drawable.story_book_placeholder));

            BitmapCache.loadBitmapWithTransformation(getContext(), mStoryModelHome.getStoryImage(),
                    new GlideRoundedCornerTransformation(getContext(),
                    R.dimen.story_book_corners_radius, 0))
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Narrows the log message to the likely cause: no model, no image URL,
                            // or a failure reported without an exception.
                            if (mStoryModelHome == null) {
                                Log.e(TAG, "Somehow StoryModel is null between init and callback");
                            } else {
                                if (mStoryModelHome.getStoryImage() == null) {
                                    Log.e(TAG, "No URL found to load");
                                } else {
                                    if (e == null) {
                                        Log.e(TAG, "StoryBookView bitmap failed to load " + mStoryModelHome.getStoryImage() + ", but the exception itself is null");
                                    } else {
                                        Log.e(TAG, "StoryBookView Error loading story bitmap: " + mStoryModelHome.getStoryImage() + " because: " + e.getMessage());
                                    }
                                }
                            }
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

                            // Returning false lets Glide put the bitmap into storyImage itself.
                            return false;
                        }
                    })
                    .into(storyImage);

            if (mReadingProgress != null) {
                // The bar shows only strictly between 0 and 99: 50 shows it, 0 or 99 hides it.
                progressBar.setVisibility((mReadingProgress.progress > 0 && mReadingProgress.progress < 99) ? View.VISIBLE : GONE);
                // The cast truncates a fractional progress.
                progressBar.setProgress((int) mReadingProgress.progress);

                // The completed flag alone chooses the completed status, independent of the
                // progress value.
                if (mReadingProgress.completed) {
                    contentDescReadStatus = getResources().getString(R.string.story_read_status_completed);
                } else {
                    contentDescReadStatus = String.format(getResources().getString(R.string.story_read_status_progress), (int) mReadingProgress.progress);
                }

                // Uses the same 0 to 99 range as the bar: an in-range story gets the resume hint,
                // any other the begin hint.
                contentDescHint += (mReadingProgress.progress > 0 && mReadingProgress.progress < 99) ? getResources().getString(R.string.story_action_hint_resumes)
                        : getResources().getString(R.string.story_action_hint_begins);

                storyCompletedMark.setVisibility(mReadingProgress.completed ? View.VISIBLE : GONE);
            } else {
                // No cached progress is treated as unread with the begin hint.
                storyCompletedMark.setVisibility(GONE);
                progressBar.setVisibility(GONE);

                contentDescReadStatus = getResources().getString(R.string.story_read_status_unread);
                contentDescHint += getResources().getString(R.string.story_action_hint_begins);
            }
        }

        setContentDescription(contentDescTitle + contentDescReadStatus + contentDescHint);

    }

    /**
     * Progress is reloaded before filling so the views show the new story's state.
     */
    public void bind(StoryModelHome story) {
        mStoryModelHome = story;
        loadReadingProgress();
        fillViews();
    }

    /**
     * Use this method to load the reading progress of the story using its ID
     */
    private void loadReadingProgress() {
        // With no context or model the previous mReadingProgress is kept.
        if (mContext != null && mStoryModelHome != null) {
            mReadingProgress = ((DialogApplication) mContext.getApplicationContext())
                    .getUserManager().getStoryCacheManager().getReadingProgress(mStoryModelHome.getId());
        }
    }
}
