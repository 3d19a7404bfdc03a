/*
 * Mirrors a bitmap left to right into a new bitmap of the same size, using a scale of -1 on x.
 */
package com.amazon.edu.dialog.bitmaps.transformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GlideFlipHorizontalTransformation extends GlideTransformation {
    public GlideFlipHorizontalTransformation(Context context) {
        super(context);
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        final Bitmap src = resource.get();
        final Matrix matrix = new Matrix();

        // Pivoting at the center keeps the flipped image inside the original bounds instead of
        // moving it to negative x.
        matrix.postScale(-1, 1, src.getWidth()*.5f, src.getHeight()*.5f);
        final Bitmap bitmap = Bitmap.createBitmap(src , 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        return BitmapResource.obtain(bitmap, mBitmapPool);
    }
}
