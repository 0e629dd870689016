/*
 * Shows the Bluetooth devices passed in by the launching screen as a list of name and distance
 * rows, plus a count, and routes taps to the other screens. onCreate reads the "blelist" extra,
 * removes duplicates from it in place, then builds the adapter from that same list. Both the count
 * label and the adapter see the deduplicated entries. Each entry is expected to look like
 * "name:distance".
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BluetoothListActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView mRvBluetooth;
    /**
     * Entries received through the intent; removeDuplicate shrinks this list itself, so after
     * onCreate it holds unique values only.
     */
    private ArrayList<String> mBlelist;

    @Override
    public int initLayout() {
        return R.layout.activity_bluetooth_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRvBluetooth=findViewById(R.id.rv_bluetoothlist);
        ImageButton ibBack = findViewById(R.id.iv_back);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        ImageButton ibRadar = findViewById(R.id.ib_radar);
        TextView tvFaceSearch = findViewById(R.id.tv_face_search);
        TextView tvReminder = findViewById(R.id.tv_reminder);
        TextView tvBluetoothnum = findViewById(R.id.tv_bluetooth_num);
        mBlelist = getIntent().getStringArrayListExtra("blelist");
        // The count uses the deduplicated size; since removeDuplicate edits mBlelist directly,
        // initData's later call finds nothing left to remove.
        tvBluetoothnum.setText("发现蓝牙设备"+removeDuplicate(mBlelist).size()+"个");
        initData();
        ibBack.setOnClickListener(this);
        ibPerson.setOnClickListener(this);
        ibRadar.setOnClickListener(this);
        tvFaceSearch.setOnClickListener(this);
        tvReminder.setOnClickListener(this);
    }
    /**
     * Removes later duplicates in place and returns the same list, keeping each value's first
     * position; e.g. ["a:1","b:2","a:1"]: at i=0, j=2 matches and is removed, j=1 does not, giving
     * ["a:1","b:2"].
     */
    public static List removeDuplicate(List list) {
        for (int i = 0; i < list.size() - 1; i++) {
            // Scanning j from the end down means a removal only shifts indices already checked, so
            // no element is skipped.
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).equals(list.get(i))) {
                    list.remove(j);
                }
            }
        }
        return list;
    }
    private void initData() {
        CommonAdapter mAdapter=new CommonAdapter<String>(BluetoothListActivity.this,R.layout.item_bluetooth,removeDuplicate(mBlelist)){
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                if(!TextUtils.isEmpty(s)) {
                    // Splits the entry on ':'; "Phone:3" gives name "Phone" and distance "3",
                    // which becomes "3" plus the unit suffix.
                    String[] split = s.split(":");
                    // A literal "null" name, as produced by concatenating a null name into the
                    // entry, is shown with the unknown-device label.
                    if (split[0] != null && !split[0].equals("null")) {
                        holder.setText(R.id.tv_ble_name, split[0]);
                    } else
                        holder.setText(R.id.tv_ble_name, "未知设备");
                    holder.setText(R.id.tv_ble_distance, split[1] + "米");
                }
            }
        };
        mRvBluetooth.setLayoutManager(new LinearLayoutManager(this));
        mRvBluetooth.setAdapter(mAdapter);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_face_search:
                SharedPreferences preferences_comin = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                // The flag defaults to 0 when never stored, so only a stored value of 1 goes
                // straight to face search and anything else opens the guide first.
                int code = preferences_comin.getInt("FIRSTCOMIN", 0);
                if (code == 1) {
                    Intent intent = new Intent(BluetoothListActivity.this, FaceSearchActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(BluetoothListActivity.this, GuidActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_reminder:
                Intent reminder = new Intent(this, ReminderActivity.class);
                startActivity(reminder);
                break;
            case R.id.ib_person:
                Intent intentPerson = new Intent(this, PersonCenterActivity.class);
                startActivity(intentPerson);
                break;
            case R.id.ib_radar:
                // Radar needs Wi-Fi on; otherwise the user is sent to the screen shown when Wi-Fi
                // is off.
                boolean wifiisEnable = checkWifiIsEnable();
                if (wifiisEnable) {
                    Intent intentRadre = new Intent(this, MainActivity.class);
                    startActivity(intentRadre);
                } else {
                    Intent intentWifi = new Intent(this, UnOpenWifiActivity.class);
                    startActivity(intentWifi);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Returns false when the Wi-Fi service is unavailable; the application context is used to look
     * up the system service.
     */
    private boolean checkWifiIsEnable() {
        boolean wifiIsEnable = false;
        Context applicationCont = getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationCont.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiIsEnable = wifiManager.isWifiEnabled();

        }
        return wifiIsEnable;
    }
}
