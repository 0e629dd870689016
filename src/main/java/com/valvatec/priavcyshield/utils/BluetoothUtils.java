/*
 * Reports whether a default Bluetooth adapter exists and is enabled; a device that has no adapter
 * gives false.
 */
package com.valvatec.priavcyshield.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {

    /**
     * 蓝牙是否已打开
     */
    public static boolean bluetoothstate() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
