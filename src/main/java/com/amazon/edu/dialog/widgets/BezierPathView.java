/*
 * Abstract FrameLayout that builds a closed shape and passes it to a subclass's applyPath. The
 * shape has straight edges along three sides and a cubic Bezier curve along the fourth side, which
 * is chosen by direction. handleSizeChange turns the current size, offsets and multipliers into
 * stored points and invalidates. onDraw only rebuilds the path from those points and calls
 * applyPath before or after super.onDraw, as drawStep says. Every setter, updateCurve, hide, show
 * and each layout with changed bounds recompute the points, so the points never lag behind the
 * size or the curve settings.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.utils.UiUtils;

public abstract class BezierPathView extends FrameLayout {

    /**
     * Visibility flag toggled by hide() and show().
     */
    @SuppressWarnings("CanBeFinal")
    private boolean mIsVisible = true;

    public enum Direction {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public enum DrawStep {
        PRE, POST
    }

    /**
     * Rebuilt at the start of every onDraw. Subclasses read it inside applyPath, where it matches
     * the current points.
     */
    protected final Path path = new Path();

    private PointF bezierStartPoint = new PointF(0.0f, 0.0f);
    private PointF bezierEndPoint = new PointF(0.0f, 0.0f);

    private PointF bezierControlPoint1 = new PointF(0.0f, 0.0f);
    private PointF bezierControlPoint2 = new PointF(0.0f, 0.0f);

    private PointF framePoint1 = new PointF(0.0f, 0.0f);
    private PointF framePoint2 = new PointF(0.0f, 0.0f);

    /**
     * Stored in px, converted from dp. They shift the curve's two endpoints relative to the curved
     * edge, so with these negative defaults the ends sit 50 dp and 40 dp inside it.
     */
    private float startOffset = -UiUtils.dipToPx(getResources(), 50.0f);
    private float endOffset = -UiUtils.dipToPx(getResources(), 40.0f);

    private float c1Offset = UiUtils.dipToPx(getResources(), 30.0f);
    private float c2Offset = -UiUtils.dipToPx(getResources(), 80.0f);

    /**
     * These place the two control points along the curved edge, at one third and three quarters of
     * its length.
     */
    private float c1Multiplier = 1.0f / 3.0f;
    private float c2Multiplier = 3.0f / 4.0f;

    protected DrawStep drawStep = DrawStep.PRE;
    private Direction direction = Direction.BOTTOM;

    public BezierPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups skip onDraw by default. This re-enables it so that the path is drawn.
        setWillNotDraw(false);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BezierPathView);
        int directionIndex = ta.getInt(R.styleable.BezierPathView_direction, Direction.BOTTOM.ordinal());
        // The attribute value is used as an ordinal, so it must be 0 to 3 in the order LEFT, TOP,
        // RIGHT, BOTTOM. Any other value makes values() throw.
        direction = Direction.values()[directionIndex];
        ta.recycle();

        // Width and height are still 0 at this point, so the points start degenerate. onLayout
        // recomputes them once the view has bounds.
        handleSizeChange();
    }

    protected Direction getDirection() {
        return direction;
    }

    public BezierPathView(Context context) {
        this(context, null);
    }

    public BezierPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void hide() {
        mIsVisible = false;
        handleSizeChange();
    }

    public void show() {
        mIsVisible = true;
        handleSizeChange();
    }

    /**
     * Example for BOTTOM with w = 400, h = 200 and 1 px per dp: end is (400,160), frame points are
     * (400,0) and (0,0), start is (0,150). The controls are (133.3,230) and (300,120). The shape
     * covers the top of the view and has a wavy lower edge.
     */
    public void handleSizeChange() {
        switch (direction) {
            case TOP:
                bezierEndPoint = new PointF(0.0f, 0.0f + endOffset);
                framePoint1 = new PointF(0.0f, getHeight());
                framePoint2 = new PointF(getWidth(), getHeight());
                bezierStartPoint = new PointF(getWidth(), 0.0f + startOffset);

                bezierControlPoint1 = new PointF(getWidth() * c1Multiplier, 0.0f + c1Offset);
                bezierControlPoint2 = new PointF(getWidth() * c2Multiplier, 0.0f + c2Offset);
                break;
            case LEFT:
                bezierEndPoint = new PointF(0.0f + endOffset, getHeight());
                framePoint1 = new PointF(getWidth(), getHeight());
                framePoint2 = new PointF(getWidth(), 0.0f);
                bezierStartPoint = new PointF(0.0f + startOffset, 0.0f);

                bezierControlPoint1 = new PointF(0.0f + c1Offset, getHeight() * c1Multiplier);
                bezierControlPoint2 = new PointF(0.0f + c2Offset, getHeight() * c2Multiplier);
                break;
            case RIGHT:
                bezierEndPoint = new PointF(getWidth() + endOffset, 0.0f);
                framePoint1 = new PointF(0.0f, 0.0f);
                framePoint2 = new PointF(0.0f, getHeight());
                bezierStartPoint = new PointF(getWidth() + startOffset, getHeight());

                bezierControlPoint1 = new PointF(getWidth() + c1Offset, getHeight() * c1Multiplier);
                bezierControlPoint2 = new PointF(getWidth() + c2Offset, getHeight() * c2Multiplier);
                break;
            // Handles BOTTOM, which is also the default direction.
            default:
                bezierEndPoint = new PointF(getWidth(), getHeight() + endOffset);
                framePoint1 = new PointF(getWidth(), 0.0f);
                framePoint2 = new PointF(0.0f, 0.0f);
                bezierStartPoint = new PointF(0.0f, getHeight() + startOffset);

                bezierControlPoint1 = new PointF(getWidth() * c1Multiplier, getHeight() + c1Offset);
                bezierControlPoint2 = new PointF(getWidth() * c2Multiplier, getHeight() + c2Offset);
                break;
        }

        // Only schedules a redraw. The path itself is rebuilt from these points in onDraw.
        invalidate();
    }

    /**
     * Sets all six curve parameters and then recomputes once, instead of once per setter.
     */
    public void updateCurve(float startOffset, float endOffset,
                            float c1Offset, float c1Multiplier,
                            float c2Offset, float c2Multiplier) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.c1Offset = c1Offset;
        this.c1Multiplier = c1Multiplier;
        this.c2Offset = c2Offset;
        this.c2Multiplier = c2Multiplier;

        handleSizeChange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.moveTo(bezierEndPoint.x, bezierEndPoint.y);
        path.lineTo(framePoint1.x, framePoint1.y);
        path.lineTo(framePoint2.x, framePoint2.y);
        path.lineTo(bezierStartPoint.x, bezierStartPoint.y);
        path.cubicTo(bezierControlPoint1.x, bezierControlPoint1.y,
                bezierControlPoint2.x, bezierControlPoint2.y,
                bezierEndPoint.x, bezierEndPoint.y);
        path.close();

        // PRE runs applyPath before super.onDraw, and POST runs it after. Subclasses pick the step
        // in their constructors.
        if (drawStep == DrawStep.PRE) {
            applyPath(canvas);
        }

        super.onDraw(canvas);

        if (drawStep == DrawStep.POST) {
            applyPath(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Recomputes only when the bounds changed, since the points depend on width and height.
        if (changed) {
            handleSizeChange();
        }
    }

    /**
     * Called once per draw with the freshly built path. Implementations must not rely on the path
     * outside that call.
     */
    protected abstract void applyPath(Canvas canvas);

    //region Getters / Setters
    public float getStartOffset() {
        return startOffset;
    }

    /**
     * Each setter recomputes the points right away. Changing several values is better done through
     * updateCurve.
     */
    public void setStartOffset(float startOffset) {
        this.startOffset = startOffset;
        handleSizeChange();
    }

    public float getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(float endOffset) {
        this.endOffset = endOffset;
        handleSizeChange();
    }

    public float getC1Offset() {
        return c1Offset;
    }

    public void setC1Offset(float c1Offset) {
        this.c1Offset = c1Offset;
        handleSizeChange();
    }

    public float getC2Offset() {
        return c2Offset;
    }

    public void setC2Offset(float c2Offset) {
        this.c2Offset = c2Offset;
        handleSizeChange();
    }

    public float getC1Multiplier() {
        return c1Multiplier;
    }

    public void setC1Multiplier(float c1Multiplier) {
        this.c1Multiplier = c1Multiplier;
        handleSizeChange();
    }

    public float getC2Multiplier() {
        return c2Multiplier;
    }

    public void setC2Multiplier(float c2Multiplier) {
        this.c2Multiplier = c2Multiplier;
        handleSizeChange();
    }
    //endregion
}
