/*
 * Watches Wi-Fi and network broadcasts and reports Wi-Fi switch changes to a WifiImp callback. The
 * constructor registers a private receiver on the given context for four actions. Only Wi-Fi
 * on/off broadcasts reach the callback, mapped to WifiImp's own state constants; network,
 * connectivity and supplicant broadcasts are read and logged. onDestroy unregisters the receiver
 * and drops the context, so it must be called once when the owner is torn down, and the presenter
 * cannot be reused afterwards.
 */
package com.valvatec.priavcyshield.mvp.search.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

/**
 * <p>
 * desc: wifi开关状态广播
 * </p>
 */

public class WifiSwitch_Presenter {

    /**
     * Set in the constructor and nulled in onDestroy; registering and unregistering both go
     * through it.
     */
    private Context context;
    private WifiStateReceiver mWifiStateReceiver;
    /**
     * May be null; every callback below checks it before use.
     */
    private final WifiImp wifiImp;

    public WifiSwitch_Presenter(Context context, WifiImp wifiImp){
        this.context = context;
        this.wifiImp = wifiImp;
        // Registration happens in the constructor, so broadcasts can arrive as soon as the object
        // exists.
        observeWifiSwitch();
    }

    private void observeWifiSwitch() {
        IntentFilter intentFilter = new IntentFilter();
        // 监听网络连接状态
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // 监听wifi的打开与关闭
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // 监听网络连接变化
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听wifi认证状态
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);


        mWifiStateReceiver = new WifiStateReceiver();
        // The same context is used in onDestroy to unregister, so it must not change in between.
        context.registerReceiver(mWifiStateReceiver, intentFilter);
    }

    /**
     * Handles all four registered actions in one onReceive; each action has its own independent
     * if-block, not an else chain.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Log.i("tag", "WIFI_STATE_CHANGED_ACTION");
                // A missing extra yields 0, which matches WIFI_STATE_DISABLING, so it falls into a
                // branch that reports nothing.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (null != wifiImp) {
                            wifiImp.wifiSwitchState(WifiImp.WIFI_STATE_DISABLED);
                        }
                        break;
                    // Intermediate disabling and unknown states are not forwarded; the callback
                    // sees only disabled, enabling and enabled.
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        if (null != wifiImp) {
                            wifiImp.wifiSwitchState(WifiImp.WIFI_STATE_ENABLING);
                        }
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        // 打开了
                        if (null != wifiImp) {
                            wifiImp.wifiSwitchState(WifiImp.WIFI_STATE_ENABLED);
                        }
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                    default:
                        break;
                }
            }
            // 监听网络连接的状态的
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Log.i("tag", "NETWORK_STATE_CHANGED_ACTION");
                // The extra is read as a plain Parcelable and cast, after a null check, because
                // the broadcast may omit it.
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo)parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                }
            }
            // 网络连接变化
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                Log.i("tag", "CONNECTIVITY_ACTION");
                // Logs Wi-Fi and mobile connection state side by side; the mobile lookup is
                // null-guarded because a device may have no mobile network.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                Log.i("tag", "网络状态改变:" + connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() + " 3g:" + (gprs != null && gprs.isConnected()));
                // The broadcast's own NetworkInfo describes the network whose state changed; the
                // fields are logged for inspection.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != info) {
                    Log.i("tag", "info.getTypeName():" + info.getTypeName());
                    Log.i("tag", "getSubtypeName():" + info.getSubtypeName());
                    Log.i("tag", "getState():" + info.getState());
                    Log.i("tag", "getDetailedState():" + info.getDetailedState().name());
                    Log.i("tag", "getDetailedState():" + info.getExtraInfo());
                    Log.i("tag", "getType():" + info.getType());
                    if (NetworkInfo.State.CONNECTED == info.getState()) {

                    } else {
                        if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                            if (NetworkInfo.State.DISCONNECTING == info.getState()) {

                            } else if (NetworkInfo.State.DISCONNECTED == info.getState()) {

                            }
                        }
                    }
                }
            }
            // wifi认证状态变化
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Log.i("tag", "SUPPLICANT_STATE_CHANGED_ACTION");
                // 连接wifi的错误码
                int linkWifiResult = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                Log.i("tag", "linkWifiResult -> " + linkWifiResult);
            }
        }
    }

    /**
     * Unregisters only if registration happened, then clears the context reference so the
     * presenter does not hold it after teardown.
     */
    public void onDestroy() {
        if (null != mWifiStateReceiver) {
            context.unregisterReceiver(mWifiStateReceiver);
        }
        if (null != context) {
            context = null;
        }
    }
}
