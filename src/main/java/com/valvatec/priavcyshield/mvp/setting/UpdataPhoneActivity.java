/*
 * Screen for changing the account's phone number. It shows the stored number, takes a new number
 * and a verification code, and runs a 60-second countdown on the get-code button after each send.
 * Sending the code is a direct Retrofit call. Submitting goes through a SettingModel built with
 * this activity as its SettingView. The activity supplies the trimmed phone and code through its
 * getters and gets the result back in onPhoneSucess or onError. The countdown timer is made once
 * in onCreate and cancelled in onDestroy.
 */
package com.valvatec.priavcyshield.mvp.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.setting.model.SettingModel;
import com.valvatec.priavcyshield.mvp.setting.view.SettingView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ScreenUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>
 * desc: 更换手机号界面
 * </p>
 */

public class UpdataPhoneActivity extends BaseActivity
        implements View.OnClickListener,SettingView {
    /**
     * Created once in onCreate and restarted on each send; it is never replaced.
     */
    private MyCounTime mCountDownTimer;
    /**
     * 60000 ms in steps of 1000 ms gives about sixty ticks of the countdown label.
     */
    private long millisInFuture = 60000;
    private long countDownInterval = 1000;

    private EditText mEtPhone;
    private EditText mEtVerifyCode;
    private TextView mTvVerifyCode;

    private SettingModel mSettingModel;

    @Override
    public int initLayout() {
        return R.layout.activity_updata_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model receives this activity both as a context and as its SettingView.
        mSettingModel = new SettingModel(this,this);
        ImageView mIvBack = findViewById(R.id.iv_back_white);
        TextView mTvTitle = findViewById(R.id.tv_title_white);
        mTvTitle.setText("更换手机号");
        mTvTitle.setTextColor(getResources().getColor(R.color.color_0));
        mIvBack.setOnClickListener(this);

        TextView mTvMyPhone = findViewById(R.id.tv_my_phone);
        mEtPhone = findViewById(R.id.et_phone);
        mEtVerifyCode = findViewById(R.id.et_verify_code);
        mTvVerifyCode = findViewById(R.id.tv_verify_code);
        CardView mCvCommit = findViewById(R.id.cv_commit);
        TextView mTvDontGetCode = findViewById(R.id.tv_donot_getcode);

        // Timer lengths come from the fields above, so changing them changes the countdown length
        // and step.
        mCountDownTimer = new MyCounTime(millisInFuture,countDownInterval);

        mCvCommit.setOnClickListener(this);
        mTvDontGetCode.setOnClickListener(this);
        mTvVerifyCode.setOnClickListener(this);

        SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME,Activity.MODE_PRIVATE);
        String phone = sp.getString(AppConstant.SP_PHONENUMBER,"");
        // Shows the number saved in shared preferences, or an empty string if none is stored.
        mTvMyPhone.setText(phone);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks and onFinish from updating the button after the screen is gone.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back_white:
                finish();
                break;
            case R.id.cv_commit:
                // The phone is checked before the code, so with both fields empty the user is
                // asked for the phone first.
                if(!TextUtils.isEmpty(mEtPhone.getText().toString().trim())){
                    if(!TextUtils.isEmpty(mEtVerifyCode.getText().toString().trim())){
                        mSettingModel.updataPhone();
                    }else {
                        Toast.makeText(this,"请输入验证码！",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this,"请输入手机号码！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_donot_getcode:
                dialogShow();
                break;
            case R.id.tv_verify_code:
                // Only the phone number is needed to request a code; an empty field shows a toast
                // and starts no countdown.
                if(!TextUtils.isEmpty(mEtPhone.getText().toString().trim())){
                    sendCode();
                }else {
                    Toast.makeText(this,"请输入手机号码！",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * desc:收不到验证码弹框
     */
    private void dialogShow(){
        final Dialog dialog = DialogUtil.bottomDialog(this, R.layout.item_psd, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        View tv_getcode_again = dialog.findViewById(R.id.tv_getcode_again);
        View tv_contactus = dialog.findViewById(R.id.tv_contactus);
        View ll_cancle = dialog.findViewById(R.id.ll_cancle);


        tv_getcode_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Reuses the get-code click path only when the button is clickable, so resending
                // during a countdown is ignored instead of restarting it.
                if (mTvVerifyCode.isClickable()) UpdataPhoneActivity.this.onClick(mTvVerifyCode);
            }
        });

        tv_contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                contactus();
            }
        });
        ll_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * desc:联系我们
     */
    private void contactus(){
        // Dialog width is four-fifths of the screen, computed as width * 4 / 5 in integer math.
        final Dialog dialog = DialogUtil.showDialog(this, R.layout.item_contactus,ScreenUtil.getScreenWidth(this) * 4/5, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText("感谢您的使用,意见或建议请发送至邮箱support@mail.example");
        View tv_ok = dialog.findViewById(R.id.tv_ok_dialog);
        View mIbClose = dialog.findViewById(R.id.ib_close_dialog);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        mIbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    /**
     * desc:获取验证码
     */
    private void sendCode() {
        // The countdown starts before the request and runs whether the send succeeds or fails.
        mCountDownTimer.start();
        RetrofitUtils.getInstance(this).sendPhoneCode(mEtPhone.getText().toString().trim()).enqueue(new Callback<PhoneCodeBean>() {
            @Override
            public void onResponse(Call<PhoneCodeBean> call, Response<PhoneCodeBean> response) {
                // A response without a body, such as a non-2xx reply, shows no message.
                if(response.body() != null){
                    // Success is decided by the code field in the body, not by the HTTP status;
                    // any other code shows the server's error text.
                    if(response.body().getCode() == 200){
                        Toast.makeText(UpdataPhoneActivity.this,"验证码发送成功！",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(UpdataPhoneActivity.this,response.body().getError(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PhoneCodeBean> call, Throwable t) {
                Toast.makeText(UpdataPhoneActivity.this,"验证码发送失败！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public String getConfirm_pwd() {
        // This screen has no password fields, so both password getters return null.
        return null;
    }

    @Override
    public String getPwd() {
        return null;
    }

    @Override
    public String getPhone() {
        // Trimmed the same way as in the empty check in onClick, so the validated value is the one
        // returned.
        return mEtPhone.getText().toString().trim();
    }

    @Override
    public String getVerifyCode() {
        return mEtVerifyCode.getText().toString().trim();
    }

    @Override
    public void onSucess(ResultBean rb) {

    }

    @Override
    public void onPhoneSucess(ResultBean rb) {
        // Code 200 opens the success screen; other codes show the server's error; a null result
        // shows nothing.
        if(rb != null){
            if(rb.getCode() == 200){
                startActivity(new Intent(UpdataPhoneActivity.this,UpdataPhoneSucessActivity.class));
            }else {
                Toast.makeText(this,rb.getError(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Any failure gives the same generic network message.
        Toast.makeText(this,"网络异常，请稍后重试！",Toast.LENGTH_SHORT).show();
    }


    /**
     * Drives the get-code button: disabled with a seconds label while counting, re-enabled with
     * its original label at the end.
     */
    private class MyCounTime extends CountDownTimer{

        public MyCounTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override
        public void onTick(long l) {
            // Set on every tick, so the button stays unclickable for the whole countdown.
            mTvVerifyCode.setClickable(false);
            // Integer division floors the remaining time; the first tick at about 59990 ms shows
            // 59秒.
            mTvVerifyCode.setText(l/1000 + "秒");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));
        }

        @Override
        public void onFinish() {
            // Restores the button so the next tap can start a new send.
            mTvVerifyCode.setClickable(true);
            mTvVerifyCode.setText("获取验证码");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));
            // The label was just set to the same text, so the check passes and this activity is
            // attached again as the button's click listener.
            if(mTvVerifyCode.getText().toString().equals("获取验证码")){
                mTvVerifyCode.setOnClickListener(UpdataPhoneActivity.this);
            }
        }
    }
}
