/*
 * Wraps Wi-Fi scan access. It fetches the latest scan results, reduces them to one entry per
 * non-empty SSID, and maps RSSI to a five-step signal level.
 */
package com.valvatec.priavcyshield.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiSupport {

    public static List<ScanResult> getWifiScanResult(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns the results the system already holds from its latest scan; it does not start a
        // new scan.
        return wm.getScanResults();
    }

    /**
     * 去掉名称为空和重名的WiFi
     */
    public static List<ScanResult> noSameName(List<ScanResult> results) {
        List<ScanResult> list = new ArrayList<>();
        if (results == null) {
            return list;
        }
        Set<String> names = new HashSet<>();
        for (ScanResult result : results) {
            // Set.add returns false for a name already seen. The first result per SSID, in input
            // order, is therefore kept and later duplicates are dropped, along with null or empty
            // names.
            if (!TextUtils.isEmpty(result.SSID) && names.add(result.SSID)) {
                list.add(result);
            }
        }
        return list;
    }

    /**
     * 信号强度等级 0~4
     */
    public static int getLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
}
