/*
 * Callback contract that reports Bluetooth on/off transitions using the integer state constants
 * declared below.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

public interface BleImp {
    //蓝牙开启
    int BLUETOOTH_STATE_ENABLING = 0;
    //蓝牙已打开
    int BLUETOOTH_STATE_ENABLED = 1;
    //蓝牙关闭中
    int BLUETOOTH_STATE_DISABLING = 2;
    //蓝牙关闭
    int BLUETOOTH_STATE_DISABLED = 3;
    //未知
    int BLUETOOTH_STATE_UNKNOWN = 4;

    /**
     * Implementers receive the new state and compare status against these constants.
     */
    void bluetoothSwitchState(int status);
}
