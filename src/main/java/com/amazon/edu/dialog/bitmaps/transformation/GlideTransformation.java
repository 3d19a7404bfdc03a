/*
 * Base for Glide bitmap transformations. It holds Glide's BitmapPool, a border color and size, and
 * helpers that subclasses call in order: take a target from blankBitmap, draw into it, then stroke
 * a border with drawCircleBorder or drawRectangleBorder. getId joins the class name with the
 * border values, so changing a border through the setters changes the id.
 */
package com.amazon.edu.dialog.bitmaps.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public abstract class GlideTransformation implements Transformation<Bitmap> {
    protected static final int DEFAULT_BORDER_COLOR = 0;
    protected static final float DEFAULT_BORDER_SIZE = 0f;

    protected final BitmapPool mBitmapPool;

    protected int borderColor = DEFAULT_BORDER_COLOR;
    protected float borderSize = DEFAULT_BORDER_SIZE;

    public GlideTransformation(Context context) {
        // Uses the pool of the Glide instance obtained for this context.
        this(Glide.get(context).getBitmapPool());
    }

    public GlideTransformation(BitmapPool pool) {
        mBitmapPool = pool;
        // These calls reapply the field defaults of color 0 and size 0, already set by the
        // initializers before the constructor body runs.
        setBorderColor(borderColor);
        setBorderSize(borderSize);
    }

    @Override
    public String getId() {
        return getClass().getSimpleName() + "-" + borderColor + "-" + borderSize;
    }

    public void setBorderColor(final int borderColor) { this.borderColor = borderColor; }

    public void setBorderSize(final float borderSize) { this.borderSize = borderSize; }

    protected Bitmap blankBitmap(int width, int height) {
        // Reuses a pooled bitmap of the exact size and BitmapCache.BITMAP_CONFIG when the pool has
        // one, and otherwise allocates a new one.
        Bitmap bitmap = mBitmapPool.get(width, height, BitmapCache.BITMAP_CONFIG);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(width, height, BitmapCache.BITMAP_CONFIG);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            }
        }

        return bitmap;
    }

    protected int getSquareDimensions(final Bitmap source) {
        return Math.min(source.getWidth(), source.getHeight());
    }

    protected void drawCircleBorder(Canvas canvas, final float cX, final float cY, final float radius) {
        // A size of 0 or less draws nothing.
        if(borderSize > 0) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);

            canvas.drawCircle(cX, cY, radius, paint);
        }
    }

    protected void drawRectangleBorder(Canvas canvas, final RectF rect, final float radius) {
        if(borderSize > 0) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);

            // Insets by half the stroke minus one pixel. With borderSize 4 on a 100x80 rect, the
            // path is (1, 1, 99, 79), so the stroke covers x from -1 to 3 on the left and 97 to
            // 101 on the right.
            final RectF insideRect = new RectF(rect.left + borderSize / 2 - 1, rect.top + borderSize / 2 - 1, rect.right - borderSize / 2 + 1, rect.bottom - borderSize / 2 + 1);

            canvas.drawRoundRect(insideRect, radius, radius, paint);
        }
    }
}
