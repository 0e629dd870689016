/*
 * Screen showing one fixed explanation drawable at full size, with a back button that simply
 * finishes the activity.
 */
package com.valvatec.priavcyshield.mvp.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;

/**
 * <p>
 * desc: 离线搜索说明大图
 * </p>
 */
public class BigImageActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int initLayout() {
        return R.layout.activity_big_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up after super.onCreate, where BaseActivity has already set the layout
        // from initLayout.
        ImageButton mIvBack = findViewById(R.id.iv_back);
        ImageView mIvBigImage = findViewById(R.id.iv_big_image);
        mIvBigImage.setImageResource(R.drawable.ex_offline_explain);
        mIvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Switching on the view id lets one listener serve the whole screen, and only the back
        // button is registered.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
