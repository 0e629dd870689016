/*
 * Lists the network addresses found on the current Wi-Fi network, marking this device and the
 * router and flagging every other address as suspicious. onCreate takes the address list from the
 * launching intent and moves the device and router addresses to the top. initData then drops
 * duplicates and binds the list to a RecyclerView. With a stored token, UserModel fetches the user
 * info and this class, as UserInfoView, receives it in onSucess; without a token, or for a level-0
 * user, a bottom dialog offers membership, and an expired membership gets a renewal dialog.
 */
package com.valvatec.priavcyshield.mvp.search.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.utils.WifiUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiListActivity extends BaseActivity implements View.OnClickListener, UserInfoView {

    private RecyclerView mRvWifilist;
    /**
     * Raw addresses from the intent, reordered in onCreate; they may hold duplicates until
     * initData copies them into list.
     */
    private ArrayList<String> mIplist;
    private TextView mTvSuspicious;
    /**
     * Deduplicated addresses actually shown; its size feeds the header and both dialogs, so
     * initData must run before any initDialog call.
     */
    private List<String> list;
    private String mHostIP;
    private String mNetip;
    private String mToken;
    /**
     * Membership end time from the server, in the yyyy-MM-dd HH:mm:ss form that onSucess parses.
     */
    private String limit;
    /**
     * Stays 0 unless onSucess sees a nonzero level.
     */
    private int lever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRvWifilist = findViewById(R.id.rv_wifilist);
        ImageView back = findViewById(R.id.iv_back);
        TextView reminder = findViewById(R.id.tv_reminder);
        ImageButton person = findViewById(R.id.ib_person);
        TextView faceSearch = findViewById(R.id.tv_face_search);
        ImageButton ibBluetooth = findViewById(R.id.ib_bluetooth);
        mTvSuspicious = findViewById(R.id.tv_suspicious);
        TextView wifiname = findViewById(R.id.tv_wifiname);
        // Needs an iplist string-list extra; copying it into a new ArrayList lets this screen
        // reorder and clear it without touching the intent's list.
        mIplist = new ArrayList<>(getIntent().getStringArrayListExtra("iplist"));
        wifiname.setText("在"+WifiUtil.getWifiName(getApplicationContext())+"网络下");

        reminder.setOnClickListener(this);
        back.setOnClickListener(this);
        person.setOnClickListener(this);
        faceSearch.setOnClickListener(this);
        ibBluetooth.setOnClickListener(this);

//        获取本机IP
        mHostIP = WifiUtil.getHostIP();
        Log.e("本机ip", "onCreate: " + mHostIP);

        // Takes the DHCP server address as the router address.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //路由器IP
        mNetip = intToIp(wm.getDhcpInfo().serverAddress);
        Log.e("热点IP", "onCreate: " + mNetip);
        // remove(Object) drops only the first match; any further copies are removed later by the
        // dedup in initData.
        if (mIplist.contains(mHostIP)) {
            mIplist.remove(mHostIP);
        }

        if (mIplist.contains(mNetip)) {
            mIplist.remove(mNetip);
        }
        // Appending router then host and then reversing puts the host first and the router second.
        // For example, [a, b, host] becomes [a, b], then [a, b, router, host], then [host, router,
        // b, a].
        mIplist.add(mNetip);
        mIplist.add(mHostIP);
        Collections.reverse(mIplist);
        // Runs before the token check so that list exists when a dialog reads its size.
        initData();

        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        mToken = sharedPreferences.getString(AppConstant.SP_TOKEN, "");
        // With a token, the user info reply decides in onSucess whether a dialog appears, and
        // onError shows nothing; without a token, the membership offer appears at once.
        if (!TextUtils.isEmpty(mToken)) {
            UserModel userModel = new UserModel(this, this);
            userModel.getUserInfo();
        } else {
            initDialog(1);
        }
    }

    /**
     * The low byte becomes the first octet; for example, 0x0101A8C0 gives 192.168.1.1. Masking
     * with 0xff discards the sign bits that the arithmetic shift copies in.
     */
    private String intToIp(int i) {
        return (i & 0xff) + "." + ((i >> 8) & 0xff) + "." + ((i >> 16) & 0xff) + "." +
                (i >> 24 & 0xff);
    }

    private void initData() {
        CommonAdapter commonAdapter;
        list = new ArrayList<>();
        // The HashSet accepts only first occurrences, so list keeps the order of mIplist with host
        // and router at the top.
        Set set = new HashSet();
        for (String s : mIplist) {
            if (set.add(s)) {
                list.add(s);
            }
        }
        // The count includes the host and router entries, not only the suspicious ones.
        mTvSuspicious.setText("" + list.size());
        commonAdapter = new CommonAdapter<String>(this, R.layout.item_wifi, list) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                TextView deviceName = holder.getView(R.id.tv_devicename);
                ImageView pc = holder.getView(R.id.iv_p_c);
                if (mIplist != null) {
                    // Rows are labeled by comparing with the stored host and router addresses;
                    // every other address gets the warning icon.
                    if (s.equals(mHostIP)) {
                        deviceName.setText("当前设备");
                        pc.setImageResource(R.mipmap.icon_pinhole_camera);
                    } else if (s.equals(mNetip)) {
                        deviceName.setText("路由器");
                        pc.setImageResource(R.mipmap.icon_pinhole_camera);

                    } else {
                        deviceName.setText("可疑设备");
                        pc.setImageResource(R.mipmap.icon_denger);

                    }
                }
                holder.setText(R.id.tv_ip, s);


            }
        };
        mRvWifilist.setLayoutManager(new LinearLayoutManager(this));
        mRvWifilist.setAdapter(commonAdapter);

    }

    @Override
    public int initLayout() {
        return R.layout.activity_wifi_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_search://首页导航栏 人脸检测界面
                SharedPreferences sharedPreferences =
                        getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                // Face search goes to the guide screen unless FIRSTCOMIN is 1; a missing key reads
                // as 0.
                int firstcomin = sharedPreferences.getInt("FIRSTCOMIN", 0);
                if (firstcomin == 1) {
                    startActivity(new Intent(WifiListActivity.this, FaceSearchActivity.class));
                } else {
                    Intent intent = new Intent(WifiListActivity.this, GuidActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_reminder://温馨提示
                startActivity(new Intent(this, ReminderActivity.class));
                break;
            case R.id.iv_back:
                finish();
                break;
            //个人中心
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));

                break;
            case R.id.ib_bluetooth://蓝牙检测界面
                startActivity(new Intent(this, BleSearchActivity.class));
                break;

        }
    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public void onSucess(UserBean body) {
        limit = (String) body.getData().getUser_info().getTime_limit();
        // Level 0 gets the same offer dialog as a missing token. Otherwise the end time is
        // compared in seconds with now, and only a past end time shows the renewal dialog.
        if (body.getData().getUser_info().getLevel() == 0) {
            initDialog(1);
        } else {
            lever = body.getData().getUser_info().getLevel();
            long currentTimeMillis = System.currentTimeMillis();
            long limitTime = Long.parseLong(Date2TimeStamp(limit, "yyyy-MM-dd HH:mm:ss"));
            if ((currentTimeMillis / 1000) > limitTime) {
                initDialog(2);

            }

        }

    }

    /**
     * Parses date_str with the given pattern in the default time zone and returns whole epoch
     * seconds as a string; on failure it prints the stack trace and returns an empty string.
     */
    public static String Date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onError(Throwable t) {

    }

    private void initDialog(int type) {
        String leverStr = "";
        // Membership labels for levels 1 to 3 (month, quarter, year). Any other level, including
        // the 0 left when onSucess saw level 0, gives an empty label, and only the type 2 text
        // uses it.
        if (lever == 1) {
            leverStr = "月";
        } else if (lever == 2) {
            leverStr = "季";
        } else if (lever == 3) {
            leverStr = "年";
        }

        Dialog dialog = new Dialog(this, R.style.dialogTransparent);
        dialog.setContentView(R.layout.dialog_transparent);
        // Not cancelable, so the only ways out are the two buttons, and both of them also finish
        // this screen.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparentscolor);
        // Anchors the dialog bottom-left, raises it 150 pixels through attributes.y, and stretches
        // it to the full screen width.
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 设置显示位置
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        // 设置偏移量
        attributes.y = 150;
        attributes.width = getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(attributes);
        // Shown before its views are looked up; the lookups rely on the content view set above.
        dialog.show();
        ImageButton backIv = dialog.findViewById(R.id.iv_back);
        TextView infoTv = dialog.findViewById(R.id.transparent_info);
        TextView goVipTv = dialog.findViewById(R.id.tv_tobe_vip);

        // Type 1 offers membership with the device count. Type 2 splits limit on the space and
        // then on dashes to print the year, month and day of the end time. Any other type keeps
        // the layout's own text.
        if (type == 1) {
            infoTv.setText("用户您好!\nwifi检测到" + list.size() + "个网络设备\n成为会员查看详情---->");
            goVipTv.setText("充值成为会员");
        } else if (type == 2) {
            infoTv.setText("用户您好!\n截止到" + limit.split(" ")[0].split("-")[0] + "年" + limit.split(" ")[0].split("-")[1] + "月"
                    + limit.split(" ")[0].split("-")[2] + "日你的" + leverStr + "会员已到期\n网络检测到" + list.size() + "个网络设备" + "\n需要查看详情---->");
            goVipTv.setText("去续费");

        }
        backIv.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        // Starts BuyVipActivity before dismissing and finishing, so this screen does not remain
        // beneath it.
        goVipTv.setOnClickListener(v -> {
            startActivity(new Intent(this, BuyVipActivity.class));
            dialog.dismiss();
            finish();
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the working copy on destruction; the launching intent's extra is a separate list
        // and stays as it was.
        if (mIplist != null) {
            mIplist.clear();
        }
    }
}
