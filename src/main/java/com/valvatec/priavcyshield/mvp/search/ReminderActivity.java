/*
 * Static tips screen built from its layout. Its only behavior is closing itself when the back
 * button is tapped.
 */
package com.valvatec.priavcyshield.mvp.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;

/**
 * <p>
 * desc: 温馨提醒（防偷拍小贴士）
 * </p>
 */
public class ReminderActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int initLayout() {
        return R.layout.activity_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton mIvBack = findViewById(R.id.iv_back);
        // The activity itself is the listener, so onClick must match the view id before acting.
        mIvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
