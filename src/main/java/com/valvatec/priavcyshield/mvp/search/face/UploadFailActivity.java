/*
 * Shows an upload-failure screen: it restyles the white title bar with a dark title colour and a
 * black back icon, and routes taps on the back icon and the retry text to one click handler that
 * closes the screen.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;

public class UploadFailActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = findViewById(R.id.tv_title_white);
        title.setText("上传失败");
        ImageView back = findViewById(R.id.iv_back_white);
        title.setTextColor(getResources().getColor(R.color.color_0));

        back.setOnClickListener(this);
        // Swaps in the black back icon so it matches the dark title colour set above.
        back.setImageDrawable(getResources().getDrawable(R.mipmap.icon_back_black));

        TextView tvAgain = findViewById(R.id.tv_upload_again);
        tvAgain.setOnClickListener(this);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_upload_fail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both views fall through to finish(), so tapping retry only returns to the previous
            // screen.
            case R.id.iv_back_white:
            case R.id.tv_upload_again:
                finish();
                break;
        }
    }
}
