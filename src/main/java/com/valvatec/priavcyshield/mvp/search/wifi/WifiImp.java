package com.valvatec.priavcyshield.mvp.search.wifi;

public interface WifiImp {
    int BLUETOOTH_STATE_ENABLING = 0x0;//正在开启蓝牙
    int BLUETOOTH_STATE_ENABLED = 0x1;//蓝牙开启
    int BLUETOOTH_STATE_DISABLING = 0x2;//正在关闭蓝牙
    int BLUETOOTH_STATE_DISABLED = 0x3;//蓝牙关闭
    int BLUETOOTH_STATE_UNKNOWN = 0x4;//未知
    /**
     * 返回状态更改
     *
     * @param state
     */
    void wifiSwitchState(int state);
}
