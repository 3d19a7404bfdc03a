/*
 * Draws a filled pie chart: first a full background disc, then a wedge in the progress colour
 * whose sweep is the configured sweep angle scaled by progress. The start and sweep angles come
 * from XML attributes and default to 180 and -180 degrees. setProgress stores the value and
 * requests a redraw.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.amazon.edu.dialog.R;

public class CircleProgressBar  extends View {
    private Paint paint;
    private Paint bgpaint;
    private float startAngle = 180.0f;
    private float sweepAngle = -180.0f;
    private float progress = 0.0f;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CircleProgressBar);
        startAngle = attributes.getFloat(R.styleable.CircleProgressBar_startAngle, 180.0f);
        sweepAngle = attributes.getFloat(R.styleable.CircleProgressBar_sweepAngle, -180.0f);
        attributes.recycle();

        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.progress_color));

        bgpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgpaint.setStyle(Paint.Style.FILL);
        bgpaint.setColor(getResources().getColor(R.color.bg_progress_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the whole view bounds, so a non-square view draws an ellipse.
        RectF rectf = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawArc(rectf, 0, 360, true, bgpaint);
        // The sweep is sweepAngle times progress. With the defaults and progress 0.5 it is -90
        // degrees, running from nine o'clock counterclockwise on screen to six o'clock. Progress
        // is not clamped here.
        canvas.drawArc(rectf, startAngle, sweepAngle * progress, true, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return this.progress;
    }
}
