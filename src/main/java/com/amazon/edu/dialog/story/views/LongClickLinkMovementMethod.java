package com.amazon.edu.dialog.story.views;

import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Turns touches on LongClickableSpan text into click, long-click, swipe-up and swipe-down
 * callbacks. On touch-down it finds the span under the finger, records the start point, and posts
 * two delayed runnables: one fires onLongClick, the other highlights and selects the span's text,
 * and each acts only if the finger has not moved too far. Move events only set the moved flag. On
 * release, if no long click fired, the travel distance chooses between a swipe and a click; then
 * the span, the selection and the pending runnables are cleared. There is one shared instance, so
 * every text view that uses it shares one pressed span and one gesture state.
 */
public class LongClickLinkMovementMethod extends LinkMovementMethod {
    /**
     * The long-press delay in milliseconds. The selection highlight uses the same delay, and both
     * runnables are posted on the same touch-down.
     */
    private static final int LONG_CLICK_MILLIS = 250;
    private static final int TEXT_SELECTED_MILLIS = LONG_CLICK_MILLIS;
    /**
     * The distance in pixels on either axis, measured from the touch-down point, beyond which the
     * touch counts as moved and the delayed long press and highlight do nothing.
     */
    private static final int LONG_TAP_MAX_MOVEMENT = 50;
    /**
     * A release counts as a swipe when horizontal drift is under MAX_DELTA_X and vertical travel
     * is over MIN_DELTA_Y.
     */
    private static final int MAX_DELTA_X = 200;
    private static final int MIN_DELTA_Y = 75;
    private boolean isLongFired = false;
    private boolean isMoved = false;

    private LongClickableSpan mPressedSpan;
    /**
     * new Handler() binds to the Looper of the thread that builds the singleton, and the delayed
     * runnables run on that thread.
     */
    private final Handler mHandler;

    private static LongClickLinkMovementMethod sInstance;

    // Touch-down position
    private int downX;
    private int downY;

    /**
     * The constructor is private, so all callers go through getInstance and share this instance
     * and its handler.
     */
    private LongClickLinkMovementMethod() {
        mHandler = new Handler();
    }

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LongClickLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        @SuppressWarnings("UnnecessaryLocalVariable") final int action = event.getAction();
        int x;
        int y;

        // The pressed highlight is dropped on every event; the selection runnable sets it again
        // only while the press is held.
        if (mPressedSpan != null)
            mPressedSpan.setPressed(false);

        switch (action) {
            case MotionEvent.ACTION_UP:
                // Because isMoved is set to true here, the isMoved part of the swipe test below
                // always holds on release, and the choice rests only on the distances.
                isMoved = true;
                if (mPressedSpan != null) {
                    // If the long click has already fired, the release triggers neither a swipe
                    // nor a click.
                    if(!isLongFired) {
                        x = Math.abs((int) event.getX() - downX);
                        y = Math.abs((int) event.getY() - downY);
                        // For example, touch-down at (100,100) and release at (150,300) gives x=50
                        // and y=200, which is a swipe down. Release at (120,130) gives y=30, which
                        // is not over 75, so it is a click.
                        if (isMoved && x < MAX_DELTA_X && y > MIN_DELTA_Y) {
                            // "Swipe" gestures
                            if (event.getY() > downY) {
                                // Swipe down
                                mPressedSpan.onSwipeDown();
                            } else {
                                // Swipe up
                                mPressedSpan.onSwipeUp();
                            }
                        } else {
                            // "Click" gesture
                            mPressedSpan.onClick(widget);
                        }
                    }
                    mPressedSpan.setPressed(false);
                    mPressedSpan = null;
                    Selection.removeSelection(buffer);
                }
                // A null token removes every pending callback on this handler, including both
                // runnables posted on touch-down.
                mHandler.removeCallbacksAndMessages(null);
                break;
            case MotionEvent.ACTION_DOWN:
                // This may be null when the touch is not on a span; both runnables are still
                // posted, but they check for null.
                mPressedSpan = getPressedSpan(widget, buffer, event);
                isLongFired = false;
                isMoved = false;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // The long-click runnable is queued before the selection runnable with the same
                // delay, so it runs first.
                mHandler.postDelayed(buildLongClickRunnable(widget), LONG_CLICK_MILLIS);
                mHandler.postDelayed(buildSelectedRunnable(buffer), TEXT_SELECTED_MILLIS);
                break;
            // A cancel marks the touch as moved and drops the pending runnables, but mPressedSpan
            // stays set until a later event.
            case MotionEvent.ACTION_CANCEL:
                isMoved = true;
                mHandler.removeCallbacksAndMessages(null);
                break;
            // Position is not updated here, so distance is always measured from the touch-down
            // point.
            case MotionEvent.ACTION_MOVE:
                x = Math.abs((int) event.getX() - downX);
                y = Math.abs((int) event.getY() - downY);
                if (x > LONG_TAP_MAX_MOVEMENT || y > LONG_TAP_MAX_MOVEMENT) {
                    isMoved = true;
                }
                break;
            // Other actions are passed to LinkMovementMethod only when a span is pressed; after
            // that the span and the selection are cleared.
            default:
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(false);
                    super.onTouchEvent(widget, buffer, event);
                }
                mPressedSpan = null;
                Selection.removeSelection(buffer);
                break;
        }
        // Returning true consumes every touch event, including touches that are not on any span.
        return true;
    }

    /**
     * The runnable reads mPressedSpan and isMoved when it runs, not when it is posted, so a move
     * in between stops the long click.
     */
    private Runnable buildLongClickRunnable(final TextView widget) {
        return new Runnable() {
            @Override
            public void run() {
                if (mPressedSpan != null && !isMoved) {
                    isLongFired = true;
                    mPressedSpan.onLongClick(widget);
                }
            }
        };
    }

    private Runnable buildSelectedRunnable(final Spannable buffer) {
        return new Runnable() {
            @Override
            public void run() {
                if (mPressedSpan != null && !isMoved) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(mPressedSpan),
                            buffer.getSpanEnd(mPressedSpan));
                }
            }
        };
    }

    /**
     * Maps the touch to a text offset: it subtracts the padding, adds the scroll, picks the line
     * from the vertical position, then picks the nearest character offset on that line. Because
     * the nearest offset is used, a touch past the end of a line can still hit the span at that
     * line's end.
     */
    private LongClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        final Layout layout = textView.getLayout();
        final int line = layout.getLineForVertical(y);
        final int off = layout.getOffsetForHorizontal(line, x);

        // An empty range at the offset matches spans that cover it. When two spans meet at that
        // offset, the first one returned is used.
        final LongClickableSpan[] link = spannable.getSpans(off, off, LongClickableSpan.class);
        return link.length > 0 ? link[0] : null;
    }
}
