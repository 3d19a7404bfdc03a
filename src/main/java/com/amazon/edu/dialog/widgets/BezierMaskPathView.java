/*
 * Fills the shared Bezier shape with a solid color, then clips the canvas to it. The PRE draw step
 * runs this before super.onDraw, so later drawing in the same pass is limited to the shape. The
 * color comes from the fillColor attribute and defaults to black.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.amazon.edu.dialog.R;

public class BezierMaskPathView extends BezierPathView {
    private int mColor;
    private Paint paint;

    public BezierMaskPathView(Context context) {
        this(context, null);
    }

    public BezierMaskPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezierMaskPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BezierPathView);
        // mColor only seeds the paint. setColor changes the paint directly and leaves this field
        // as it was.
        mColor = ta.getColor(R.styleable.BezierPathView_fillColor, Color.BLACK);
        ta.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mColor);

        drawStep = DrawStep.PRE;
    }

    @Override
    protected void applyPath(Canvas canvas) {
        canvas.drawPath(path, paint);
        // The clip comes after the fill, so the fill itself is not affected. Only drawing after
        // this call is restricted to the path.
        canvas.clipPath(path);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // handleSizeChange recomputes the points and invalidates, which makes the new color appear
        // on the next draw.
        handleSizeChange();
    }
}
