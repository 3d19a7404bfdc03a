/*
 * Builds a shelf by inflating a layout and adding one StoryBookView per model, in the iteration
 * order of the sorted set. Each book's content description is completed with its 1-based position,
 * the set size and a fixed "READ NEXT" text. A click plays a rebound animation and, when it ends,
 * passes the story id to the callback. Models are read only at construction.
 */
package com.amazon.edu.dialog.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.listeners.OnAnimationListener;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.utils.UiUtils;

import java.util.SortedSet;

/**
 * This view contains StoryModelHome objects,
 * shown as a shelf of story books.
 */
public class StoryBookShelfView extends LinearLayout {

    private Context mContext;
    /**
     * May be null; clicks then only animate.
     */
    private onStoryClickCallback mCallback;
    /**
     * The set's ordering decides the order of books on the shelf; null leaves the shelf empty.
     */
    private SortedSet<StoryModelHome> storyModels;

    public StoryBookShelfView(Context context) {
        super(context);
        init(context);
    }

    public StoryBookShelfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoryBookShelfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public StoryBookShelfView(Context context, SortedSet<StoryModelHome> storyModels) {
        super(context);
        this.storyModels = storyModels;
        init(context);
    }

    /**
     * @param callback used to handle the story click-events
     */
    public StoryBookShelfView(Context context, SortedSet<StoryModelHome> storyModels, onStoryClickCallback callback) {
        super(context);
        this.storyModels = storyModels;
        this.mCallback = callback;
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflateViews();
    }

    /**
     * The layout is inflated even with no models, so an empty shelf still has its container.
     */
    private void inflateViews() {

        inflate(getContext(), R.layout.story_shelf_view, this);
        LinearLayout storiesLayout = (LinearLayout) findViewById(R.id.stories_layout);
        if (storyModels == null) {
            return;
        }

        int index = 0;
        for (final StoryModelHome storyModel : storyModels) {
            StoryBookView storyBookView = new StoryBookView(mContext, storyModel);
            // Uses the child's description as a format pattern filled with the 1-based position,
            // the total count and a fixed text; StoryBookView doubles % in titles so they survive
            // this step.
            storyBookView.setContentDescription(String.format(storyBookView.getContentDescription().toString(), (index + 1), storyModels.size(), "READ NEXT"));
            storyBookView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs only after the rebound animation ends, so navigation waits
                    // for the animation.
                    UiUtils.reboundAnimation(v, new OnAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mCallback != null) {
                                mCallback.onStoryClick(storyModel.id);
                            }
                        }
                    });
                }
            });
            storiesLayout.addView(storyBookView);
            index++;
        }
    }
}
