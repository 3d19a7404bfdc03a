/*
 * Clips a bitmap to a rounded rectangle of its own full size with anti-aliasing, then strokes an
 * optional border along the same outline. The corner radius is appended to the base id (class name
 * plus border values), so Glide keeps separate results per radius.
 */
package com.amazon.edu.dialog.bitmaps.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.DimenRes;

import com.amazon.edu.dialog.utils.UiUtils;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GlideRoundedCornerTransformation extends GlideTransformation {
    private final float mCornerRadius;

    /**
     * Both sizes are dimension ids. A borderSize of 0 means no border and skips the resource
     * lookup. The border color is fixed to black.
     */
    public GlideRoundedCornerTransformation(Context context, @DimenRes int cornerRadius, @DimenRes int borderSize) {
        super(context);
        mCornerRadius = context.getResources().getDimension(cornerRadius);
        if(borderSize == 0) {
            setBorderSize(0);
        } else {
            setBorderSize(context.getResources().getDimension(borderSize));
        }
        setBorderColor(Color.BLACK);
    }

    /**
     * The radius is in pixels. The border keeps the base defaults of size 0, so none is drawn.
     */
    public GlideRoundedCornerTransformation(Context context, float cornerRadius) {
        super(context);
        mCornerRadius = cornerRadius;
    }

    /**
     * borderColor is a hex string converted by UiUtils.colorFromHexString.
     */
    public GlideRoundedCornerTransformation(Context context, float cornerRadius, float borderSize, String borderColor) {
        this(context, cornerRadius);
        setBorderSize(borderSize);
        setBorderColor(UiUtils.colorFromHexString(borderColor));
    }

    @Override
    public String getId() {
        return super.getId() + "-" + mCornerRadius;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        final Bitmap source = resource.get();
        final int width = source.getWidth();
        final int height = source.getHeight();

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final Bitmap bitmap = blankBitmap(width, height);
        final RectF rectangleBounds = new RectF(0f, 0f, width, height);

        final Canvas canvas = new Canvas(bitmap);
        // No cropping or scaling happens, so the output matches the source size.
        canvas.drawRoundRect(rectangleBounds, mCornerRadius, mCornerRadius, paint);

        drawRectangleBorder(canvas, rectangleBounds, mCornerRadius);

        return BitmapResource.obtain(bitmap, mBitmapPool);
    }
}
