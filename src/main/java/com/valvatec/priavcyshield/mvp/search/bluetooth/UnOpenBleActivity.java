/*
 * Shows a prompt while Bluetooth is off and offers ways onward: system Bluetooth settings, a
 * reminder page, the Wi-Fi check or the user center. Each time it resumes, including on return
 * from settings, it asks BluetoothUtils for the state. When that reports true, it opens
 * BleSearchActivity and finishes itself.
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
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.utils.BluetoothUtils;

public class UnOpenBleActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public int initLayout() {
        return R.layout.activity_un_open_bluetooth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton radar = findViewById(R.id.ib_radar);
        ImageButton person = findViewById(R.id.ib_person);
        TextView openbletooth = findViewById(R.id.tv_open_bluetooth);
        TextView cozytip = findViewById(R.id.tv_cozy_tip);

        radar.setOnClickListener(this);
        person.setOnClickListener(this);
        openbletooth.setOnClickListener(this);
        cozytip.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean bluetoothstate = BluetoothUtils.bluetoothstate();
        // finish() removes this prompt, so going back from the search screen does not land here
        // again.
        if (bluetoothstate) {
            startActivity(new Intent(this, BleSearchActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ib_radar:
                // With Wi-Fi on, the radar button opens MainActivity; with Wi-Fi off, or no
                // WifiManager, it opens UnOpenWifiActivity.
                if (checkWifiIsEnable()) {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent1 = new Intent(this, UnOpenWifiActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.tv_open_bluetooth:
                // The action string is the standard system Bluetooth settings action; onResume
                // checks the state again when the user returns.
                intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                startActivity(intent);
                break;
            case R.id.tv_cozy_tip:
                Intent intentcozy = new Intent(this, ReminderActivity.class);
                startActivity(intentcozy);
                break;
            case R.id.ib_person:
                Intent person = new Intent(this, PersonCenterActivity.class);
                startActivity(person);
                break;

        }
    }

    /**
     * Same check as on the no-device screen: false when the Wi-Fi service is unavailable,
     * otherwise whether Wi-Fi is enabled.
     */
    private boolean checkWifiIsEnable(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        } else return false;
    }
}
