/*
 * A Glide transformation that blurs by downscaling and then box-blurring. The source is drawn into
 * a pooled bitmap shrunk by the sampling factor. A row blur then writes its output transposed, so
 * a second row blur works on the original columns and transposes back. Radius and sampling decide
 * equality, the hash and the disk cache key, so each setting gets its own cache entries.
 */
package com.valvatec.priavcyshield.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 模糊效果：先按 sampling 缩小，再对像素做横竖两遍盒式模糊
 */
public class BlurTransformation extends BitmapTransformation {

    private static final String ID = "com.valvatec.priavcyshield.view.BlurTransformation";

    private final int mRadius;
    private final int mSampling;

    public BlurTransformation(int radius, int sampling) {
        mRadius = radius;
        mSampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division, with Math.max keeping at least 1 pixel: a 100×30 source at sampling 40
        // gives 2×1. A sampling of 0 throws ArithmeticException.
        int width = Math.max(1, toTransform.getWidth() / mSampling);
        int height = Math.max(1, toTransform.getHeight() / mSampling);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling makes a draw at the origin shrink the whole source into
        // the small bitmap, and the filter flag smooths the downscale.
        canvas.scale(1f / mSampling, 1f / mSampling);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first call writes row-blurred pixels into temp, transposed to height×width. Passing
        // height and width swapped makes the second call blur the original columns and transpose
        // back into pixels.
        blurRows(pixels, temp, width, height, mRadius);
        blurRows(temp, pixels, height, width, mRadius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 对 in（w×h）的每一行做盒式模糊，结果转置写入 out（h×w）
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        // Each output is the average of 2r+1 samples. Indices past either edge clamp to the first
        // or last pixel of the row, so edge pixels are counted more than once.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            // Seeds the window for x = 0: with r = 2, indices -2 to 2 clamp to pixels 0, 0, 0, 1
            // and 2.
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift gives alpha 0 to 255, so an opaque pixel adds 255 rather than
                // a negative number.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Each channel sum divided by div stays within 0 to 255, so the packed channels
                // cannot spill into each other.
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // The window slides from [x-r, x+r] to [x-r+1, x+r+1] by adding the entering pixel
                // and removing the leaving one, so each step costs the same whatever r is.
                int add = in[row + Math.min(x + r + 1, w - 1)];
                int sub = in[row + Math.max(x - r, 0)];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation
                && ((BlurTransformation) o).mRadius == mRadius
                && ((BlurTransformation) o).mSampling == mSampling;
    }

    @Override
    public int hashCode() {
        return (ID + mRadius + mSampling).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The dots keep radius 1 with sampling 23 apart from radius 12 with sampling 3. hashCode
        // lacks them and may collide there, but equals still tells the two apart.
        messageDigest.update((ID + "." + mRadius + "." + mSampling).getBytes(Charset.forName("UTF-8")));
    }
}
