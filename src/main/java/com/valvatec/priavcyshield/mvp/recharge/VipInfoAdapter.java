/*
 * Feeds a banner carousel with drawable ids. It builds one full-size, fit-center ImageView per
 * holder and sets the id for each position on bind.
 */
package com.valvatec.priavcyshield.mvp.recharge;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * 会员等级卡片轮播
 */
public class VipInfoAdapter extends BannerAdapter<Integer, VipInfoAdapter.ImageHolder> {

    public VipInfoAdapter(List<Integer> images) {
        super(images);
    }

    @Override
    public ImageHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // ViewPager2 要求子项宽高为 MATCH_PARENT
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER scales the whole card to fit without cropping, unlike the center-cropped
        // pages in SamplePagerAdapter.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ImageHolder(imageView);
    }

    @Override
    public void onBindView(ImageHolder holder, Integer data, int position, int size) {
        // Holders are reused across items, so the resource has to be set on every bind, using the
        // drawable id passed in as data.
        holder.imageView.setImageResource(data);
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ImageHolder(ImageView view) {
            super(view);
            imageView = view;
        }
    }
}
