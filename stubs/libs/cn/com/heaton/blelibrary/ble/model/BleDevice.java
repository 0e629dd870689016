// Stand-in for BleLib (cn.com.heaton.blelibrary, not served by any registry): a device found by a scan.
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    private final String mBleName;

    public BleDevice(String bleName) {
        mBleName = bleName;
    }

    public String getBleName() {
        return mBleName;
    }
}
