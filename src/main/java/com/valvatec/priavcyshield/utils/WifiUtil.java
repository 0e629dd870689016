/*
 * Reads the current Wi-Fi connection: its SSID, whether Wi-Fi is the active connected network, and
 * the device IPv4 address as an int or a dotted string. The package-private helpers serve
 * LANScanner, which has no Context. appContext obtains the current Application by calling
 * ActivityThread.currentApplication through reflection.
 */
package com.valvatec.priavcyshield.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {

    /**
     * 当前连接的WiFi名称（去掉引号）
     */
    public static String getWifiName(Context context) {
        // Every double-quote character is removed, so a quote inside the name disappears along
        // with the wrapping pair.
        return wifiManager(context).getConnectionInfo().getSSID().replace("\"", "");
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * 本机在WiFi下的IP（未连接时为 0.0.0.0）
     */
    public static String getHostIP() {
        return intToIp(getWifiIp(appContext()));
    }

    /** WifiManager 给出的本机地址（小端序 int，0 表示无） */
    static int getWifiIp(Context context) {
        return wifiManager(context).getConnectionInfo().getIpAddress();
    }

    static String intToIp(int ip) {
        // The lowest byte is the first octet: 0x0101A8C0 gives 192.168.1.1.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /** 无 Context 的调用方使用：当前进程的 Application */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure is rethrown as an unchecked IllegalStateException that keeps
            // the cause.
            throw new IllegalStateException(e);
        }
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
