/*
 * Turns raw touches on a view into story gestures. Each touch event goes to a GestureDetector. The
 * detector's GestureListener maps taps, long presses and flings onto calls to a
 * StoryGestureDetectedListener. The listener base class supplies empty defaults, so callers
 * override only the callbacks they care about.
 */
package com.amazon.edu.dialog.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.edu.dialog.story.views.MessageTextView;

public class DialogOnTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public DialogOnTouchListener(Context context, StoryGestureDetectedListener listener) {
        gestureDetector = new GestureDetector(context, new GestureListener(listener));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The result is whatever the detector reports. GestureListener.onDown always returns true,
        // so every gesture's down event counts as consumed and the rest of that gesture keeps
        // arriving.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Every callback is an empty method rather than abstract, so a subclass overrides only the
     * events it handles.
     */
    public static abstract class StoryGestureDetectedListener {
        public void onTap(int messageIndex) {
        }

        public void onWordTapped(String wordSelected) {
        }

        public void onMessageTextViewTapped(MessageTextView messageTextView) {
        }

        public void onLongTap(MotionEvent e) {
        }

        public void onWordSelected(String wordSelected) {
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }

        public void onSwipeRight() {
        }
    }
}
