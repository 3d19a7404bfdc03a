/*
 * Classifies gestures reported by a GestureDetector and forwards each one to a single
 * StoryGestureDetectedListener. Confirmed single taps and long presses map straight to TAP and
 * LONG_TAP. A fling is classified by its dominant axis: it becomes a swipe only when both its
 * distance and its velocity pass the thresholds, and otherwise it falls back to TAP. Every
 * classified gesture funnels through gesture(), which turns the enum into the matching listener
 * call and does nothing when the listener is null.
 */
package com.amazon.edu.dialog.utils;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final String TAG = "GestureListener";
    /**
     * Both thresholds are compared against raw MotionEvent coordinates and velocities, so they are
     * in pixels and pixels per second, not dp.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public enum Gesture {
        TAP,
        LONG_TAP,
        SWIPE_UP,
        SWIPE_DOWN,
        SWIPE_RIGHT
    }

    private final DialogOnTouchListener.StoryGestureDetectedListener listener;

    public GestureListener(DialogOnTouchListener.StoryGestureDetectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        gesture(Gesture.TAP);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        gesture(Gesture.LONG_TAP, e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here keeps the detector receiving the rest of the gesture, which the
        // later tap and fling callbacks depend on.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // If "false" is returned, the system assumes the event is not consumed
        if (e1 == null || e2 == null) {
            return false;
        }

        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            float absDiffX = Math.abs(diffX);
            float absDiffY = Math.abs(diffY);

            // The dominant axis wins. Example: a move from (0,0) to (150,40) at velocityX 500
            // gives absDiffX 150 > absDiffY 40, and 150 > 100 and 500 > 100, so diffX > 0 yields
            // SWIPE_RIGHT. The same move leftward passes the thresholds but matches no branch, so
            // nothing is sent.
            if (absDiffX > absDiffY) {
                if (absDiffX > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        gesture(Gesture.SWIPE_RIGHT);
                    }
                } else {
                    // A fling too short or too slow on its dominant axis is reported as a tap.
                    gesture(Gesture.TAP);
                }
            } else {

                if (absDiffY > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        gesture(Gesture.SWIPE_DOWN);
                    } else {
                        gesture(Gesture.SWIPE_UP);
                    }

                } else {
                    gesture(Gesture.TAP);
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by the listener callbacks are logged and swallowed here, so they
            // never reach the detector.
            Log.e(TAG,"Exception in onFling: " + e.getMessage());
            e.printStackTrace();
        }
        // Returns false on every path, including after a gesture has been dispatched.
        return false;
    }

    private void gesture(Gesture gesture) {
        gesture(gesture, null);
    }

    private void gesture(Gesture gesture, MotionEvent e) {
        if (listener != null) {
            switch (gesture) {
                case TAP:
                    // Passes -1 as the message index because no index is known at this level.
                    listener.onTap(-1);
                    break;
                case LONG_TAP:
                    listener.onLongTap(e);
                    break;
                case SWIPE_DOWN:
                    listener.onSwipeDown();
                    break;
                case SWIPE_UP:
                    listener.onSwipeUp();
                    break;
                case SWIPE_RIGHT:
                    listener.onSwipeRight();
                    break;
            }
        }
    }
}
