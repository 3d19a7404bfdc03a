/*
 * Wraps an AppCompatRatingBar so that a screen reader can focus each star on its own. The real bar
 * is hidden from accessibility. On top of it sits a row of plain views, one per star, each with a
 * spoken description. When the rating changes, the inner bar calls back into this view. The change
 * is forwarded to the optional listener, the descriptions are rewritten to append the current
 * rating, and the rating is announced on user changes when isVoiceViewEnabled is false. onLayout
 * sizes the placeholder row so that each view lines up with one star of the inner bar.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;

import java.util.ArrayList;

public class AccessibleRatingBar extends FrameLayout implements RatingBar.OnRatingBarChangeListener {
    private AppCompatRatingBar mRatingBar;

    private LinearLayout mStarsWrapper;
    private ArrayList<View> mStarViews;
    private OnRatingBarChangeListener mListener;

    public AccessibleRatingBar(final Context context) {
        this(context, null);
    }

    public AccessibleRatingBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.ratingBarStyle);
    }

    @SuppressWarnings("WeakerAccess")
    public AccessibleRatingBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The inner bar gets the same attrs and style, so XML settings such as the star count
        // apply to it. The loop below and onLayout both read getNumStars from it.
        mRatingBar = new AppCompatRatingBar(context, attrs, defStyleAttr);
        mRatingBar.setOnRatingBarChangeListener(this);

        mStarsWrapper = new LinearLayout(context);
        mStarViews = new ArrayList<>();

        mRatingBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        FrameLayout.LayoutParams wrapperLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        mStarsWrapper.setLayoutParams(wrapperLayout);

        // The inner bar and the wrapper are hidden from accessibility, so a screen reader reaches
        // only the per-star views.
        mRatingBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mRatingBar.setVisibility(View.VISIBLE);

        mStarsWrapper.setVisibility(View.VISIBLE);
        mStarsWrapper.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // One accessible placeholder view per star, carrying its own description
        for (int i = 0; i < mRatingBar.getNumStars(); ++i) {
            final int starCount = i + 1;
            String starWord = "star";
            if (starCount != 1) {
                starWord += "s";
            }
            View view = new View(context);
            StringBuilder descriptionBuilder = new StringBuilder()
                    .append(starCount)
                    .append(" ")
                    .append(starWord)
                    .append(". Changes your rating to ")
                    .append(starCount)
                    .append(" ")
                    .append(starWord)
                    .append(".");
            view.setContentDescription(descriptionBuilder.toString());
            view.setVisibility(View.VISIBLE);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // Copies this view's traversal ordering as it stands at construction, and only when
            // the API level is above LOLLIPOP.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                view.setAccessibilityTraversalBefore(getAccessibilityTraversalBefore());
                view.setAccessibilityTraversalAfter(getAccessibilityTraversalAfter());
            }

            mStarViews.add(view);
            mStarsWrapper.addView(view);
        }

        // Added in this order, so the star views sit above the rating bar in the FrameLayout.
        addView(mRatingBar);
        addView(mStarsWrapper);

        // make sure I get events
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom) {
        // super.onLayout runs first so the inner bar's width is final before the star widths are
        // derived from it.
        super.onLayout(changed, left, top, right, bottom);

        for (View v : mStarViews) {
            // Each view gets half a star slot as width and the other half as end margin. Example:
            // a 300 px bar with 5 stars gives 60 px per star, so each view is 30 px wide with a 30
            // px margin, and the five span 300 px.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mRatingBar.getWidth() / mRatingBar.getNumStars() / 2, this.getHeight());
            // Below JELLY_BEAN_MR1 no end margin is set, so the views are only given their width
            // and height.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Log.d("devTag", "TODO: this needs to be addressed");
            } else {
                layoutParams.setMarginEnd(mRatingBar.getWidth() / mRatingBar.getNumStars() / 2);
            }
            v.setLayoutParams(layoutParams);
        }
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        mListener = listener;
    }

    public void setRating(float rating) {
        // Goes through the inner bar, which calls onRatingChanged with fromUser false. The
        // descriptions are updated, but nothing is announced.
        mRatingBar.setRating(rating);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (mListener != null) {
            mListener.onRatingChanged(ratingBar, rating, fromUser);
        }
        // Math.round rounds halves up, so a rating of 3.5 is reported as 4.
        int starRating = Math.round(rating);
        String prefixMessage = "You rated: " + starRating + " of five stars.";

        // starCount runs one ahead of i, so each view's prefix matches the one built in the
        // constructor, with the current-rating sentence appended.
        for (int i = 0, starCount = 1; i < mStarViews.size(); ++i, ++starCount) {
            String starWord = "star";
            if (starCount != 1) {
                starWord += "s";
            }
            StringBuilder descriptionBuilder = new StringBuilder()
                    .append(starCount)
                    .append(" ")
                    .append(starWord)
                    .append(". Changes your rating to ")
                    .append(starCount)
                    .append(" ")
                    .append(starWord)
                    .append(". ")
                    .append(prefixMessage);
            mStarViews.get(i).setContentDescription(descriptionBuilder.toString());
        }

        // Announces only changes made by the user, and only when isVoiceViewEnabled returns false.
        if (fromUser && !DialogApplication.getUtils().isVoiceViewEnabled()) {
            announceForAccessibility(prefixMessage);
        }
    }

    /**
     * Mirrors RatingBar's listener signature. The ratingBar argument is the inner
     * AppCompatRatingBar, not this wrapper.
     */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);
    }
}
