/*
 * Supplies a ViewPager with one full-size, center-cropped ImageView for each drawable id in the
 * given list. The pager calls instantiateItem to build and attach a page. It uses the returned
 * view itself as that page's key and later hands the same key to destroyItem to detach it, so the
 * page count is the list size.
 */
package com.valvatec.priavcyshield.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 引导页：每页一张图片
 */
public class SamplePagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<Integer> mImages;

    public SamplePagerAdapter(Context context, List<Integer> images) {
        mContext = context;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This works because instantiateItem returns the ImageView itself as the key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(mImages.get(position));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
