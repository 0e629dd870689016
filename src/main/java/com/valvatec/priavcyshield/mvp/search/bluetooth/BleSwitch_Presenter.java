/*
 * Watches the system Bluetooth on/off broadcast and turns each adapter state into one of BleImp's
 * BLUETOOTH_STATE_ constants, passed to bluetoothSwitchState. Transitional states are reported
 * too, so a listener sees "turning on" before "on". The receiver is registered in the constructor,
 * so it is live from creation. onDestroy must be called to unregister it and release the context.
 */
package com.valvatec.priavcyshield.mvp.search.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * <p>
 * desc: 蓝牙开关状态广播
 * </p>
 */

public class BleSwitch_Presenter {

    /**
     * Not final, because onDestroy clears it.
     */
    private Context context;
    private BleStateReceiver mBleStateReceiver;
    private final BleImp bleImp;

    public BleSwitch_Presenter(Context context, BleImp bleImp) {
        this.context = context;
        this.bleImp = bleImp;
        // Registration happens here, so create this object only where a matching onDestroy call
        // will run.
        observeBleSwitch();
    }

    private void observeBleSwitch() {
        IntentFilter intentFilter = new IntentFilter();
        // 监听蓝牙的打开与关闭
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mBleStateReceiver = new BleStateReceiver();
        context.registerReceiver(mBleStateReceiver, intentFilter);
    }

    private class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Log.i("tag", "ACTION_STATE_CHANGED");
                // A missing extra falls back to BluetoothAdapter.ERROR, which matches no case and
                // is reported as unknown.
                int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // With no listener the broadcast is ignored, although the receiver stays
                // registered.
                if (null == bleImp) {
                    return;
                }
                switch (bleState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bleImp.bluetoothSwitchState(BleImp.BLUETOOTH_STATE_ENABLING);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // 打开了
                        bleImp.bluetoothSwitchState(BleImp.BLUETOOTH_STATE_ENABLED);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bleImp.bluetoothSwitchState(BleImp.BLUETOOTH_STATE_DISABLING);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // 关闭了
                        bleImp.bluetoothSwitchState(BleImp.BLUETOOTH_STATE_DISABLED);
                        break;
                    default:
                        bleImp.bluetoothSwitchState(BleImp.BLUETOOTH_STATE_UNKNOWN);
                        break;
                }
            }
        }
    }

    public void onDestroy() {
        // Unregisters with the same context used for registration, so this must run before the
        // context is cleared.
        if (null != mBleStateReceiver) {
            context.unregisterReceiver(mBleStateReceiver);
        }
        if (null != context) {
            context = null;
        }
    }
}
