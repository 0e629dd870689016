/*
 * Drives a phone-number login screen with two modes, SMS code and password, chosen by two tabs
 * that swap which input rows are visible and record the mode in loginStyle. During creation it
 * gathers a channel value from the install attribution callback, an OAID through
 * ExecutorManager.run and, if permission is granted, the IMEI. The LoginView getters hand these
 * values and the trimmed form fields to LoginModel. Replies are handled by the onSucess overloads
 * and onError. A successful login saves the token and phone number to shared preferences, opens
 * MainActivity and finishes this screen after a short delay.
 */
package com.valvatec.priavcyshield.mvp.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.oaid.OaidClient;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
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
import com.valvatec.priavcyshield.mvp.setting.UpdataPsdActivity;
import com.valvatec.priavcyshield.utils.DevicesUtil;
import com.valvatec.priavcyshield.utils.ExecutorManager;
import com.valvatec.priavcyshield.utils.DialogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginView {
    private TextView  mTvCodeLogin;
    private TextView mTvPsdLogin;
    //0--code 1--psd
    private int loginStyle=0;
    private LinearLayout mLlRegisterPsd;
    private RelativeLayout mRlRegisterPsd;
    //验证码
    private RelativeLayout mRlRegisterCode;
    private LoginModel mLoginModel;
    //电话号码 密码 验证码
    private EditText mEtPhone;
    private EditText mEtVerifyCode;
    private EditText mEtPassward;
    private TextView mTvVerifyCode;
    /**
     * Created once in onCreate from the two values below. It is cancelled in onDestroy so no tick
     * touches the views after the activity is gone.
     */
    private MyCounTime mCountDownTimer;
    /**
     * 60 * 1000 = 60,000 ms, which gives a 60-second resend lockout ticking every 1,000 ms.
     */
    private long millisInFuture=60*1000;
    private long countDownInterval=1000;
    private Dialog mLoadingDialog;
    //渠道号
    private String mMethod;
    /**
     * volatile because it is written inside the task given to ExecutorManager.run and read by
     * getOaid.
     */
    private volatile String mOaid;
    /**
     * Stays null below API 23 or when READ_PHONE_STATE is refused. getImei turns that into an
     * empty string.
     */
    private String mImei;
    private TextView mTvForgetPsd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView mTitle=findViewById(R.id.tv_title);
        mTitle.setText("手机登录");
        ImageView mBack=findViewById(R.id.iv_back);
        //登录方式
        mTvCodeLogin=findViewById(R.id.tv_code_login);
        mTvPsdLogin=findViewById(R.id.tv_psd_login);
        mLlRegisterPsd=findViewById(R.id.ll_register_psd);
        //密码
        mRlRegisterPsd=findViewById(R.id.rl_register_psd);
        //验证码
        mRlRegisterCode=findViewById(R.id.rl_register_code);

        //登录按钮
        TextView mTvLogin=findViewById(R.id.tv_login);
        //电话号码 密码 验证码
        mEtPhone=findViewById(R.id.et_phone);
        mEtVerifyCode=findViewById(R.id.et_verify_code);
        mTvVerifyCode=findViewById(R.id.tv_verify_code);
        mEtPassward=findViewById(R.id.et_passward);
        //忘记密码 协议
        mTvForgetPsd=findViewById(R.id.tv_forget_psd);

        TextView mTvAgreement = findViewById(R.id.tv_agreement);


        // Created once with an empty message and reused. Code login shows it, and the login reply
        // and error callbacks close it.
        mLoadingDialog = DialogUtil.createLoadingDialog(this,"");
        mCountDownTimer=new MyCounTime(millisInFuture,countDownInterval);
        // The model receives this activity both as context and as LoginView, so it can read the
        // form through the getters below.
        mLoginModel=new LoginModel(this,this);
        mBack.setOnClickListener(this);

        //验证码登录 0--code 1--psd
        mTvCodeLogin.setTag("0");
        mTvPsdLogin.setTag("1");

        mTvCodeLogin.setOnClickListener(this);
        mTvPsdLogin.setOnClickListener(this);
        mTvLogin.setOnClickListener(this);
        mTvVerifyCode.setOnClickListener(this);
        mTvForgetPsd.setOnClickListener(this);
        mTvAgreement.setOnClickListener(this);



        //获取渠道数据
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
//获得数据
                String bindData = appData.getData();
                ChannelBean channelBean = new Gson().fromJson(bindData, ChannelBean.class);
                if (channelBean!=null){
                    mMethod=channelBean.getMethod();
                }

            }
        });
        //获取oaid
        ExecutorManager.run(new Runnable() {
            @Override
            public void run() {
                OaidClient client = new OaidClient(LoginActivity.this, 1000, TimeUnit.SECONDS);
                OaidClient.Info fetch = client.fetch();
                if(fetch != null){
                    mOaid=fetch.getId();
                }
            }
        });
        //获取IMEI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Acp.getInstance(this).request(
                    new AcpOptions.Builder().setPermissions(Manifest.permission.READ_PHONE_STATE
                    ).build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            mImei= DevicesUtil.getIMEI(LoginActivity.this);
                        }
                        @Override
                        public void onDenied(List<String> permissions) {
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops onTick and onFinish from updating mTvVerifyCode after teardown.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_code_login: //验证码登录
                // Code tab: enlarges and bolds this tab, shrinks the other, hides both password
                // rows and shows the code row. The underline follows the active tab, and resource
                // 0 clears the other tab's background.
                loginStyle=0;
                mTvCodeLogin.setTextSize(17);
                mTvCodeLogin.setTextColor(getResources().getColor(R.color.color_0));
                mTvCodeLogin.setTypeface(Typeface.DEFAULT_BOLD); //字体加粗
                mTvPsdLogin.setTextSize(11);
                mTvPsdLogin.setTextColor(getResources().getColor(R.color.color_6));
                mTvPsdLogin.setTypeface(Typeface.DEFAULT);//字体不加粗

                mLlRegisterPsd.setVisibility(View.GONE);
                mRlRegisterPsd.setVisibility(View.GONE);
                mRlRegisterCode.setVisibility(View.VISIBLE);
                mTvCodeLogin.setBackgroundResource(R.drawable.text_underline);
                mTvPsdLogin.setBackgroundResource(0);

                break;
            case R.id.tv_psd_login:
                // Mirror of the code tab: the password rows become visible, the code row is hidden
                // and the underline moves to this tab.
                loginStyle=1;
                mTvPsdLogin.setTextSize(17);
                mTvPsdLogin.setTextColor(getResources().getColor(R.color.color_0));
                mTvPsdLogin.setTypeface(Typeface.DEFAULT_BOLD); //字体加粗
                mTvCodeLogin.setTextSize(11);
                mTvCodeLogin.setTextColor(getResources().getColor(R.color.color_6));
                mTvCodeLogin.setTypeface(Typeface.DEFAULT);//字体不加粗

                mLlRegisterPsd.setVisibility(View.VISIBLE);
                mRlRegisterPsd.setVisibility(View.VISIBLE);
                mRlRegisterCode.setVisibility(View.GONE);
                mTvCodeLogin.setBackgroundResource(0);
                mTvPsdLogin.setBackgroundResource(R.drawable.text_underline);


                break;
            case R.id.tv_login:
                // The pattern check runs first, so an empty number also fails here and gets the
                // correct-number toast. After it passes, each mode needs its own field filled: the
                // code in mode 0, the password in mode 1.
                if(isPhone(mEtPhone.getText().toString().trim())){
                    if (loginStyle==0){
                        if(TextUtils.isEmpty(mEtPhone.getText().toString().trim())){
                            Toast.makeText(LoginActivity.this,"请输入手机号！",Toast.LENGTH_SHORT).show();
                        }else{
                            if(TextUtils.isEmpty(mEtVerifyCode.getText().toString().trim())){
                                Toast.makeText(LoginActivity.this,"请输入手机验证码！",Toast.LENGTH_SHORT).show();
                            }else {

                                // Only code login shows the loading dialog. onSucess(LoginBean)
                                // and onError close it.
                                mLoginModel.Codelogin();
                                mLoadingDialog.show();

                            }
                        }
                    }else if (loginStyle==1){
                        if(TextUtils.isEmpty(mEtPhone.getText().toString().trim())){
                            Toast.makeText(LoginActivity.this,"请输入手机号！",Toast.LENGTH_SHORT).show();
                        }else{
                            //请输入密码
                            if(TextUtils.isEmpty(mEtPassward.getText().toString().trim())){
                                Toast.makeText(LoginActivity.this,"请输入登录密码！",Toast.LENGTH_SHORT).show();
                            }else {
                                   mLoginModel.Psdlogin();
                            }
                        }

                    }

                }else {
                    Toast.makeText(LoginActivity.this,"请输入正确的手机号！",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_verify_code:
                if(!TextUtils.isEmpty(mEtPhone.getText().toString().trim())){
                    //验证手机号码是否正确
                    if(isPhone(mEtPhone.getText().toString().trim())){
                        // The countdown starts as soon as the request is made, without waiting for
                        // the reply. onTick then makes the button unclickable for the 60 seconds.
                        mLoginModel.getVerifycode();
                        mCountDownTimer.start();

                    }else {
                        Toast.makeText(LoginActivity.this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(LoginActivity.this,"请输入手机号！",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tv_forget_psd:
                //跳转到更新密码页面
                Intent mIntent=new Intent(LoginActivity.this, UpdataPsdActivity.class);
                // Opens the password update screen with extra psdtype set to the forgot-password
                // label.
                mIntent.putExtra("psdtype","忘记密码");
                startActivity(mIntent);
                break;

            case R.id.tv_agreement:
                //隐私保护
                Uri uri = Uri.parse("http://terms.example/serve.html");
                // Hands the terms page URI to whichever app handles ACTION_VIEW, typically a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);

                break;
        }
    }
    @Override
    public int initLayout() {
        return R.layout.activity_login;
    }

    /**
     * Each form getter trims whitespace, so a field holding only spaces reads as an empty string.
     */
    @Override
    public String getPhone() {
        return mEtPhone.getText().toString().trim();
    }

    @Override
    public String getVerifycode() {
        return mEtVerifyCode.getText().toString().trim();
    }

    @Override
    public String getPassward() {
        return mEtPassward.getText().toString().trim();
    }

    /**
     * This screen has no confirmation field, so it returns null.
     */
    @Override
    public String getconfirmPwd() {
        return null;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getOaid() {
        // A null or empty OAID is normalized to "", so callers never receive null.
        if(TextUtils.isEmpty(mOaid)){
            return "";
        }
        return mOaid;

    }

    @Override
    public String getImei() {
        // Same normalization as getOaid: a missing IMEI becomes "".
        if(TextUtils.isEmpty(mImei)){
            return "";
        }
        return mImei;
    }

    @Override
    public String getAppOs() {
        return "0";
    }

    @Override
    public void onSucess(RegiteBean response) {

    }


    @Override
    public void onSucess(PhoneCodeBean response) {
        // A null reply is ignored. Code 200 counts as sent, and any other code shows the server's
        // error text.
        if (response!=null){
            if (response.getCode()==200){
                Toast.makeText(LoginActivity.this,"验证码发送成功！",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(LoginActivity.this,response.getError(),Toast.LENGTH_SHORT).show();
            }
        }


    }
    @Override
    public void onSucess(LoginBean response) {
        // Closing the dialog first means it never stays up on a null or failed reply.
        DialogUtil.closeDialog(mLoadingDialog);
        if(response!=null){
            if(response.getCode()==200){
                //返回主页
                SharedPreferences.Editor editor = getSharedPreferences(AppConstant.SP_FILE_NAME,Context.MODE_PRIVATE).edit();
                String token = response.getData().getToken();
                editor.putString(AppConstant.SP_TOKEN, token);
                //获取手机号
                String phonenumber = response.getData().getUser_info().getPhone();
                editor.putString(AppConstant.SP_PHONENUMBER, phonenumber);
                // 提交数据存入到xml文件中
                editor.commit();
                //上报注册
                OpenInstall.reportRegister();
                Intent mIntent=new Intent(LoginActivity.this, MainActivity.class);
                startActivity(mIntent);
                // The dialog closed above is shown again during the 600 ms handoff, guarded so a
                // destroyed activity is not touched.
                if (!isDestroyed()){
                    mLoadingDialog.show();
                }
                // After 600 ms this closes the dialog if the activity still lives, shows a centred
                // success toast and finishes, leaving MainActivity on top.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()){
                            DialogUtil.closeDialog(mLoadingDialog);
                        }
                        Toast toast=Toast.makeText(LoginActivity.this,"登录成功！",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        finish();
                    }
                },600);

            }else {
                // A non-200 code shows the server's error text and leaves the user on the form.
                Toast.makeText(LoginActivity.this,response.getError(),Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onError(Throwable throwable) {
        // Any failure closes the loading dialog and shows a generic network error toast.
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(LoginActivity.this,"网络异常，请稍后重试！",Toast.LENGTH_SHORT).show();
    }

    public static boolean isPhone(String phoneNumber){
        // Requires exactly 11 digits: a 3-digit prefix from the listed set followed by 8 more. For
        // example, 13812345678 matches through 13[0-9]. 15412345678 fails because 15[0-35-9] skips
        // 4, and 16012345678 fails because only 166 is allowed among 16x.
        String regex = "^((13[0-9])|(15[0-35-9])|(166)|(17[0-8])|(18[0-9])|(19[8-9])|(147)|(145))\\d{8}$";
        // matches() must cover the whole string, so callers trim first, and an empty string fails.
        return Pattern.compile(regex).matcher(phoneNumber).matches();
    }

    /**
     * Locks the resend button while running by showing the remaining seconds and blocking clicks.
     * On finish it restores the label and clickability.
     */
    private class MyCounTime extends CountDownTimer {

        public MyCounTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mTvVerifyCode.setClickable(false);
            // Integer division truncates: with 59,400 ms left the label reads 59秒.
            mTvVerifyCode.setText(millisUntilFinished/1000+"秒");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));

        }

        @Override
        public void onFinish() {
            // Restores clicks and the original label so a new code can be requested.
            mTvVerifyCode.setClickable(true);
            mTvVerifyCode.setText("获取验证码");
            mTvVerifyCode.setTextColor(Color.parseColor("#FFFFFF"));

            // The label was just set to this text, so the activity is reattached as the click
            // listener here.
            if(mTvVerifyCode.getText().toString().equals("获取验证码")){

                mTvVerifyCode.setOnClickListener(LoginActivity.this);

            }
        }
    }

}
