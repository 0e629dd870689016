/*
 * Activity whose onCreate binds four controls to one click handler that routes by view id. Back
 * finishes the screen. Face search picks FaceSearchActivity or GuidActivity from a stored flag.
 * The person button opens PersonCenterActivity. Radar opens MainActivity or UnOpenWifiActivity,
 * depending on whether Wi-Fi is enabled. The Wi-Fi test is a private helper that asks the system
 * WifiManager.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;

public class NoBluetoothDeviceActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int initLayout() {
        return R.layout.activity_no_bluetooth_device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups come after super.onCreate because this class never sets a content view
        // itself.
        super.onCreate(savedInstanceState);
        ImageButton ibBack = findViewById(R.id.iv_back);
        ImageButton ibRadar = findViewById(R.id.ib_radar);
        TextView tvFaceSearch = findViewById(R.id.tv_face_search);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        ibBack.setOnClickListener(this);
        ibRadar.setOnClickListener(this);
        tvFaceSearch.setOnClickListener(this);
        ibPerson.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing without starting anything returns the user to whatever activity lies below
            // in the back stack.
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_face_search:
                SharedPreferences preferences_comin = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                // getInt returns 0 when FIRSTCOMIN was never written, so only a stored 1 opens
                // FaceSearchActivity; 0, an absent key or any other number such as 2 sends the
                // user to GuidActivity.
                int code = preferences_comin.getInt("FIRSTCOMIN", 0);
                if (code == 1) {
                    Intent intent = new Intent(NoBluetoothDeviceActivity.this, FaceSearchActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NoBluetoothDeviceActivity.this, GuidActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ib_person:
                Intent intentPerson = new Intent(this, PersonCenterActivity.class);
                startActivity(intentPerson);
                break;
            case R.id.ib_radar:
                // Wi-Fi enabled opens MainActivity; Wi-Fi disabled, or no WifiManager available,
                // opens UnOpenWifiActivity instead.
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
     * Returns false unless the system WifiManager exists and reports Wi-Fi enabled; the service is
     * looked up through the application context rather than the activity.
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
