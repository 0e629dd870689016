/*
 * Reads the device IMEI from the telephony service and returns an empty string when the service is
 * missing or the ID is null, so callers never receive null.
 */
package com.valvatec.priavcyshield.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DevicesUtil {

    /**
     * 获取IMEI，无权限（Android 10 起普通应用均无）时返回 ""
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
