// Stand-in for BleLib (cn.com.heaton.blelibrary, not served by any registry): a BLE scan of SCAN_PERIOD_MS
// on the default adapter's BluetoothLeScanner, reported to a BleScanCallback on the main looper.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

public class Ble<T extends BleDevice> {
    public static final long SCAN_PERIOD_MS = 10_000;
    /** Bluetooth is off or missing. */
    public static final int ERROR_BLUETOOTH_OFF = 2001;
    /** The adapter has no LE scanner. */
    public static final int ERROR_NO_SCANNER = 2002;
    /** Scanning is not permitted. */
    public static final int ERROR_NO_PERMISSION = 2003;

    private static final Ble<?> sInstance = new Ble<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;
    private Runnable mStopRunnable;

    private Ble() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) sInstance;
    }

    public void startScan(final BleScanCallback<T> callback) {
        stopScan();
        callback.onStart();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanFailed(ERROR_BLUETOOTH_OFF);
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(ERROR_NO_SCANNER);
            return;
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                mHandler.post(() -> deliver(callback, result));
            }

            @Override
            public void onScanFailed(final int errorCode) {
                mHandler.post(() -> {
                    stopScan();
                    callback.onScanFailed(errorCode);
                });
            }
        };
        try {
            scanner.startScan(mScanCallback);
        } catch (SecurityException e) {
            // no BLUETOOTH_SCAN permission (API 31+)
            mScanCallback = null;
            callback.onScanFailed(ERROR_NO_PERMISSION);
            return;
        }
        mScanner = scanner;
        mStopRunnable = () -> {
            stopScan();
            callback.onStop();
        };
        mHandler.postDelayed(mStopRunnable, SCAN_PERIOD_MS);
    }

    @SuppressWarnings("unchecked")
    private void deliver(BleScanCallback<T> callback, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // no BLUETOOTH_CONNECT (API 31+): fall back to the advertised name
            name = record == null ? null : record.getDeviceName();
        }
        BleDevice bleDevice = new BleDevice(name);
        callback.onLeScan((T) bleDevice, result.getRssi(), record == null ? null : record.getBytes());
    }

    private void stopScan() {
        if (mScanner == null) return;
        mHandler.removeCallbacks(mStopRunnable);
        try {
            mScanner.stopScan(mScanCallback);
        } catch (IllegalStateException e) {
            // the adapter was switched off meanwhile
        }
        mScanner = null;
        mScanCallback = null;
        mStopRunnable = null;
    }
}
