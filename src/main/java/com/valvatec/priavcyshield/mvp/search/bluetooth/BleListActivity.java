/*
 * Shows the Bluetooth devices passed in through the "blelist" intent extra, with repeated entries
 * removed, and hides them behind a membership check. Each entry has the form name:distance and
 * becomes one RecyclerView row. Once the list is built, onCreate reads the stored token. With a
 * token, UserModel fetches user info and calls back onSucess, which opens a blocking dialog for
 * non-members or expired members. Without a token, the non-member dialog opens at once. The dialog
 * reads the row count from the adapter, so initData must run before any dialog.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BleListActivity extends BaseActivity implements View.OnClickListener, UserInfoView {

    private RecyclerView mRvBluetooth;
    /**
     * Raw entries from the intent, which may contain duplicates; dropped in onStop.
     */
    private ArrayList<String> mBlelist;
    private TextView mTvBleNum;
    private String mToken;
    /**
     * Membership level from user info; 1, 2 and 3 map to month, quarter and year labels in
     * initDialog, and it stays 0 until a nonzero level arrives.
     */
    private int lever;
    /**
     * Expiry time text in the form yyyy-MM-dd HH:mm:ss, used by onSucess and by the type 2 dialog
     * text.
     */
    private String limit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRvBluetooth = findViewById(R.id.rv_bluetoothlist);
        ImageButton mIvBack = findViewById(R.id.iv_back);
        ImageButton mIbPerson = findViewById(R.id.ib_person);
        ImageButton mIbRadar = findViewById(R.id.ib_radar);
        TextView mTvFaceSearch = findViewById(R.id.tv_face_search);
        TextView mTvReminder = findViewById(R.id.tv_reminder);
        mTvBleNum = findViewById(R.id.tv_bluetooth_num);
        // Read before initData, which iterates this list.
        mBlelist = getIntent().getStringArrayListExtra("blelist");
        initData();
        mIvBack.setOnClickListener(this);//返回
        mIbPerson.setOnClickListener(this);//跳转个人中心
        mIbRadar.setOnClickListener(this);//wifi雷达
        mTvFaceSearch.setOnClickListener(this);//人脸比对
        mTvReminder.setOnClickListener(this);//提醒

        // mToken is set before UserModel is created because the model gets it back through
        // getToken.
        mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
        if (!TextUtils.isEmpty(mToken)) {
            UserModel model = new UserModel(this, this);
            model.getUserInfo();
        } else {
            initDialog(1);
        }
    }

    /**
     * Builds the adapter from a deduplicated copy of mBlelist, so the rows no longer depend on the
     * original list.
     */
    private void initData() {
        //去重并保持原有顺序
        List<String> bleLists = new ArrayList<>();
        Set<String> sets = new HashSet<>();
        for (String tempBleName : mBlelist) {
            // HashSet.add returns false for a repeat, so only first occurrences are kept in their
            // original order; for example A:1.5, B:2, A:1.5 gives A:1.5, B:2 and a count of 2.
            if (sets.add(tempBleName)) {
                bleLists.add(tempBleName);
            }
        }

        // The count shown is taken after duplicates are removed.
        mTvBleNum.setText("发现蓝牙设备" + bleLists.size() + "个");
        Log.e("789789789", "initData: " + bleLists.toString());
        CommonAdapter<String> stringCommonAdapter = new CommonAdapter<String>(this, R.layout.item_bluetooth, bleLists) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                if (!TextUtils.isEmpty(s)) {
                    //格式为 名称:距离
                    String[] split = s.split(":");
                    // A device without a name arrives as the text "null"; for example null:3.2
                    // shows 未知设备 as the name and 3.2米 as the distance.
                    if (split[0] != null && !split[0].equals("null")) {
                        holder.setText(R.id.tv_ble_name, split[0]);
                    } else {
                        holder.setText(R.id.tv_ble_name, "未知设备");
                    }
                    holder.setText(R.id.tv_ble_distance, split[1] + "米");
                }

            }
        };

        mRvBluetooth.setLayoutManager(new LinearLayoutManager(this));
        mRvBluetooth.setAdapter(stringCommonAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.ib_person://个人中心
                Intent person = new Intent(BleListActivity.this, PersonCenterActivity.class);
                startActivity(person);
                break;
            case R.id.ib_radar://WiFi雷达
                // With Wi-Fi on, this opens the radar in MainActivity; otherwise it opens the
                // screen asking the user to enable Wi-Fi.
                if (checkWifiIsEnable()) {
                    startActivity(new Intent(BleListActivity.this,MainActivity.class));
                } else {
                    startActivity(new Intent(BleListActivity.this, UnOpenWifiActivity.class));
                }
                break;
            case R.id.tv_face_search://人脸比对
                // FIRSTCOMIN defaults to 0, so the guide opens until that flag is stored as 1.
                int isFirst = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getInt("FIRSTCOMIN", 0);
                if (isFirst == 1) {
                    Intent search = new Intent(BleListActivity.this, FaceSearchActivity.class);
                    startActivity(search);
                } else {
                    Intent intent3 = new Intent(BleListActivity.this, GuidActivity.class);
                    startActivity(intent3);
                }
                break;
            case R.id.tv_reminder://提醒
                Intent reminder = new Intent(BleListActivity.this, ReminderActivity.class);
                startActivity(reminder);
                break;
        }
    }

    /**
     * Uses the application context to get the WifiManager and treats a null manager as Wi-Fi being
     * off.
     */
    private boolean checkWifiIsEnable(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return null != wifiManager && wifiManager.isWifiEnabled();
    }

    @Override
    public int initLayout() {
        return R.layout.activity_bluetooth_list;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBlelist != null) {
            // The adapter holds its own deduplicated list, so releasing this one does not empty
            // the rows on screen.
            mBlelist.clear();
            mBlelist = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getToken() {
        return this.mToken;
    }

    @Override
    public void onSucess(UserBean res) {
        // Stored before the level check because the type 2 dialog text reads it.
        limit = (String) res.getData().getUser_info().getTime_limit();
        // Level 0 means the user is not a member and gets the same dialog as a user with no token.
        if (res.getData().getUser_info().getLevel() == 0) {
            initDialog(1);
        } else {
            lever = res.getData().getUser_info().getLevel();
            Log.e("time123", "onSucess: " + limit);
            // Both sides are in epoch seconds; if the parsed expiry is earlier than now, the
            // renewal dialog opens; otherwise no dialog appears and the list stays visible.
            long currentTime = System.currentTimeMillis() / 1000;
            long time = Long.parseLong(Date2TimeStamp(limit, "yyyy-MM-dd HH:mm:ss"));
            if (currentTime > time) {
                initDialog(2);
            }
        }

    }

    @Override
    public void onError(Throwable e) {

    }

    /**
     * Parses the text with the given pattern in the default locale and time zone, divides the
     * milliseconds by 1000 and returns the seconds as text; any exception yields an empty string.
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

    /**
     * Type 1 invites a non-member to buy membership, and type 2 tells a member their plan has
     * expired; both show the adapter's row count.
     */
    private void initDialog(int type) {
        String levName = "";
        if (lever == 1) {
            levName = "月";
        } else if (lever == 2) {
            levName = "季";
        } else if (lever == 3) {
            levName = "年";
        }
        Dialog mDialog = new Dialog(BleListActivity.this, R.style.dialogTransparent);
        mDialog.setContentView(R.layout.dialog_transparent);
        // Not cancelable, so the dialog is only left through its two buttons, and both finish the
        // activity.
        mDialog.setCancelable(false);
        //获取Dialog所在的窗体
        Window dialogWindow = mDialog.getWindow();

        //设置Dialog背景为透明
        dialogWindow.setBackgroundDrawableResource(R.color.transparentscolor);

        //获取窗体的属性（也就是LayoutParams）
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        //设置Dialog的位置在窗体的左下角
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);

        //距离底部的位置
        lp.y = 150;

        //设置Dialog的宽度
        lp.width = getResources().getDisplayMetrics().widthPixels;

        //将属性设置给窗体
        dialogWindow.setAttributes(lp);
        ImageButton mIvBack = mDialog.findViewById(R.id.iv_back);
        TextView text = mDialog.findViewById(R.id.transparent_info);
        TextView mTvToBeVip = mDialog.findViewById(R.id.tv_tobe_vip);
        if (type==1) {

            text.setText("用户您好!\n蓝牙检测到" + mRvBluetooth.getAdapter().getItemCount() + "个蓝牙设备\n成为会员查看详情---->");
            mTvToBeVip.setText("充值成为会员");
        } else if (type==2) {

            // Splits limit at the space and then at each hyphen to get the year, month and day
            // parts of the expiry date.
            text.setText("用户您好!\n截止到" + limit.split(" ")[0].split("-")[0] + "年"+ limit.split(" ")[0].split("-")[1] + "月"+ limit.split(" ")[0].split("-")[2] + "日你的"+levName+"会员已到期\n蓝牙检测到" + mRvBluetooth.getAdapter().getItemCount() + "个蓝牙设备\n需要查看详情---->");
            mTvToBeVip.setText("去续费");
        }


        mIvBack.setOnClickListener((View v) -> {
            finish();
        });
        mTvToBeVip.setOnClickListener((View v) -> {
            Intent intent = new Intent(BleListActivity.this, BuyVipActivity.class);
            startActivity(intent);
            // Finishing after starting BuyVipActivity means pressing back from the purchase screen
            // does not return to the hidden list.
            finish();
        });
        mDialog.show();
    }
}
