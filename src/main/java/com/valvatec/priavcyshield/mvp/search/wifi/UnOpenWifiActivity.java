/*
 * Shows a screen asking the user to turn Wi-Fi on, and leaves it for MainActivity as soon as Wi-Fi
 * is found enabled. Two paths lead there. onResume asks WifiManager each time the screen comes to
 * the front, for example after the system Wi-Fi picker opened by the connect link is closed. A
 * receiver registered in onCreate and released in onDestroy reacts to the enabled broadcast while
 * the screen is alive. The other buttons open the person center, the reminder screen, or one of
 * two Bluetooth screens chosen by the current Bluetooth state.
 */
package com.valvatec.priavcyshield.mvp.search.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.UnOpenBleActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.utils.BluetoothUtils;

public class UnOpenWifiActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvToConnecte;
    /**
     * Kept so onDestroy can unregister the same receiver instance that iniWifistate registered.
     */
    private MyBorodcast mMyBorodcast;
    private ImageButton mIbPerson;
    private ImageButton mIbBluetooth;
    private TextView mTvCozyTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Writes a marker into the ISFIRST preferences on every creation; commit writes
        // synchronously before the views are set up.
        SharedPreferences sharedPreferences = getSharedPreferences("ISFIRST", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("isFirst", "isFirst").commit();

        mTvToConnecte = findViewById(R.id.tv_to_connecte_wifi);
        mIbPerson = findViewById(R.id.ib_person);
        mIbBluetooth = findViewById(R.id.ib_bluetooth);
        mTvCozyTip = findViewById(R.id.tv_cozy_tip);

        mTvToConnecte.setOnClickListener(this);
        mIbPerson.setOnClickListener(this);
        mIbBluetooth.setOnClickListener(this);
        mTvCozyTip.setOnClickListener(this);

        // Registers the receiver once per instance, which pairs it with the single unregister in
        // onDestroy.
        iniWifistate();
    }


    @Override
    public int initLayout() {
        return R.layout.activity_un_open_wifi;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_to_connecte_wifi:
                showOpen();
                break;
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));
                break;
            case R.id.ib_bluetooth:
                // Opens the Bluetooth search screen when Bluetooth reports on, and the Bluetooth
                // prompt screen otherwise.
                if (BluetoothUtils.bluetoothstate()) {
                    startActivity(new Intent(this, BleSearchActivity.class));
                } else {
                    startActivity(new Intent(this, UnOpenBleActivity.class));
                }
                break;
            case R.id.tv_cozy_tip:
                startActivity(new Intent(this, ReminderActivity.class));
                break;

        }
    }

    private void showOpen() {
        Intent wifiPicker = new Intent();
        // Opens the system Wi-Fi network picker by its action string; when the user comes back,
        // onResume checks the state again.
        wifiPicker.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(wifiPicker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 判断wifi是否开启
         */

        if (checkWifiIsEnable()) {
            // Wi-Fi is already on, for example after returning from the picker, so the screen
            // moves on to MainActivity and finishes so that back does not return here.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }


    }

    private void iniWifistate() {
        mMyBorodcast = new MyBorodcast();
        registerReceiver(mMyBorodcast, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMyBorodcast != null) {
            unregisterReceiver(mMyBorodcast);//注销广播
        }
    }

    /**
     * 判断wifi状态
     */
    private boolean checkWifiIsEnable() {
        // Uses the application context to get the Wi-Fi service; a null manager counts as
        // disabled, so the result is true only when the service exists and reports enabled.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 广播
     */
    public class MyBorodcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //监听wifi状态的改变
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra defaults to 0, which equals WIFI_STATE_DISABLING, so such a
                // broadcast is only logged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d("gatsby", "wifiState->" + wifiState);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.e("wifistate", " WIFI_STATE_DISABLING " + wifiState);
                        break;


                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.e("wifistate", " WIFI_STATE_DISABLED " + wifiState);
                        break;

                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.e("wifistate", " WIFI_STATE_ENABLING " + wifiState);
                        break;


                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.e("wifistate", " WIFI_STATE_ENABLED " + wifiState);
                        // Only the enabled state acts, with the same hand-off as onResume, so
                        // turning Wi-Fi on while this screen is alive also leaves it.
                        startActivity(new Intent(UnOpenWifiActivity.this, MainActivity.class));
                        finish();
                        break;


                    case WifiManager.WIFI_STATE_UNKNOWN:
                        Log.e("wifistate", " WIFI_STATE_UNKNOWN " + wifiState);


                        break;


                }
            }


        }
    }
}
