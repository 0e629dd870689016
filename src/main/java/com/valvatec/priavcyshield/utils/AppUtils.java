/*
 * Static helpers that read the context's display metrics to convert pixels to dp and to report the
 * screen size in pixels.
 */
package com.valvatec.priavcyshield.utils;

import android.content.Context;

public class AppUtils {

    public static int px2dp(Context context, int px) {
        // Adding 0.5 before the int cast rounds positive results to the nearest whole number: 100
        // px at density 3 gives 33.83, which becomes 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getPhoneHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getPhoneWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
