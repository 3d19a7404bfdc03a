package com.amazon.edu.dialog.story.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A word of a story message that reacts to taps, long presses and vertical swipes
 * (see {@link LongClickLinkMovementMethod}).
 */
public abstract class LongClickableSpan extends ClickableSpan {

    private static final int PRESSED_BACKGROUND_COLOR = Color.argb(0x40, 0x00, 0x7A, 0xFF);

    private boolean mIsPressed;

    public abstract void onLongClick(View widget);

    public abstract void onSwipeDown();

    public abstract void onSwipeUp();

    public void setPressed(boolean isPressed) {
        mIsPressed = isPressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // words keep the message's own colour and are not underlined like links
        ds.setUnderlineText(false);
        ds.bgColor = mIsPressed ? PRESSED_BACKGROUND_COLOR : Color.TRANSPARENT;
    }
}
