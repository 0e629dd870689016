/*
 * Shows the result screen when a Bluetooth scan finds no device, and routes the user onward from
 * it. Back closes the screen. The radar button opens MainActivity when Wi-Fi is on and
 * UnOpenWifiActivity when it is off. The face search entry opens FaceSearchActivity only when the
 * FIRSTCOMIN preference is 1 and the guide otherwise, and the person button opens the user center.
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
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;

public class NoBleDeviceActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public int initLayout() {
        return R.layout.activity_no_bluetooth_device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are attached here once; all four views share onClick, which tells them apart
        // by view id.
        ImageButton ib_back = findViewById(R.id.iv_back);
        ImageButton ib_radar = findViewById(R.id.ib_radar);
        TextView tv_face_search = findViewById(R.id.tv_face_search);
        ImageButton ib_person = findViewById(R.id.ib_person);


        ib_back.setOnClickListener(this);
        ib_radar.setOnClickListener(this);
        tv_face_search.setOnClickListener(this);
        ib_person.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            finish();
                break;
            case R.id.ib_radar:
                if (checkWifiIsEnable()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent1 = new Intent(this, UnOpenWifiActivity.class);
                    startActivity(intent1);
                }
                break;

            case R.id.tv_face_search:
                SharedPreferences check = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                int firstcomin = check.getInt("FIRSTCOMIN", 0);
                // FIRSTCOMIN reads 0 when never stored, so a first visit falls to the default
                // branch and shows the guide.
                switch (firstcomin) {
                    default:
                        Intent intentguid = new Intent(this, GuidActivity.class);
                        startActivity(intentguid);
                        break;
                    case 1:
                        Intent facesearch = new Intent(this, FaceSearchActivity.class);
                        startActivity(facesearch);
                        break;
                }
                break;
            case R.id.ib_person:
                Intent intent = new Intent(this, PersonCenterActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns false when no WifiManager is available, so the radar button then leads to the Wi-Fi
     * prompt screen.
     */
    private boolean checkWifiIsEnable(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        } else return false;
    }
}
