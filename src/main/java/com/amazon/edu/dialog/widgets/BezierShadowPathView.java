/*
 * Draws a soft shadow along the shared Bezier shape after super.onDraw has run, using the POST
 * draw step. The shape is filled through a BlurMaskFilter with OUTER style, so only the blurred
 * halo outside the edge shows. The path is first shifted one pixel away from the curved side. The
 * blur radius comes from the blur attribute, falling back to the shadowBlur dimension resource.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.amazon.edu.dialog.R;

public class BezierShadowPathView extends BezierPathView {
    /**
     * The 20 is overwritten in the constructor by the attribute or resource value.
     */
    private Float mBlur = 20.f;
    private Paint paint;

    public BezierShadowPathView(Context context) {
        this(context, null);
    }

    public BezierShadowPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezierShadowPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BezierPathView);

        // The blur attribute is read as a float, defaulting to R.dimen.shadowBlur
        TypedValue outValue = new TypedValue();
        // Resolves the resource into a TypedValue, whose float is used only when the blur
        // attribute is absent.
        getContext().getResources().getValue(R.dimen.shadowBlur, outValue, true);
        mBlur = ta.getFloat(R.styleable.BezierPathView_blur, outValue.getFloat());
        ta.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        // With OUTER, only the blurred area outside the shape is painted and the inside stays
        // clear.
        paint.setMaskFilter(new BlurMaskFilter(mBlur, BlurMaskFilter.Blur.OUTER));
        // A software layer is used so that the blur mask filter takes effect when drawing.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

        drawStep = DrawStep.POST;
    }

    @Override
    protected void applyPath(Canvas canvas) {
        // Works on a copy, so the offset never shifts the shared path used elsewhere.
        Path shadowPath = new Path(path);
        switch (getDirection()) {
            case RIGHT:
                // Each shift moves the shape 1 px toward its straight sides. For RIGHT the curve
                // lies near the right edge, so the copy moves left.
                shadowPath.offset(-1.0f, 0.0f);
                break;
            case LEFT:
                shadowPath.offset(1.0f, 0.0f);
                break;
            case TOP:
                shadowPath.offset(0.0f, 1.0f);
                break;
            default:
                shadowPath.offset(0.0f, -1.0f);
        }

        canvas.drawPath(shadowPath, paint);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // handleSizeChange is used here only to invalidate, so the new shadow color is drawn.
        handleSizeChange();
    }
}
