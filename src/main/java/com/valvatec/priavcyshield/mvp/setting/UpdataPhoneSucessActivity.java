/*
 * Confirms that the phone number was changed. The back button only closes this screen. The text
 * link opens the main screen and closes the personal center and settings screens through their
 * static activity fields, so that back navigation skips them.
 */
package com.valvatec.priavcyshield.mvp.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;

/**
 * <p>
 * desc: 更换成功界面
 * </p>
 */

public class UpdataPhoneSucessActivity extends BaseActivity {
    @Override
    public int initLayout() {
        return R.layout.activity_updata_phone_sucess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton mIbBack = findViewById(R.id.iv_back);
        TextView mTvBackFace = findViewById(R.id.tv_back_face);
        mIbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTvBackFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(UpdataPhoneSucessActivity.this,MainActivity.class);
                startActivity(intent1);
                // Each static field is checked for null before finish() is called on it, because
                // calling it on a null field would throw.
                if(PersonCenterActivity.mActivity != null){
                    PersonCenterActivity.mActivity.finish();
                }
                if(SettingActivity.mActivity != null){
                    SettingActivity.mActivity.finish();
                }

                // This screen is finished last, after MainActivity has been started, so it does
                // not stay on the back stack.
                finish();
            }
        });
    }
}
