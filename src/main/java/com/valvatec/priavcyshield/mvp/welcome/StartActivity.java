/*
 * Splash screen that shows the start image and requests location, storage and camera permissions
 * on Android 6.0 and later. Once the permission result arrives it moves on to BleSearchActivity,
 * either after three seconds or at once when the user taps the start layout. The Bluetooth state
 * at that moment is passed along as an extra. The isClicked flag is shared by the timed path and
 * the tap path so that a tap stops the delayed launch. Static helpers check Wi-Fi, location
 * services and app-op state, and a Handler routes to the main or Wi-Fi-off screen.
 */
package com.valvatec.priavcyshield.mvp.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;

import com.bumptech.glide.Glide;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.utils.ActivityUtil;
import com.valvatec.priavcyshield.utils.BluetoothUtils;

import java.lang.reflect.Method;
import java.util.List;

public class StartActivity extends BaseActivity {
    /**
     * A message with what == 0 opens MainActivity when Wi-Fi is on, otherwise UnOpenWifiActivity,
     * and then closes this screen in both cases; other message codes are ignored.
     */
    Handler mHandler =new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what==0){
                if (checkWifiIsEnable()){
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                }else {
                    startActivity(new Intent(StartActivity.this, UnOpenWifiActivity.class));

                }
                finish();
            }

        }

    };
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other
     * classes can reach this screen while it exists.
     */
    public static Activity mActivity;
    private String mIsFirst;
    private AlertDialog.Builder mNormalDialog;
    private LinearLayout mLlStart;
    /**
     * Set by the start-layout tap; the three-second delayed task checks it so that only one
     * navigation to BleSearchActivity happens.
     */
    private boolean isClicked;
    private static final int PERMISSIONS_CODE = 1;
    /**
     * The length of this array is compared with the grant results, so adding or removing an entry
     * changes which branch onRequestPermissionsResult takes.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    @Override
    public int initLayout() {
        return R.layout.activity_start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        ImageView imageView = findViewById(R.id.iv_start);
        mLlStart = findViewById(R.id.ll_start);
        Glide.with(this).load(R.drawable.image_start).into(imageView);
        SharedPreferences preferences=getSharedPreferences("ISFIRST", Context.MODE_PRIVATE);
        // Missing preference yields the empty string.
        mIsFirst = preferences.getString("isFirst","");

        initView();

    }

    private void initView() {
        // Runtime permission requests exist only from API 23, so on older versions nothing is
        // requested here and onRequestPermissionsResult is not reached through this path.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            ActivityCompat.requestPermissions(this,PERMISSIONS,PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every branch below ends in getInto, so the splash moves on whether the permissions were
        // granted, partly denied or the result array is short (for example empty when the request
        // is cancelled).
        if (requestCode == PERMISSIONS_CODE){
            if (grantResults.length == PERMISSIONS.length) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        getInto();
                        return;
                    }
                }
                getInto();
            } else {
                getInto();

            }
        }

    }

    /**
     * Arms two ways out of the splash at once: a three-second delayed launch and a tap listener on
     * the start layout. Whichever runs first finishes the activity, and the tap sets isClicked so
     * the later delayed task does nothing.
     */
    private void getInto() {
        new Handler().postDelayed(() -> {
            if (!isClicked){
                Intent intent = new Intent(this, BleSearchActivity.class);
                // The extra records whether Bluetooth is on at launch time, not at the time
                // getInto was called, because this runs inside the delayed task.
                if (BluetoothUtils.bluetoothstate()) {
                    intent.putExtra("bluetoothstate", true);
                } else {
                    intent.putExtra("bluetoothstate", false);
                }
                startActivity(intent);
                finish();
            }

        }, 3000);
        // Only after getInto runs is the start layout clickable, so taps before the permission
        // result have no effect.
        mLlStart.setOnClickListener(view -> {
            isClicked=true;
            Intent intent = new Intent(this, BleSearchActivity.class);
            if (BluetoothUtils.bluetoothstate()) {
                intent.putExtra("bluetoothstate", true);
            } else {
                intent.putExtra("bluetoothstate", false);
            }
            startActivity(intent);
            finish();
        });
    }

    /**
     * Requests three permissions through the Acp library (no camera). On grant it arms the same
     * timed and tap launches as getInto; on denial it only logs the denied list.
     */
    private void rxPermissions() {
        Acp.getInstance(this).request(new AcpOptions.Builder()

                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                new Handler().postDelayed(() -> {
                    if (!isClicked){
                        Intent intent = new Intent(StartActivity.this, BleSearchActivity.class);
                        if (BluetoothUtils.bluetoothstate()) {
                            intent.putExtra("bluetoothstate", true);
                        } else {
                            intent.putExtra("bluetoothstate", false);
                        }
                        startActivity(intent);
                        finish();
                    }

                }, 3000);
                mLlStart.setOnClickListener(view -> {
                    isClicked=true;
                    Intent intent = new Intent(StartActivity.this, BleSearchActivity.class);
                    if (BluetoothUtils.bluetoothstate()) {
                        intent.putExtra("bluetoothstate", true);
                    } else {
                        intent.putExtra("bluetoothstate", false);
                    }
                    startActivity(intent);
                    finish();
                });

            }

            @Override
            public void onDenied(List<String> permissions) {
                Log.e("权限", "onDenied: " + permissions.toString());
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the static reference if it still points to this instance, so a newer
        // StartActivity that already replaced it is not wiped.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    /**
     * Uses the application context to get the Wi-Fi service; a null manager is treated as Wi-Fi
     * off.
     */
    private boolean checkWifiIsEnable() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press skips the superclass handling, so back does not leave the splash;
        // repeated key events and all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Goes on to the Acp permission request only when GPS or network location is on; otherwise
     * nothing happens.
     */
    private void checkLocationPermission() {
        if (isLocServiceEnable(StartActivity.this)) {
            rxPermissions();
        }
    }

    /**
     * Builds a dialog: the positive button opens system location settings with request code 0, and
     * the negative button closes the app.
     */
    private void location() {
        mNormalDialog = new AlertDialog.Builder(StartActivity.this);
        mNormalDialog.setMessage("系统检测到您未打开位置开关，将无法使用");
        mNormalDialog.setPositiveButton("去打开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        mNormalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs ActivityUtil's exit, finishes this screen and then ends the process with
                // System.exit(0).
                ActivityUtil.getInstance().exitSystem();
                finish();
                System.exit(0);
            }
        });
        mNormalDialog.show();
    }

    /**
     * Returns the result of AppOpsManager.checkOp for the given op, called by reflection with the
     * caller's uid and this package name. If reflection fails, API 23 and later fall back to
     * AppOpsManagerCompat.noteOp with the permission string; otherwise, and below API 19, it
     * returns -1.
     */
    public static int checkOp(Context context, int op, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<? extends AppOpsManager> clazz = manager.getClass();
            try {
                Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                // Binder.getCallingUid gives the caller's uid during an incoming IPC and this
                // process's own uid otherwise.
                int uid = android.os.Binder.getCallingUid();
                return (Integer) method.invoke(manager, op, uid, context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return AppOpsManagerCompat.noteOp(context, permission, context.getApplicationInfo().uid, context.getPackageName());
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * 判断位置服务（GPS或网络定位）是否开启
     */
    public static boolean isLocServiceEnable(Context mContext) {
        LocationManager locationManager
                = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True if either provider is enabled, for example GPS off but network location on still
        // counts as enabled.
        return gps || network;
    }

}
