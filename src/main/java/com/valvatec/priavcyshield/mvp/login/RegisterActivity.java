/*
 * Registration screen that collects a phone number, an SMS code and a password entered twice,
 * checks them locally, and hands the request to LoginModel. LoginModel reads the inputs back
 * through the LoginView getters and answers through the onSucess/onError callbacks. onCreate also
 * starts independent lookups that fill shared fields: OpenInstall install data sets mChannelCode
 * and mMethod, a worker thread fills mOaid, and below Android 10, once the permission is granted,
 * mImei is read. Requesting a code starts a 60-second countdown that locks the button. A
 * successful registration stores the token and phone in SharedPreferences and opens MainActivity.
 */
package com.valvatec.priavcyshield.mvp.login;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.oaid.OaidClient;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ChannelBean;
import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.RegiteBean;
import com.valvatec.priavcyshield.mvp.login.model.LoginModel;
import com.valvatec.priavcyshield.mvp.login.view.LoginView;
import com.valvatec.priavcyshield.utils.DevicesUtil;
import com.valvatec.priavcyshield.utils.ExecutorManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, LoginView {
    private EditText mEtPhone;
    private EditText mEtVerifyCode;
    private TextView mTvVerifyCode;
    private EditText mEtPassward;
    private LoginModel mLoginModel;
    private EditText mEtConfirmPasswar;
    private MyCounTime mCountDownTimer;
    /**
     * Countdown length and tick period in milliseconds: 60000 / 1000 gives one tick per second for
     * one minute.
     */
    private long millisInFuture = 60000;
    private long countDownInterval = 1000;
    private String mChannelCode;
    private String mImei;
    /**
     * Written by the worker thread started in onCreate and read on the UI thread by getOaid, hence
     * volatile; it stays null until that fetch stores a value.
     */
    private volatile String mOaid;
    /**
     * Set from the OpenInstall custom data; null until that callback runs, or when the data yields
     * no bean.
     */
    private String mMethod;

    /**
     * Receives OpenInstall wake-up data; the handler body is empty, so passing intents to it only
     * lets the library process them.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenInstall.getWakeUp(getIntent(),wakeUpAdapter);
        TextView mTvTitle = findViewById(R.id.tv_title);
        mTvTitle.setText("注册");
        ImageView mIvBack = findViewById(R.id.iv_back);
        TextView mTvRegister = findViewById(R.id.tv_register);
        mEtPhone = findViewById(R.id.et_phone);
        mEtVerifyCode = findViewById(R.id.et_verify_code);
        mTvVerifyCode = findViewById(R.id.tv_verify_code);
        mEtPassward = findViewById(R.id.et_passward);
        mEtConfirmPasswar = findViewById(R.id.et_confirm_passward);
        TextView mTvAgreemene = findViewById(R.id.tv_agreement);
        // The timer is built once and reused; each start() restarts the same 60-second run.
        mCountDownTimer = new MyCounTime(millisInFuture, countDownInterval);
        // LoginModel keeps this activity as both context and view, so it reads the form fields
        // through the getters below at the moment a request is built.
        mLoginModel = new LoginModel(this, this);
        mTvRegister.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mTvVerifyCode.setOnClickListener(this);
        mTvAgreemene.setOnClickListener(this);

        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData installData) {
                Log.e("OpenInstall123456", "getInstall : installData = " + installData.toString());
                //获取渠道数据
                mChannelCode = installData.getChannel();
                //获取自定义数据
                Gson gson = new Gson();
                // Gson returns null for a null or empty data string, which the check below covers.
                ChannelBean channelBean = gson.fromJson(installData.getData(), ChannelBean.class);
                if (channelBean!=null){
                    mMethod = channelBean.getMethod();
                }
            }
        });
        // The OAID fetch runs off the main thread; until it stores a value, getOaid sends an empty
        // string.
        ExecutorManager.run(() -> {
            OaidClient oaidClient = new OaidClient(this, 1000, TimeUnit.SECONDS);
            OaidClient.Info oaidInfo = oaidClient.fetch();
            if (oaidInfo != null) {
                mOaid = oaidInfo.getId();
            }
        });
        // The IMEI is only requested below Android 10; on newer versions, or when the permission
        // is denied, mImei stays null and getImei returns "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Acp.getInstance(this).request(new AcpOptions.Builder()
                    .setPermissions(Manifest.permission.READ_PHONE_STATE)
                    .build(), new AcpListener() {
                @Override
                public void onGranted() {
                    mImei = DevicesUtil.getIMEI(RegisterActivity.this);
                }

                @Override
                public void onDenied(List<String> permissions) {

                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this existing instance is also passed to OpenInstall for
        // wake-up handling.
        OpenInstall.getWakeUp(intent, wakeUpAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wakeUpAdapter = null;
        // Cancelling stops onTick/onFinish from touching the views of a destroyed activity.
        mCountDownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_agreement:
                Uri uri = Uri.parse("http://downloadtest.agreement.example/serve.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.tv_register:
                // Fields are checked in the order phone, code, password, confirmation, and only
                // the first empty one is reported; only emptiness is tested here, while the phone
                // format check lives in the verify-code branch.
                if (!TextUtils.isEmpty(mEtPhone.getText().toString())) {
                    if (!TextUtils.isEmpty(mEtVerifyCode.getText().toString())) {
                        if (!TextUtils.isEmpty(mEtPassward.getText().toString())) {
                            if (!TextUtils.isEmpty(mEtConfirmPasswar.getText().toString())) {
                                // registe still compares the two passwords before anything is
                                // sent.
                                registe();
                            } else {
                                Toast.makeText(RegisterActivity.this, "请确认密码！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(RegisterActivity.this, "请输入手机验证码！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_verify_code:
                if (!TextUtils.isEmpty(mEtPhone.getText().toString())) {
                    // For example "13812345678" passes, while "12345678901" gets a toast and no
                    // request is sent.
                    if (isPhone(mEtPhone.getText().toString())) {
                        mLoginModel.getVerifycode();
                        // The countdown starts right after the request is enqueued, without
                        // waiting for the server's answer, so the button stays locked even if
                        // sending fails.
                        mCountDownTimer.start();
                    } else {
                        Toast.makeText(RegisterActivity.this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_register;
    }

    @Override
    public String getPhone() {
        // The phone is returned untrimmed, while getVerifycode trims its input.
        return mEtPhone.getText().toString();
    }

    @Override
    public String getVerifycode() {
        return mEtVerifyCode.getText().toString().trim();
    }

    @Override
    public String getPassward() {
        return mEtPassward.getText().toString();
    }

    @Override
    public String getconfirmPwd() {
        return mEtConfirmPasswar.getText().toString();
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getOaid() {
        // Null and empty both become "", so the request carries an empty string rather than null
        // for the OAID.
        if (TextUtils.isEmpty(mOaid)) {
            return "";
        }
        return mOaid;
    }

    @Override
    public String getImei() {
        if (TextUtils.isEmpty(mImei)) {
            return "";
        }
        return mImei;
    }

    @Override
    public String getAppOs() {
        // Fixed value sent as the "os" field of each request.
        return "0";
    }

    @Override
    public void onSucess(PhoneCodeBean phoneCodeBean) {
        // A response whose code is not 200 shows nothing here, and the countdown keeps running.
        if (phoneCodeBean != null && phoneCodeBean.getCode() == 200) {
            Toast.makeText(RegisterActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSucess(RegiteBean regiteBean) {
        if (regiteBean != null) {
            if (regiteBean.getCode() == 200) {
                Toast.makeText(RegisterActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                // Both strings go into one editor and are saved together by the single commit,
                // which writes synchronously before MainActivity is opened.
                SharedPreferences preferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(AppConstant.SP_TOKEN, regiteBean.getData().getToken());
                editor.putString(AppConstant.SP_PHONENUMBER, regiteBean.getData().getUser_info().getPhone()).commit();
                // After reporting the registration to OpenInstall, this screen is replaced by
                // MainActivity, so pressing back does not return to it.
                OpenInstall.reportRegister();
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Any code other than 200 shows the server's error text instead.
                Toast.makeText(this, regiteBean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSucess(LoginBean loginBean) {

    }

    @Override
    public void onError(Throwable e) {
        // Transport failures and HTTP responses without a parsed body both arrive here and get the
        // same generic message.
        Toast.makeText(RegisterActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    private void registe() {
        // Compares the raw strings, so a difference in whitespace counts as a mismatch.
        if (mEtPassward.getText().toString().equals(mEtConfirmPasswar.getText().toString())) {
            mLoginModel.register();
        } else {
            Toast.makeText(RegisterActivity.this, "两次输入的密码不同，请重新输入！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 手机号验证
     *
     * @param str
     * @return 验证通过返回true
     */
    public static boolean isPhone(String str) {
        Pattern p;
        Matcher m;
        // Accepts exactly 11 digits: a three-digit prefix from the listed ranges (130–139,
        // 150–153, 155–159, 166, 170–178, 180–189, 198–199, 145 or 147) followed by any 8 digits;
        // "15412345678" fails because 154 is excluded.
        p = Pattern.compile("^((13[0-9])|(15[0-35-9])|(166)|(17[0-8])|(18[0-9])|(19[8-9])|(147)|(145))\\d{8}$");
        // 验证手机号
        m = p.matcher(str);
        return m.matches();
    }

    /**
     * Drives the verify-code button: while counting it shows the remaining seconds and ignores
     * clicks, and at the end it restores the label.
     */
    private class MyCounTime extends CountDownTimer {
        public MyCounTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mTvVerifyCode.setClickable(false);
            // Integer division floors the remaining time, so 45500 ms left shows "45秒".
            mTvVerifyCode.setText(millisUntilFinished / 1000 + "秒");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));
        }

        @Override
        public void onFinish() {
            // Making the view clickable again and re-attaching the listener lets the user request
            // another code.
            mTvVerifyCode.setClickable(true);
            mTvVerifyCode.setText("获取验证码");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));
            if (mTvVerifyCode.getText().toString().equals("获取验证码")) {
                mTvVerifyCode.setOnClickListener(RegisterActivity.this);
            }
        }
    }
}
