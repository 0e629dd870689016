package com.valvatec.priavcyshield.mvp.search.wifi;

/**
 * These are this app's own codes and do not match WifiManager's values. For example, ENABLED is 1
 * here but 3 there.
 */
public interface WifiImp {
    int WIFI_STATE_ENABLING = 0x0;//正在开启WiFi
    int WIFI_STATE_ENABLED = 0x1;//WiFi开启
    int WIFI_STATE_DISABLING = 0x2;//正在关闭WiFi
    int WIFI_STATE_DISABLED = 0x3;//WiFi关闭
    int WIFI_STATE_UNKNOWN = 0x4;//未知
    /**
     * 返回状态更改
     *
     * @param state
     */
    void wifiSwitchState(int state);
}
