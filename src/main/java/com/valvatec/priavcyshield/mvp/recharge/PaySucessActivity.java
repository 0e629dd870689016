/*
 * Shows the purchased membership tier and price passed in the launching intent, and returns to
 * PersonCenterActivity when the back-home button is tapped. The tier extra maps 1, 2 and 3 to
 * fixed labels, and any other value shows an empty label.
 */
package com.valvatec.priavcyshield.mvp.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;

/**
 * <p>
 * desc: 支付成功界面
 * </p>
 */
public class PaySucessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int initLayout() {
        return R.layout.activity_pay_sucess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras default to 0, which gives an empty tier label and a price of 0.0.
        int viplever = intent.getIntExtra("viplever", 0);
        double vipprice = intent.getDoubleExtra("vipprice", 0);

        TextView mTvPayLever = findViewById(R.id.tv_pay_lever);
        TextView mTvPayPrice = findViewById(R.id.tv_pay_price);
        TextView mTvBackHome = findViewById(R.id.tv_back_home);

        String lever = "";
        if (viplever == 1) {
            lever = "会员月卡";
        } else if (viplever == 2) {
            lever = "会员季卡";
        } else if (viplever == 3) {
            lever = "至尊年卡";
        }
        mTvPayLever.setText(lever);
        // Concatenating a double prints its Java form, so 29.9 shows as ￥29.9 and 30 shows as
        // ￥30.0.
        mTvPayPrice.setText("￥" + vipprice);
        mTvBackHome.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back_home:
                //回到个人中心，关闭其上的购买页面
                Intent intent = new Intent(this, PersonCenterActivity.class);
                // CLEAR_TOP finishes every activity above an existing PersonCenterActivity.
                // SINGLE_TOP then hands the intent to that instance through onNewIntent instead of
                // recreating it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }
}
