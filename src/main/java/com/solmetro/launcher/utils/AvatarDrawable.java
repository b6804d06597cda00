/*
 * Draws a bitmap stretched over the drawable's bounds, as a rectangle or an oval. It paints with a
 * bitmap shader whose matrix maps the bitmap onto the bounds, recomputed on each bounds change, so
 * draw only fills the shape. A null bitmap draws nothing and reports no intrinsic size.
 */
package com.solmetro.launcher.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A user's photo, drawn square or cut to a circle.
 */
public class AvatarDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private boolean circular;

    public AvatarDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect r) {
        bounds.set(r);
        if (bitmap != null) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // FILL scales each axis on its own, so a 200x100 bitmap in 50x50 bounds is squeezed
            // rather than cropped; the oval is a circle only when the bounds are square.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bounds, android.graphics.Matrix.ScaleToFit.FILL);
            paint.getShader().setLocalMatrix(m);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        if (circular) {
            canvas.drawOval(bounds, paint);
        } else {
            canvas.drawRect(bounds, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is Drawable's value for no intrinsic size.
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the oval leaves the corners clear and alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
