package com.valvatec.priavcyshield.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 居中裁剪后按 CornerType 画圆角
 */
public class GlideRoundedCornersTransform extends CenterCrop {

    private static final String ID = "com.valvatec.priavcyshield.view.GlideRoundedCornersTransform";

    private final float mRadius;
    private final CornerType mCornerType;

    public enum CornerType {
        ALL, TOP, BOTTOM
    }

    public GlideRoundedCornersTransform(float radius, CornerType cornerType) {
        mRadius = radius;
        mCornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = super.transform(pool, toTransform, outWidth, outHeight);
        float top = mCornerType == CornerType.BOTTOM ? 0 : mRadius;
        float bottom = mCornerType == CornerType.TOP ? 0 : mRadius;
        return TransformationUtils.roundedCorners(pool, cropped, top, top, bottom, bottom);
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
        messageDigest.update((ID + mRadius + mCornerType).getBytes(Charset.forName("UTF-8")));
    }
}
