/*
 * Callback contract that reports a Bluetooth switch state as one of five int codes, 0 to 4.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

public interface BluetoothImp {
    int BLUETOOTH_STATE_ENABLING = 0;
    int BLUETOOTH_STATE_ENABLED = 1;
    int BLUETOOTH_STATE_DISABLING = 2;
    int BLUETOOTH_STATE_DISABLED = 3;
    int BLUETOOTH_STATE_UNKNOWN = 4;


  void bluetoothSwitchState(int state);

}
