/*
 * Crops a bitmap to a centered square with side min(width, height), paints it as an anti-aliased
 * circle, then strokes an optional border on the circle's edge. A shader shifted to the square's
 * offset supplies the pixels. The target comes from blankBitmap and is returned wrapped with the
 * shared pool.
 */
package com.amazon.edu.dialog.bitmaps.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GlideCircleTransformation extends GlideTransformation {
    /**
     * Both arguments are resource ids, resolved here into a color and a pixel size.
     */
    public GlideCircleTransformation(Context context, @ColorRes int borderColor, @DimenRes int borderSize) {
        super(context);
        setBorderColor(context.getResources().getColor(borderColor));
        setBorderSize(context.getResources().getDimension(borderSize));
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        final int size = getSquareDimensions(source);

        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // For a 200x100 source the side is 100, so dx is 50 and dy is 0, and the shader is shifted
        // left by 50 to draw the middle columns.
        final int dx = (source.getWidth() - size) / 2;
        final int dy = (source.getHeight() - size) / 2;

        if (dx != 0 || dy != 0) {
            final Matrix matrix = new Matrix();
            matrix.setTranslate(-dx, -dy);
            shader.setLocalMatrix(matrix);
        }

        final Bitmap bitmap = blankBitmap(size, size);
        final float centerCoordinate = size / 2f;

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        final Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(centerCoordinate, centerCoordinate, centerCoordinate, paint);

        // The stroke is centered on a circle of radius size/2, so only its inner half falls inside
        // the bitmap.
        drawCircleBorder(canvas, centerCoordinate, centerCoordinate, centerCoordinate);

        return BitmapResource.obtain(bitmap, mBitmapPool);
    }
}
