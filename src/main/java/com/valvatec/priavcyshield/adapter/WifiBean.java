/*
 * Holds one Wi-Fi scan entry as strings and orders entries by numeric signal level, strongest
 * first.
 */
package com.valvatec.priavcyshield.adapter;

/**
 * WiFi 扫描结果，按信号等级排序（强的在前）
 */
public class WifiBean implements Comparable<WifiBean> {

    private String wifiName;
    private String level;
    private String state;
    private String capabilities;

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public int compareTo(WifiBean o) {
        // Both levels are parsed, so a null or non-numeric level throws NumberFormatException. For
        // example, with this level -40 and the other -70, the result is -70 - (-40) = -30, so -40
        // sorts first.
        return Integer.parseInt(o.level) - Integer.parseInt(level);
    }
}
