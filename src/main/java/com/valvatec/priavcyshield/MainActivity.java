/*
 * Drives a home screen for finding cameras on the local network. It tracks Wi-Fi state, shows a
 * timed progress bar while a LAN scan collects device IPs, and passes those IPs to
 * WifiListActivity. At startup it checks the server version, then either shows an update dialog or
 * asks for phone-state permission and, if no login token is stored, starts PhoneNumberAuthHelper
 * one-key login; the token is exchanged through AliLoginModel and saved to SharedPreferences. A
 * CountDownLatch holds the one-time activation report until the OAID fetch and the permission
 * result are both known. Button labels double as state: onClick branches on the text that onResume
 * and wifiSwitchState last set.
 */
package com.valvatec.priavcyshield;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.oaid.OaidClient;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.valvatec.priavcyshield.adapter.WifiBean;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ChannelBean;
import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.bean.OneLoginBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.bean.VersionBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.model.AliLoginModel;
import com.valvatec.priavcyshield.mvp.login.view.AliLoginView;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.WifiImp;
import com.valvatec.priavcyshield.mvp.search.wifi.WifiListActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.WifiSwitch_Presenter;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.welcome.StartActivity;
import com.valvatec.priavcyshield.utils.ApkInfo;
import com.valvatec.priavcyshield.utils.AppUtils;
import com.valvatec.priavcyshield.utils.CollectionUtils;
import com.valvatec.priavcyshield.utils.DevicesUtil;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ExecutorManager;
import com.valvatec.priavcyshield.utils.LANScanner;
import com.valvatec.priavcyshield.utils.MockRequest;
import com.valvatec.priavcyshield.utils.RomUtil;
import com.valvatec.priavcyshield.utils.ScreenUtil;
import com.valvatec.priavcyshield.utils.WifiSupport;
import com.valvatec.priavcyshield.utils.WifiUtil;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements View.OnClickListener, AliLoginView, WifiImp {
    private ImageButton mIbPerson;
    private ImageButton mIbBluetooth;
    private MarqueeView mMarqueeView;
    private RelativeLayout mRlMarqueeView;
    private TextView mTvCheck;
    private TextView mTvFace;
    private TextView mTvFaceMore;
    private TextView mTvAutoCheck;
    private TextView mTvWifiname;
    private TextView mTvDisconnected;
    private TextView mTvConnectedWifi;
    private TextView mTvInternetCheck;
    private ImageView mIvLine;
    private ImageView mIvDisableWifi;
    private LinearLayout mLlConnectedWifi;
    private FrameLayout mFlEnableWifi;
    private ProgressBar mProgressbar;
    private Handler mHandler;
    /**
     * Count of simulated work steps done, from 0 to 100. The progress thread writes it inside
     * synchronized doWork, the main-thread handler reads it to move the bar, and onResume resets
     * it to 0.
     */
    private int index = 0;
    /**
     * Last progress value the handler copied from index. The progress thread sends 0X110 instead
     * of 0X111 only once this has reached 100.
     */
    private int mProgressStaus = 0;
    /**
     * Holds up to 100 random values from doWork. Only its length matters, because it caps how far
     * index can advance.
     */
    private int[] randData = new int[100];
    private Animation mRotateAnimation;

    private Dialog mAgreedialog;
    private Dialog mLoadingDialog;
    //阿里一键登录
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    private TokenResultListener mTokenResultListener;
    private ProgressDialog mProgressDialog;
    public int mScreenHeightDp;
    public int mScreenWidthDp;
    private LANScanner scanner;
    private WifiSwitch_Presenter mWifiSwitch_presenter;
    private AliLoginModel mAliLoginModel;
    private String mAliToken;
    private ArrayList<String> iplist;
    private String TAG = "MainActivity.class";
    private String mOaid;
    private String mImei;
    private String mMethod;
    private boolean isEnable;
    private String mToken;
    private boolean mWifistate;
    private String mChannelCode;

    /**
     * Wake-up callback passed to OpenInstall from both onCreate and onNewIntent. It reads the
     * channel and bound data into locals and stores neither.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            String channelCode = appData.getChannel();
            String bindData = appData.getData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // OpenInstall must be initialised before the getWakeUp and getInstall calls below.
        OpenInstall.init(this);

        OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);

        iplist = new ArrayList<String>();
        // Read from the launching intent's extras, defaulting to false when the extra is absent.
        mWifistate = getIntent().getBooleanExtra("wifistate", false);

        mWifiSwitch_presenter = new WifiSwitch_Presenter(this, this);
        mAliLoginModel = new AliLoginModel(this, this);

        mIbPerson = findViewById(R.id.ib_person);
        mIbBluetooth = findViewById(R.id.ib_bluetooth);
        mTvCheck = findViewById(R.id.tv_check);
        mTvFace = findViewById(R.id.tv_face_check);
        mTvWifiname = findViewById(R.id.tv_wifiname);
        mMarqueeView = findViewById(R.id.marqueeView);
        mProgressbar = findViewById(R.id.progress_search);
        mRlMarqueeView = findViewById(R.id.rl_marqueeView);
        mTvAutoCheck = findViewById(R.id.tv_auto_check);
        mLlConnectedWifi = findViewById(R.id.ll_conneted_wifi);
        mTvConnectedWifi = findViewById(R.id.tv_connected_wifi);
        mIvLine = findViewById(R.id.iv_wifi_line);
        mTvFaceMore = findViewById(R.id.tv_face_search_more);
        mIvDisableWifi = findViewById(R.id.iv_disable_wifi);
        mFlEnableWifi = findViewById(R.id.fl_enable_wifi);
        mTvInternetCheck = findViewById(R.id.tv_internet_check);
        mTvDisconnected = findViewById(R.id.tv_disconnected);


        // Created once here and reused: sdkInit shows it when the login request starts, and
        // onSucess and onError close it.
        mLoadingDialog = DialogUtil.createLoadingDialog(MainActivity.this, "");

        // Location permission comes first so the SSID can be read. checkVersion then starts the
        // login chain asynchronously.
        rxPermissions();

        checkVersion();

        mIbPerson.setOnClickListener(this);
        mIbBluetooth.setOnClickListener(this);
        mTvCheck.setOnClickListener(this);
        mTvFace.setOnClickListener(this);
        mTvFaceMore.setOnClickListener(this);

        initTextAnimation();
        rotate();

        // Reads the install parameters. Gson returns null for null data, so mMethod is set only
        // when the bound data parses into a ChannelBean; getMothod later hands it to the login
        // model.
        OpenInstall.getInstall(new AppInstallAdapter() {

            @Override
            public void onInstall(AppData appData) {
                String channelCode = appData.getChannel();
                String bindData = appData.getData();
                ChannelBean channelBean = new Gson().fromJson(appData.getData(), ChannelBean.class);

                if (channelBean != null) {
                    mMethod = channelBean.getMethod();
                }

            }
        });


        //创建LANScanner对象
        scanner = LANScanner.get();
        //使用自带的oaid客户端在后台获取oaid；上报激活等oaid和imei都有了结果
        OaidClient client = new OaidClient(this, 1000, TimeUnit.SECONDS);
        // Counts the identifiers still pending: the OAID fetch, plus the permission result on
        // Android 6.0 and above, where READ_PHONE_STATE has to be granted at runtime. Below 6.0
        // only the OAID fetch counts it down, and mImei stays null.
        CountDownLatch idsKnown = new CountDownLatch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 2 : 1);
        // Fetches the OAID off the main thread. The latch counts down even when fetch returns
        // null, so the waiting reporter is never held up by a missing OAID.
        ExecutorManager.run(() -> {
            OaidClient.Info info = client.fetch();
            if (info != null) {
                mOaid = info.getId();
            }
            idsKnown.countDown();
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both outcomes count the latch down: a grant also reads the IMEI, a denial leaves
            // mImei null. Either way the activation report can go ahead.
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE).build(), new AcpListener() {
                @Override
                public void onGranted() {
                    mImei = DevicesUtil.getIMEI(MainActivity.this);
                    idsKnown.countDown();
                }

                @Override
                public void onDenied(List<String> permissions) {
                    idsKnown.countDown();
                }
            });
        }

        //上报激活
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        // An empty value means no activation has succeeded yet. activation() writes the marker
        // only on a 200 reply, so failed reports are retried on every later onCreate.
        String app_alive = sharedPreferences.getString("app_alive", "");
        if (app_alive != null) {
            if (TextUtils.isEmpty(app_alive)) {
                // Runs on a worker thread so await() cannot block the UI. If interrupted it
                // returns without reporting, and the next launch tries again.
                ExecutorManager.run(() -> {
                    try {
                        idsKnown.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    applive();
                    activation();
                });
            }
        }


        // Cached for this activity; getPhonePermissions reads the preference again rather than
        // using this field.
        mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles wake-up data for an intent delivered to an existing instance, which never goes
        // through onCreate.
        OpenInstall.getWakeUp(intent, wakeUpAdapter);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void onError(Throwable e) {
        // Called for failed login requests. It closes the loading dialog that sdkInit's success
        // path opened.
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the activity's reference to the wake-up callback once the activity is gone.
        wakeUpAdapter = null;

        if (mAgreedialog != null) {
            mAgreedialog.dismiss();
        }
        if (mWifiSwitch_presenter != null) {
            mWifiSwitch_presenter.onDestroy();
        }
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        // The request body is the JSON object {"type":1}, sent as UTF-8 JSON.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("type", 1);
        String json = new Gson().toJson(hashMap);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(this).appversion(requestBody).enqueue(new Callback<VersionBean>() {
            @Override
            public void onResponse(Call<VersionBean> call, Response<VersionBean> response) {
                String name = Thread.currentThread().getName();
                // Any non-200 reply, and onFailure below, skip the update dialog and go straight
                // on to permissions and login, so a failed version check never blocks startup.
                if (response.body() != null && response.body().getCode() == 200) {

                    String nativeversion = "1.1.9";
                    String[] nativeversionArr = nativeversion.split("\\.");

                    String serverVersion = response.body().getData().getVersion();
                    String[] serverVersionArr = serverVersion.split("\\.");
                    //逐段按数值比较，缺的段按0算
                    int compare = 0;
                    for (int i = 0; compare == 0 && i < Math.max(nativeversionArr.length, serverVersionArr.length); i++) {
                        compare = Integer.compare(i < serverVersionArr.length ? Integer.parseInt(serverVersionArr[i]) : 0,
                                i < nativeversionArr.length ? Integer.parseInt(nativeversionArr[i]) : 0);
                    }

                    if (compare > 0) {
                        versionDialog(response.body().getData());
                    } else {
                        getPhonePermissions();
                    }

                } else {
                    getPhonePermissions();
                }
            }

            @Override
            public void onFailure(Call<VersionBean> call, Throwable t) {
                getPhonePermissions();
            }
        });

    }

    /**
     * update app dialog
     */
    private void versionDialog(VersionBean.DataBean data) {

        int screenWidth = ScreenUtil.getScreenWidth(this);

        // The dialog is 4/5 of the screen width, for example 864 px on a 1080 px screen. It cannot
        // be dismissed by touching outside or pressing back, so only the close button or updating
        // leaves it.
        Dialog dialog = DialogUtil.showDialog(this, R.layout.item_version, screenWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        dialog.findViewById(R.id.ib_close).setOnClickListener(v -> {
            // up_status 1 is treated as a required update: closing quits this screen and
            // StartActivity too. Status 2 lets the user continue into the login flow. Any other
            // value leaves the close button doing nothing.
            if (data.getUp_status() == 1) {
                dialog.cancel();
                finish();
                if (StartActivity.mActivity != null) {
                    StartActivity.mActivity.finish();
                }
            } else if (data.getUp_status() == 2) {
                dialog.cancel();
                getPhonePermissions();
            }
        });

        TextView newVersion = dialog.findViewById(R.id.tv_newest_version);
        TextView versionSize = dialog.findViewById(R.id.tv_newversion_size);
        TextView content = dialog.findViewById(R.id.tv_newversion_content1);
        TextView versionHint = dialog.findViewById(R.id.tv_newversion_content2);
        TextView update = dialog.findViewById(R.id.tv_updata);

        content.setText(data.getContent());
        versionHint.setText("若更新失败，请卸载后至应用市场下载安装");

        update.setOnClickListener(view -> updataApp());
        newVersion.setText("最新版本：V" + data.getVersion());
        // The size shown comes from ApkInfo.apksize for this app, not from the server data.
        versionSize.setText("新版本大小：" + ApkInfo.apksize(MainActivity.this) + "M");
    }

    /**
     * 更新APP
     */
    private void updataApp() {
        //判断是哪种类型的手机，根据手机不同类型，调用相对应 的方法跳转应用市场
        if (RomUtil.isEmui() || RomUtil.isMiui() || RomUtil.isVivo() || RomUtil.isOppo()) {
            ApkInfo.openApplicationMarket(this, "com.valvatec.priavcyshield");
        } else {
            if (ApkInfo.isMobile_spExist(this)) {
                Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.valvatec.priavcyshield");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            } else {
                Uri uri = Uri.parse("http://a.app.qq.com/");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        }
    }

    /**
     * 请求手机权限
     */
    private void getPhonePermissions() {
        // On Android 6.0 and above, login starts only after READ_PHONE_STATE is granted, and a
        // denial ends the flow silently. Older versions grant permissions at install time, so the
        // else branch goes straight on to login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(Manifest.permission.READ_PHONE_STATE).build(), new AcpListener() {
                @Override
                public void onGranted() {
                    //一键登录，仅在token为空时启动
                    String mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
                    // One-key login starts only when no token is saved. sdkInit must run before
                    // oneKeyLogin because it creates the mTokenResultListener that oneKeyLogin
                    // passes to getInstance.
                    if (TextUtils.isEmpty(mToken)) {
                        sdkInit(AppConstant.privitekey);
                        oneKeyLogin();
                    }
                }

                @Override
                public void onDenied(List<String> permissions) {

                }
            });
        } else {
            String mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
            if (TextUtils.isEmpty(mToken)) {
                sdkInit(AppConstant.privitekey);
                oneKeyLogin();
            }
        }
    }

    /**
     * 一键登录
     */
    private void oneKeyLogin() {
        // Fetches the helper again with the listener that sdkInit created, then configures the
        // custom UI before asking for a token. The authorization page is shown with whatever
        // configuration exists when getLoginToken runs.
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(getApplicationContext(), mTokenResultListener);

        setMyView();
        getLoginToken();
    }

    /**
     * 阿里一键登录展示自己的UI
     */
    private void setMyView() {
        // Dialog sizes are worked out in dp. Example: on a 360 x 800 dp screen the dialog is 288
        // dp wide and (800 * 0.65) - 120 = 400 dp tall.
        int screenHeight = AppUtils.px2dp(this, AppUtils.getPhoneHeightPixels(this));
        mScreenWidthDp = AppUtils.px2dp(this, AppUtils.getPhoneWidthPixels(this));
        mScreenHeightDp = screenHeight;
        int mDialogWidth = (int) (mScreenWidthDp * 0.8f);
        int mDialogHeight = (int) (mScreenHeightDp * 0.65f) - 120;

        //将dialog分为十份
        int dialogPart = mDialogHeight / 10;
        //设置切换按钮
        mPhoneNumberAuthHelper.addAuthRegistViewConfig("switch_msg", new AuthRegisterViewConfig.Builder()
                .setView(initSwitchView(dialogPart * 5))
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    // Opens the password or SMS login screen with request code 1002 and closes the
                    // authorization page, so only one login UI stays on screen.
                    @Override
                    public void onClick(Context context) {
                        Toast.makeText(MainActivity.this, "其他方式登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 1002);
                        mPhoneNumberAuthHelper.quitLoginPage();
                    }
                })
                .build());
        //设置自定义的导航栏布局
        mPhoneNumberAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_port_dialog_action_bar, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // Binds the close button of the custom action bar layout, which closes the
                        // authorization page without logging in.
                        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPhoneNumberAuthHelper.quitLoginPage();
                            }
                        });
                    }
                })
                .build());
        // The privacy checkbox is hidden, and setPrivacyState(false) leaves the agreement
        // unchecked. The dialog size and offsets come from the values computed above.
        mPhoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyOne("《用户协议》", "http://docs.example/serve.html")
                .setAppPrivacyTwo("《隐私政策》", "http://docs.example/privacy.html")
                .setAppPrivacyThree("《天翼账户认证服务协议》", "https://www.baidu.com")
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#5BE597"))
                .setPrivacyState(false)
                .setCheckboxHidden(true)  //隐藏一键登录的checkbox框
                .setNavHidden(true)  //隐藏导航栏
                .setSwitchAccHidden(true)  //隐藏授权页一键登录外的其他登录方式按钮
                .setPrivacyMargin(10)
                .setNavReturnHidden(true)
                .setDialogBottom(false)
                .setNavColor(Color.TRANSPARENT)
                .setWebNavColor(Color.BLUE)
                .setLogoOffsetY(0)
                .setLogoWidth(42)
                .setLogoHeight(42)
                .setLogoImgPath("mytel_app_launcher")
                .setNumFieldOffsetY(dialogPart + 15)
                .setNumberSize(17)
                .setLogBtnWidth(mDialogWidth - 50)
                .setLogBtnMarginLeftAndRight(15)
                .setLogBtnHeight((int) (dialogPart * 1.1))
                .setLogBtnTextSize(16)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnBackgroundPath("shape_botton_blue_bg")
                .setLogBtnOffsetY(dialogPart * 3)
                .setSloganText("     ")
                .setSloganOffsetY(dialogPart * 3)
                .setSloganTextSize(11)
                .setPageBackgroundPath("dialog_page_background")
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setDialogWidth(mDialogWidth)
                .setDialogHeight(mDialogHeight)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());
    }

    /**
     * Builds the "other login method" link. The offset is in dp and is turned into a pixel top
     * margin, and the view is centred horizontally in a RelativeLayout parent.
     */
    protected View initSwitchView(int offset) {
        TextView textOther = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dp2px(this, 50));
        layoutParams.setMargins(0, ScreenUtil.dp2px(this, offset), 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textOther.setText("其他方式登录");
        textOther.setTextColor(Color.BLACK);
        textOther.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textOther.setLayoutParams(layoutParams);
        return textOther;
    }


    /**
     * 取号的实现
     */
    public void getLoginToken() {
        // Asks for the token with a 5000 ms timeout. The spinner shown here is hidden at the start
        // of both token callbacks.
        mPhoneNumberAuthHelper.getLoginToken(MainActivity.this, 5000);
        showLoadingDialog("正在唤起授权页");
    }

    /**
     * 展示loading框
     *
     * @param msg 提示文字
     */
    public void showLoadingDialog(String msg) {
        // The ProgressDialog is created once and reused, so each later call only changes its
        // message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * 收起loading框
     */
    public void hideLoadingDialog() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    public void sdkInit(String secretInfo) {
        // Both callbacks detach the listener with setAuthListener(null) once they finish, so a
        // later login attempt needs sdkInit to run again.
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String response) {
                hideLoadingDialog();
                try {
                    final TokenRet tokenRet = TokenRet.fromJson(response);
                    // Code 600001 only logs. Only 600000 carries the token that starts the server
                    // login.
                    if ("600001".equals(tokenRet.getCode())) {
                        Log.e("success", "唤起授权页成功：" + response);
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        Log.e("success", "获取token成功");
                        // Records the install channel in mChannelCode once a token has been
                        // obtained.
                        OpenInstall.getInstall(new AppInstallAdapter() {
                            @Override
                            public void onInstall(AppData appData) {
                                String channelCode = appData.getChannel();
                                String bindData = appData.getData();

                                mChannelCode = channelCode;

                                Log.e("OpenInstall123456", "getInstall : installData = " + appData.toString());
                            }
                        });
                        OneLoginBean oneLoginBean = new Gson().fromJson(response, OneLoginBean.class);
                        // The token parsed from the raw JSON is what getAliToken gives to
                        // mAliLoginModel.alilogin(). The reply comes back through onSucess or
                        // onError, which close mLoadingDialog.
                        mAliToken = oneLoginBean.getToken();
                        Log.e("mAliToken", "onTokenSuccess");

                        mAliLoginModel.alilogin();
                        mLoadingDialog.show();

                        getResultWithToken(tokenRet.getToken());
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onTokenFailed(String response) {
                Log.e("123456", "获取token失败：" + response);
                hideLoadingDialog();
                try {
                    final TokenRet tokenRet = TokenRet.fromJson(response);
                    // Code 700000 is ignored without a toast. Every other failure code shows the
                    // message parsed from the response.
                    if ("700000".equals(tokenRet.getCode())) {
                    } else {
                        OneLoginBean loginBean = new Gson().fromJson(response, OneLoginBean.class);
                        Toast.makeText(getApplicationContext(), loginBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        };
        // Creates the helper bound to the new listener, then sets the secret. Token requests made
        // before setAuthSDKInfo would have no credentials.
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(MainActivity.this, mTokenResultListener);
        //输出中间日志，不调用getReporter不输出
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        //这里设置鉴权密钥(AccessKey)
        mPhoneNumberAuthHelper.setAuthSDKInfo(secretInfo);
    }

    public void getResultWithToken(final String token) {
        // Runs the blocking MockRequest call on a worker thread, then goes back to the UI thread
        // to close the authorization page. The result is only logged.
        ExecutorManager.run(new Runnable() {
            @Override
            public void run() {
                final String result = MockRequest.getPhoneNumber(token);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("登陆成功", "run: " + result);
                        mPhoneNumberAuthHelper.quitLoginPage();
                    }
                });
            }
        });
    }

    /**
     * Synchronized so that a scan thread left over from an earlier check and the current one
     * cannot both advance index at once. The length guard stops writes past slot 99. Each call
     * sleeps 70 ms, so 100 steps take about 7 seconds.
     */
    public synchronized int doWork() {
        //仿作为要处理的工作，每次自动在0~100间生成一个随机数；上次检测的线程可能还在走，满100后不再写
        if (index < randData.length) {
            randData[index++] = (int) (Math.random() * 100);
        }
        try {
            Thread.sleep(70);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return index;
    }

    public void rotate() {
        //参数1是开始角度，参数2是结束角度，参数3~6表示以自身的中心为圆心旋转
        mRotateAnimation = new RotateAnimation(0, 3960, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        //动画结束后动画停留在结束位置
        mRotateAnimation.setFillAfter(true);
        mRotateAnimation.setDuration(50000);
        mRotateAnimation.setRepeatCount(50);
        mRotateAnimation.setInterpolator(new LinearInterpolator());

        mRotateAnimation.setDetachWallpaper(true);
    }


    private void initProgress() {
        //在主线程中需要执行比较耗时的操作，需要使用另外开启一个新的线程
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Loops on a background thread until index reaches 100. It posts 0X111 after each
                // step to move the bar, and posts 0X110 to open the Wi-Fi list only when the
                // handler has already copied a progress of 100.
                while (index < 100) {
                    //仿作为要处理的工作，每次自动在0~100间生成一个随机数
                    doWork();

                    //每处理完一个数字，发送一次消息
                    Message msg = new Message();

                    if (mProgressStaus < 100) {
                        msg.what = 0X111;
                        mHandler.sendMessage(msg);

                    } else {
                        msg.what = 0X110;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();

    }

    private void initTextAnimation() {
        List<String> messages = new ArrayList<>();
        messages.add("安全第一，小心触电");
        messages.add("卫生间，床对面，偷拍泛滥多注意");
        messages.add("搜到摄像头，报警不慌张");

        // Starts the marquee with these three lines; onStart and onStop start and stop the
        // flipping.
        mMarqueeView.startWithList(messages);
    }


    @Override
    public void onStart() {
        super.onStart();
        mMarqueeView.startFlipping();
        // Clears any leftover rotation of the scan line from an earlier check.
        mIvLine.clearAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMarqueeView.stopFlipping();
        // Resets the bar so a return to this screen starts from 0, together with index and
        // mProgressStaus being reset in onResume.
        mProgressbar.setProgress(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isEnable holds the last state reported through wifiSwitchState. The isWifiConnected
        // check below then overrides the check button's label with the live connection state.
        if (isEnable) {
            mTvCheck.setText("一键检测");
            mLlConnectedWifi.setVisibility(View.VISIBLE);
            mTvWifiname.setText(WifiUtil.getWifiName(getApplicationContext()));
            mTvConnectedWifi.setText("当前连接：" + WifiUtil.getWifiName(getApplicationContext()));

        } else {
            mTvCheck.setText("去连接WIFI");
            mLlConnectedWifi.setVisibility(View.GONE);
        }

        // Resetting index restarts the simulated progress for the next check. All buttons are
        // enabled again after being disabled during a check.
        index = 0;
        mProgressStaus = 0;
        mIbPerson.setEnabled(true);
        mIbBluetooth.setEnabled(true);
        mTvCheck.setEnabled(true);
        mTvFace.setEnabled(true);
        mTvFaceMore.setEnabled(true);
        mTvAutoCheck.setVisibility(View.VISIBLE);
        mTvConnectedWifi.setVisibility(View.GONE);
        mRlMarqueeView.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);

        if (WifiUtil.isWifiConnected(this)) {
            mTvInternetCheck.setText("网络摄像头检测");
            mTvDisconnected.setVisibility(View.GONE);
            mLlConnectedWifi.setVisibility(View.VISIBLE);
            mFlEnableWifi.setVisibility(View.VISIBLE);
            mIvDisableWifi.setVisibility(View.GONE);

            mTvCheck.setText("一键检测");
            mTvFace.setText("人脸搜索");

            mTvFaceMore.setVisibility(View.VISIBLE);

            // Clears the IPs from the previous scan, then starts a new LAN scan on a new thread.
            // onFound appends results on the UI thread.
            iplist.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }).start();

        } else {
            mTvInternetCheck.setText("连接Wi-Fi检测网络摄像头");
            mTvDisconnected.setVisibility(View.VISIBLE);
            mLlConnectedWifi.setVisibility(View.GONE);
            mFlEnableWifi.setVisibility(View.GONE);
            mIvDisableWifi.setVisibility(View.VISIBLE);

            mTvCheck.setText("去连接WIFI");
        }

        mTvFace.setText("温馨提醒");
        mTvFaceMore.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));
                break;
            case R.id.ib_bluetooth:
                startActivity(new Intent(this, BleSearchActivity.class));
                break;
            case R.id.tv_check:
                // The label acts as state. With Wi-Fi connected it reads 一键检测 and starts a check;
                // otherwise the click opens the system Wi-Fi picker.
                if (mTvCheck.getText().toString().equals("一键检测")) {
                    mTvAutoCheck.setVisibility(View.GONE);
                    mLlConnectedWifi.setVisibility(View.GONE);
                    mTvConnectedWifi.setVisibility(View.VISIBLE);
                    mRlMarqueeView.setVisibility(View.VISIBLE);
                    mProgressbar.setVisibility(View.VISIBLE);
                    mIvLine.startAnimation(mRotateAnimation);
                    mTvCheck.setText("检测中");
                    mIbPerson.setEnabled(false);
                    mIbBluetooth.setEnabled(false);
                    mTvCheck.setEnabled(false);
                    mTvFace.setEnabled(false);
                    mTvFaceMore.setEnabled(false);

                    //接收到0X111时更新水平进度条，否则跳转到WiFi列表页
                    mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 0X111) {
                                mProgressStaus = index;
                                mProgressbar.setProgress(mProgressStaus);
                            } else {
                                Intent intent = new Intent(MainActivity.this, WifiListActivity.class);
                                // Passes the IPs the LAN scan has collected so far. The scan
                                // thread may still be adding more after this point.
                                intent.putStringArrayListExtra("iplist", iplist);
                                startActivity(intent);
                            }
                        }
                    };
                    //启动initProgress()方法初始化水平进度条
                    initProgress();

                    // Reports a statistics event of type 1 each time a check starts. The reply is
                    // ignored.
                    Statistics(1);

                } else {
                    Intent wifiPicker = new Intent();
                    wifiPicker.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivity(wifiPicker);
                }

                break;
            case R.id.tv_face_check:
                // With the reminder label the button opens the reminder screen. Otherwise a
                // FIRSTCOMIN value of 1 goes straight to face search, and any other value,
                // including the default 0, shows the guide first.
                if (mTvFace.getText().toString().equals("温馨提醒")) {
                    startActivity(new Intent(this, ReminderActivity.class));
                } else {
                    int firstcomin = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getInt("FIRSTCOMIN", 0);
                    if (firstcomin == 1) {
                        startActivity(new Intent(this, FaceSearchActivity.class));
                    } else {
                        startActivity(new Intent(this, GuidActivity.class));
                    }
                }


                break;
            case R.id.tv_face_search_more:
                startActivity(new Intent(this, GuidActivity.class));
                break;
        }
    }

    private void startScan() {
        scanner.scan(new LANScanner.OnScanListener() {
            @Override
            public void onFound(LANScanner.Device device) {

                // Adds to iplist on the UI thread, so only that thread changes the list that
                // onClick passes on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String ip = device.ip;
                        iplist.add(ip);
                        Log.e("扫描结果", "run: " + device.ip);
                    }
                });
            }

            @Override
            public void onFinished() {
                Log.e(TAG, "onFinished: 扫描完成");
            }
        });
    }

    /**
     * Android 6.0以上需要进行运行时权限申请
     */
    private void rxPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Background location is requested by its string name together with the fine and
            // coarse location permissions. A denial opens the system location settings.
            Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION").build(), new AcpListener() {
                @Override
                public void onGranted() {
                    // On vivo and EMUI ROMs the name comes from WifiUtil. Elsewhere it is read
                    // directly from WifiManager.
                    if (RomUtil.isVivo() || RomUtil.isEmui()) {
                        mTvWifiname.setText(WifiUtil.getWifiName(getApplicationContext()));
                        mTvConnectedWifi.setText("当前连接：" + WifiUtil.getWifiName(getApplicationContext()));
                    } else {
                        getConnectWifiSsid();
                    }
                }

                @Override
                public void onDenied(List<String> permissions) {
                    openGpsSettings();
                }
            });
        }
    }

    private WifiInfo getConnectWifiSsid() {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.e("wifiInfo11", wifiInfo.toString());
        Log.e("wifiInfo1122", wifiInfo.getSSID());
        // WifiManager puts double quotes around SSIDs it can decode as UTF-8, so "Home" in quotes
        // becomes Home here.
        String substring = wifiInfo.getSSID().replace("\"", "");
        mTvWifiname.setText(substring);
        mTvConnectedWifi.setText("当前连接：" + substring);
        return wifiInfo;
    }

    public void openGpsSettings() {
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen as a separate task.
        startActivity(gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /*对扫描的结果进行处理排序*/
    public List<WifiBean> sortScaResult() {
        List<WifiBean> list = new ArrayList<WifiBean>();
        // Takes the scan results through WifiSupport.noSameName. A null or empty result gives an
        // empty list.
        List<ScanResult> scanResultList = WifiSupport.noSameName(WifiSupport.getWifiScanResult(this));    // 得到扫描结果
        list.clear();
        if (!CollectionUtils.isNullOrEmpty(scanResultList)) {
            for (int i = 0; i < scanResultList.size(); i++) {
                WifiBean item = new WifiBean();
                item.setWifiName(scanResultList.get(i).SSID);
                item.setState("未连接");
                item.setCapabilities(scanResultList.get(i).capabilities);
                int level = scanResultList.get(i).level;
                // Turns the raw RSSI into WifiSupport's level value, which is stored as a string.
                int wifi = WifiSupport.getLevel(level);
                item.setLevel(wifi + "");
                list.add(item);
                // Collections.sort uses WifiBean's own natural ordering, so the bean must stay
                // Comparable.
                Collections.sort(list);
            }
        }

        return list;
    }

    @Override
    public String getAliToken() {
        return mAliToken;
    }

    @Override
    public String getMothod() {
        return mMethod;
    }

    @Override
    public String getOaid() {
        // Returns an empty string instead of null while the OAID is not yet known or the fetch
        // failed.
        if (TextUtils.isEmpty(mOaid)) {
            return "";
        }
        return mOaid;
    }

    @Override
    public String getImei() {
        // Returns an empty string when permission was denied or the platform is below Android 6.0,
        // since mImei is then never set.
        if (TextUtils.isEmpty(mImei)) {
            return "";
        }
        return mImei;
    }

    @Override
    public void onSucess(LoginBean loginbean) {
        // A null bean only closes the dialog.
        DialogUtil.closeDialog(mLoadingDialog);
        if (loginbean != null) {
            if (loginbean.getCode() == 200) {
                Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show();
                SharedPreferences preferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(AppConstant.SP_TOKEN, loginbean.getData().getToken());
                // The token and phone number are saved in one commit. From then on
                // getPhonePermissions sees a token and no longer starts one-key login.
                edit.putString(AppConstant.SP_PHONENUMBER, loginbean.getData().getUser_info().getPhone()).commit();

                OpenInstall.reportRegister();
            } else {
                Toast.makeText(this, loginbean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void wifiSwitchState(int state) {
        // Only ENABLED and DISABLED change the UI and isEnable. ENABLING only logs, and other
        // states are ignored.
        switch (state) {
            case WifiImp.WIFI_STATE_ENABLING:
                Log.e("wifi名称", "wifiSwitchState: " + WifiUtil.getWifiName(getApplicationContext()));
                break;
            case WifiImp.WIFI_STATE_ENABLED:
                Log.e("789987789987", "wifiSwitchState: " + WifiUtil.isWifiConnected(this));
                mTvInternetCheck.setText("网络摄像头检测");
                mTvDisconnected.setVisibility(View.GONE);
                mLlConnectedWifi.setVisibility(View.VISIBLE);
                mFlEnableWifi.setVisibility(View.VISIBLE);
                mIvDisableWifi.setVisibility(View.GONE);

                mTvCheck.setText("一键检测");
                mTvFace.setText("人脸搜索");

                mTvFaceMore.setVisibility(View.VISIBLE);

                mTvWifiname.setText(WifiUtil.getWifiName(getApplicationContext()));

                // Read by onResume to choose the check button's text when the screen returns.
                isEnable = true;

                break;
            case WifiImp.WIFI_STATE_DISABLED:
                mTvInternetCheck.setText("连接Wi-Fi检测网络摄像头");
                mTvDisconnected.setVisibility(View.VISIBLE);
                mLlConnectedWifi.setVisibility(View.GONE);
                mFlEnableWifi.setVisibility(View.GONE);
                mIvDisableWifi.setVisibility(View.VISIBLE);

                mTvCheck.setText("去连接WIFI");

                mTvFace.setText("温馨提醒");
                mTvFaceMore.setVisibility(View.INVISIBLE);

                isEnable = false;
                break;
        }
    }

    private void applive() {
        Map<String, Object> hashMap = new HashMap<>();
        // os "0" matches what getAppOs reports. A missing IMEI or OAID is sent as an empty string,
        // never left out.
        hashMap.put("os", "0");
        if (TextUtils.isEmpty(mImei)) {
            hashMap.put("imei", "");
        } else {
            hashMap.put("imei", mImei);
        }

        if (TextUtils.isEmpty(mOaid)) {
            hashMap.put("oaid", "");
        } else {
            hashMap.put("oaid", mOaid);
        }

        String json = new Gson().toJson(hashMap);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // The reply is ignored. Only activation() writes the app_alive marker.
        RetrofitUtils.getInstance(this).app_alive(requestBody).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {

            }
        });
    }

    @Override
    public String getAppOs() {
        return "0";
    }

    private void activation() {
        Map<String, Object> hashMap = new HashMap<>();
        if (TextUtils.isEmpty(mImei)) {
            hashMap.put("imei", "");
        } else {
            hashMap.put("imei", mImei);
        }
        if (TextUtils.isEmpty(mOaid)) {
            hashMap.put("oaid", "");
        } else {
            hashMap.put("oaid", mOaid);
        }
        // Adds the build's channel key, so the server can tie the activation to a distribution
        // channel.
        hashMap.put("channel_key", AppConstant.CHANNEL);
        String json = new Gson().toJson(hashMap);
        Log.i("zwx", json);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(this).activation(requestBody).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
                // The marker is written only on a 200 reply. A failure or non-200 reply leaves it
                // empty, so the next onCreate sends both reports again.
                if (response.body() != null && response.body().getCode() == 200) {
                    Log.i("zwx", "200");
                    SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("app_alive", "app_alive");
                    edit.commit();
                }
            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {

            }
        });
    }

    /**
     * Sends {"channel_key": ..., "type": type} and ignores the outcome. onClick calls it with 1
     * when a check starts.
     */
    private void Statistics(int type) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("channel_key", AppConstant.CHANNEL);
        hashMap.put("type", type);
        String json = new Gson().toJson(hashMap);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(this).statis(requestBody).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {

            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {

            }
        });

    }

}
