/*
 * The size set through setTextSize is kept as the upper bound. fitText steps down from it 1 px at
 * a time until fits accepts a size or the minimum is reached. It applies the result through the
 * superclass, so the bound is not overwritten. Fitting reruns when the text, view size, minimum or
 * maximum changes.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * Text view that shrinks its text, down to a minimum size, until the text fits its width
 * (no word broken across lines), its maximum number of lines and, when fixed, its height.
 */
public class AutoFitTextView extends TextView {

    private static final int DEFAULT_MIN_TEXT_SIZE_SP = 8;

    private TextPaint mFitPaint;
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFitPaint = new TextPaint();
        // The text size at construction becomes the upper bound until setTextSize is called.
        mMaxTextSize = getTextSize();
        mMinTextSize = spToPx(DEFAULT_MIN_TEXT_SIZE_SP);
    }

    /**
     * @param minTextSize smallest text size, in sp, the text may shrink to
     */
    public void setMinTextSize(int minTextSize) {
        // Converted from sp to px here, so the loop compares pixels with pixels.
        mMinTextSize = spToPx(minTextSize);
        fitText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText();
        }
    }

    private void fitText() {
        // onTextChanged runs from the super constructor before the fields are set
        if (mFitPaint == null) {
            return;
        }
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first layout the width is 0, so fitting waits for onSizeChanged.
        if (width <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // A wrap_content height grows with the text, so only a fixed height limits it; 0 tells
        // fits to skip the height check.
        int height = params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                ? getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom() : 0;

        float size = mMaxTextSize;
        while (size > mMinTextSize && !fits(size, width, height)) {
            // Example: a 40 px maximum and a 16 px minimum try 40, 39, 38 and so on, stopping at
            // the first size that fits, or at 16 if none does.
            size -= 1;
        }
        // Math.max keeps a fractional step from going under the minimum. With a max of 20.5 and a
        // min of 16, the loop ends at 15.5 and 16 is applied.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
    }

    private boolean fits(float size, int width, int height) {
        CharSequence text = getText();
        // Copies the view's paint so typeface and style match what is drawn, without touching the
        // real paint's size.
        mFitPaint.set(getPaint());
        mFitPaint.setTextSize(size);
        // Each word must fit on a line by itself, since a wider word would be broken across lines.
        for (String word : text.toString().split("\\s+")) {
            if (mFitPaint.measureText(word) > width) {
                return false;
            }
        }
        StaticLayout layout = new StaticLayout(text, mFitPaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // More lines than the maximum means the text would be cut off.
        if (layout.getLineCount() > getMaxLines()) {
            return false;
        }
        return height <= 0 || layout.getHeight() <= height;
    }

    private float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
}
