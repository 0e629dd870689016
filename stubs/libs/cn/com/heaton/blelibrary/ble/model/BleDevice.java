// Stand-in for BleLib (cn.com.heaton.blelibrary, not served by any registry): a device found by a scan.
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    private final String mBleName;
    private final String mBleAddress;

    public BleDevice(String bleName, String bleAddress) {
        mBleName = bleName;
        mBleAddress = bleAddress;
    }

    public String getBleName() {
        return mBleName;
    }

    public String getBleAddress() {
        return mBleAddress;
    }
}
