/*
 * Navigation screen: four buttons share one click handler that either closes the screen or opens
 * another activity, choosing the Bluetooth screen by a Bluetooth state check and the face screen
 * by a stored first-run flag.
 */
package com.valvatec.priavcyshield.mvp.search.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.UnOpenBleActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.utils.BluetoothUtils;

public class WifiSearchNoResultActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups need the layout from initLayout to be in place once super.onCreate returns;
        // a missing id yields null and the listener call below throws.
        ImageButton back = findViewById(R.id.iv_back);
        ImageButton person = findViewById(R.id.ib_person);
        ImageButton bluetooth = findViewById(R.id.ib_bluetooth);
        TextView face_search =  findViewById(R.id.tv_face_search);
        back.setOnClickListener(this);
        person.setOnClickListener(this);
        bluetooth.setOnClickListener(this);
        face_search.setOnClickListener(this);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_wifi_search_result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                // finish closes only this activity, so the previous one in the back stack shows
                // again.
                finish();
                break;
            case  R.id.ib_person://个人中心
                startActivity(new Intent(this,PersonCenterActivity.class));

                break;
            case  R.id.ib_bluetooth://蓝牙检测界面
                // When bluetoothstate() returns true BleSearchActivity opens, otherwise
                // UnOpenBleActivity; the state is read on each tap, not cached.
                if (BluetoothUtils.bluetoothstate()) {
                    startActivity(new Intent(this, BleSearchActivity.class));
                } else {
                    startActivity(new Intent(this, UnOpenBleActivity.class));
                }
                break;
            case R.id.tv_face_search://首页导航栏 人脸检测界面
                SharedPreferences sharedPreferences =
                        getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                // The key defaults to 0 when absent, so on a first run with nothing stored the
                // guide opens; only a stored 1 skips it, and a stored 2 would still open
                // GuidActivity.
                int firstcomin = sharedPreferences.getInt("FIRSTCOMIN", 0);
                if (firstcomin == 1 ) {
                    startActivity(new Intent(WifiSearchNoResultActivity.this, FaceSearchActivity.class));
                } else {
                    Intent intent = new Intent(WifiSearchNoResultActivity.this, GuidActivity.class);
                    startActivity(intent);
                }
                break;

        }
    }
}
