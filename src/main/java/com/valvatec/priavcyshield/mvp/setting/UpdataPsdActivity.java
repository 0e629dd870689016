/*
 * Lets the user reset a password with a phone number, an SMS code and a new password typed twice.
 * All clicks go through one onClick. The code button sends the SMS request and starts a 60-second
 * countdown that disables the button. The commit button validates the fields locally and then
 * hands off to SettingModel. SettingModel reads the inputs back through the SettingView getters
 * and reports through onSucess or onError, which show a toast and close the screen on success. The
 * title comes from the psdtype extra of the starting intent.
 */
package com.valvatec.priavcyshield.mvp.setting;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.setting.model.SettingModel;
import com.valvatec.priavcyshield.mvp.setting.view.SettingView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>
 * desc: 修改密码/忘记密码界面
 * </p>
 */

public class UpdataPsdActivity extends BaseActivity
        implements View.OnClickListener, SettingView {
    /**
     * Created once in onCreate and reused for every code request. It is cancelled in onDestroy so
     * that ticks stop touching the view once the screen is gone.
     */
    private MyCounTime mCountDownTimer;
    /**
     * 60 s in total with 1 s ticks. onTick divides the remaining milliseconds by 1000, so 59500 ms
     * shows as 59秒.
     */
    private long millisInFuture = 60000;
    private long countDownInterval = 1000;

    private EditText mEtPhone;
    private EditText mEtVerifyCode;
    private EditText mEtPassward;
    private EditText mEtConfirmPassward;
    private TextView mTvVerifyCode;

    private SettingModel mSettingModel;

    @Override
    public int initLayout() {
        return R.layout.activity_updata_psd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the listeners are registered, because the commit branch calls it.
        mSettingModel = new SettingModel(this, this);
        ImageView mIvBack = findViewById(R.id.iv_back_white);
        TextView mTvTitle = findViewById(R.id.tv_title_white);
        // A missing extra gives null, which the TextView shows as empty text.
        mTvTitle.setText(getIntent().getStringExtra("psdtype"));
        mIvBack.setOnClickListener(this);

        mEtPhone = findViewById(R.id.et_phone);
        mEtVerifyCode = findViewById(R.id.et_verify_code);
        mTvVerifyCode = findViewById(R.id.tv_verify_code);
        mEtPassward = findViewById(R.id.et_passward);
        mEtConfirmPassward = findViewById(R.id.et_confirm_passward);
        CardView mCvCommit = findViewById(R.id.cv_commit);

        mCountDownTimer = new MyCounTime(millisInFuture, countDownInterval);

        mCvCommit.setOnClickListener(this);
        mTvVerifyCode.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_white:
                finish();
                break;
            case R.id.cv_commit:
                // Checks run in order and stop at the first failure, so each click shows at most
                // one toast. For example, with phone and code filled but both password fields
                // empty, only the new-password prompt appears. All getters trim, so input of
                // spaces only counts as empty, and passwords that differ only in outer spaces
                // count as equal.
                if (TextUtils.isEmpty(getPhone())) {
                    Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(getVerifyCode())) {
                    Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(getPwd())) {
                    Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(getConfirm_pwd())) {
                    Toast.makeText(this, "请再次输入新密码！", Toast.LENGTH_SHORT).show();
                } else if (!getPwd().equals(getConfirm_pwd())) {
                    Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
                } else {
                    mSettingModel.updataPsd();
                }
                break;
            case R.id.tv_verify_code:
                // Only emptiness is checked here. Any non-empty text is sent to the server as the
                // phone number.
                if (!TextUtils.isEmpty(getPhone())) {
                    sendCode();
                } else {
                    Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * desc:获取验证码
     */
    private void sendCode() {
        // The button is disabled and the countdown started before the request is sent, so repeated
        // taps can't queue more requests. The countdown keeps running even if the request fails,
        // and only onFinish enables the button again.
        mTvVerifyCode.setEnabled(false);
        mCountDownTimer.start();
        RetrofitUtils.getInstance(this).sendPhoneCode(getPhone()).enqueue(new Callback<PhoneCodeBean>() {
            @Override
            public void onResponse(Call<PhoneCodeBean> call, Response<PhoneCodeBean> response) {
                // A response without a body shows no toast.
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        Toast.makeText(UpdataPsdActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UpdataPsdActivity.this, response.body().getError(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PhoneCodeBean> call, Throwable t) {
                Toast.makeText(UpdataPsdActivity.this, "验证码发送失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public String getPwd() {
        return mEtPassward.getText().toString().trim();
    }

    @Override
    public String getConfirm_pwd() {
        return mEtConfirmPassward.getText().toString().trim();
    }

    @Override
    public String getPhone() {
        return mEtPhone.getText().toString().trim();
    }

    @Override
    public String getVerifyCode() {
        return mEtVerifyCode.getText().toString().trim();
    }

    @Override
    public void onSucess(ResultBean rb) {
        if (rb != null) {
            if (rb.getCode() == 200) {
                Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, rb.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPhoneSucess(ResultBean rb) {
    }

    @Override
    public void onError(Throwable throwable) {
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }


    /**
     * Drives the code button's label. It shows the remaining whole seconds on each tick and
     * restores the button when time runs out.
     */
    private class MyCounTime extends CountDownTimer {

        public MyCounTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            mTvVerifyCode.setText(l / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            mTvVerifyCode.setEnabled(true);
            mTvVerifyCode.setText("获取验证码");
        }
    }
}
