/*
 * A Glide transformation that first center-crops to the requested size through CenterCrop, then
 * rounds all four corners with one radius through TransformationUtils. Equality, the hash and the
 * disk cache key are all built from the radius and the corner type, so instances with equal
 * settings share cache entries and bitmaps.
 */
package com.valvatec.priavcyshield.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 居中裁剪后画圆角
 */
public class GlideRoundedCornersTransform extends CenterCrop {

    private static final String ID = "com.valvatec.priavcyshield.view.GlideRoundedCornersTransform";

    private final float mRadius;
    private final CornerType mCornerType;

    /**
     * ALL is the only value, and transform rounds all four corners.
     */
    public enum CornerType {
        ALL
    }

    public GlideRoundedCornersTransform(float radius, CornerType cornerType) {
        mRadius = radius;
        mCornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The crop to outWidth×outHeight happens first, so the radius is measured in pixels of the
        // final-size bitmap.
        Bitmap cropped = super.transform(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, cropped, mRadius, mRadius, mRadius, mRadius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundedCornersTransform
                && ((GlideRoundedCornersTransform) o).mRadius == mRadius
                && ((GlideRoundedCornersTransform) o).mCornerType == mCornerType;
    }

    @Override
    public int hashCode() {
        return (ID + mRadius + mCornerType).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // No separator is used: radius 8 with ALL appends 8.0ALL, since a float prints with a
        // decimal point.
        messageDigest.update((ID + mRadius + mCornerType).getBytes(Charset.forName("UTF-8")));
    }
}
