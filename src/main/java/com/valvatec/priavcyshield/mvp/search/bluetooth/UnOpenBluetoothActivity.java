/*
 * Activity that forwards to BleSearchActivity and closes itself whenever it resumes while
 * BluetoothUtils.bluetoothstate() is true. Until then its controls open the system Bluetooth
 * settings, ReminderActivity or PersonCenterActivity. The radar control opens MainActivity or
 * UnOpenWifiActivity, depending on Wi-Fi. Leaving the settings screen and coming back resumes this
 * activity, so the onResume check runs again after the user changes the setting.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.utils.BluetoothUtils;

public class UnOpenBluetoothActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int initLayout() {
        return R.layout.activity_un_open_bluetooth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton ibRadar = findViewById(R.id.ib_radar);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        TextView tvOpenBluetooth = findViewById(R.id.tv_open_bluetooth);
        TextView tvCozyTip = findViewById(R.id.tv_cozy_tip);
        ibRadar.setOnClickListener(this);
        ibPerson.setOnClickListener(this);
        tvOpenBluetooth.setOnClickListener(this);
        tvCozyTip.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so the test repeats on every return to this
        // screen, not only at creation.
        if (BluetoothUtils.bluetoothstate()){
            //蓝牙打开的时候跳转到蓝牙搜索的界面
            Intent intent=new Intent(this,BleSearchActivity.class);
            startActivity(intent);
            // finish removes this screen from the back stack, so Back from BleSearchActivity does
            // not land here again.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_open_bluetooth:
                // Started with startActivity, not for a result; any change made in settings is
                // picked up by the onResume check.
                Intent intent_open = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent_open);
                break;
            case R.id.tv_cozy_tip:
                Intent intent = new Intent(this, ReminderActivity.class);
                startActivity(intent);
                break;
            case R.id.ib_person:
                Intent intentPerson = new Intent(this, PersonCenterActivity.class);
                startActivity(intentPerson);
                break;
            case R.id.ib_radar:
                // Wi-Fi enabled opens MainActivity; Wi-Fi disabled, or no WifiManager, opens
                // UnOpenWifiActivity.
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
     * False unless a WifiManager is returned and it reports Wi-Fi enabled.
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
