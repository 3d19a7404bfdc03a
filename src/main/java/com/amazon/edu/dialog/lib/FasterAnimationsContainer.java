/*
 * Plays a frame animation on an ImageView by setting one drawable resource per frame and posting
 * the next step on a main-thread Handler after that frame's duration. start resets to the first
 * frame. Each step loops back to frame 0 unless run-once is set. stop cancels the pending step and
 * tells the listener once.
 */
package com.amazon.edu.dialog.lib;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame animation on an ImageView that sets one drawable at a time, rather than holding every
 * frame the way an AnimationDrawable does. Several containers may share one ImageView.
 */
public class FasterAnimationsContainer {

    public interface OnAnimationStoppedListener {
        void onAnimationStopped();
    }

    private static class Frame {
        @DrawableRes final int resId;
        final int durationMillis;

        Frame(@DrawableRes int resId, int durationMillis) {
            this.resId = resId;
            this.durationMillis = durationMillis;
        }
    }

    private final ImageView mImageView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Frame> mFrames = new ArrayList<>();
    private boolean mRunOnce;
    private boolean mRunning;
    private int mIndex;
    private OnAnimationStoppedListener mListener;

    /**
     * Each run advances mIndex, shows that frame and posts itself again after the frame's
     * duration; a run already queued when stop is called returns at once because mRunning is
     * false.
     */
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mIndex++;
            if (mIndex >= mFrames.size()) {
                // In run-once mode with 3 frames, indexes 0, 1 and 2 are shown and the step at
                // index 3 stops; with no frames at all, start stops straight away and the listener
                // still hears of it.
                if (mRunOnce || mFrames.isEmpty()) {
                    stop();
                    return;
                }
                mIndex = 0;
            }
            Frame frame = mFrames.get(mIndex);
            mImageView.setImageResource(frame.resId);
            mHandler.postDelayed(this, frame.durationMillis);
        }
    };

    public FasterAnimationsContainer(ImageView imageView) {
        mImageView = imageView;
    }

    public void setRunOnce(boolean runOnce) {
        mRunOnce = runOnce;
    }

    public void addAllFrames(@DrawableRes int[] resIds, int frameMillis) {
        for (int resId : resIds) {
            mFrames.add(new Frame(resId, frameMillis));
        }
    }

    public void setOnAnimationStoppedListener(OnAnimationStoppedListener listener) {
        mListener = listener;
    }

    public void start() {
        // Clears any pending step first, so a restart never leaves two chains of frames running.
        mHandler.removeCallbacks(mNextFrame);
        mRunning = true;
        // Set to -1 so the immediate run below increments it to frame 0.
        mIndex = -1;
        mNextFrame.run();
    }

    public void stop() {
        mHandler.removeCallbacks(mNextFrame);
        // The listener hears only a change from running to stopped, so a second stop call reports
        // nothing.
        if (mRunning) {
            mRunning = false;
            if (mListener != null) {
                mListener.onAnimationStopped();
            }
        }
    }
}
