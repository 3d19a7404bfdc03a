/*
 * Wraps a progress pie and two icons inflated from a layout. Progress reads and writes go to the
 * inner bar. The open/closed setter shows exactly one of the two icons.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;

public class CircularProgressMenu extends FrameLayout {
    private CircleProgressBar mProgress;
    private ImageView mOpenImage;
    private ImageView mCloseImage;

    public CircularProgressMenu(Context context) {
        this(context, null);
    }

    public CircularProgressMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from the constructor, so a subclass override runs before that subclass's own field
     * initialisers.
     */
    protected void init() {
        inflate(getContext(), R.layout.circular_progress_menu, this);
        mProgress = (CircleProgressBar) findViewById(R.id.progressMenuBar);
        mOpenImage = (ImageView) findViewById(R.id.openImage);
        mCloseImage = (ImageView) findViewById(R.id.closeImage);
    }

    public void setProgress(float progress) {
        mProgress.setProgress(progress);
        invalidate();
    }

    public float getProgress() {
        return mProgress.getProgress();
    }

    /**
     * Open shows openImage and hides closeImage; closed does the reverse. GONE also removes the
     * hidden icon from layout.
     */
    public void setOpenStatus(boolean isOpen) {
        mCloseImage.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        mOpenImage.setVisibility(isOpen ? View.VISIBLE : View.GONE);
    }
}
