/*
 * Helpers for the app's store presence: opening a market details page, checking whether one store
 * app is installed by its package name, and reporting the installed APK size in megabytes.
 */
package com.valvatec.priavcyshield.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class ApkInfo {

    /**
     * 跳转应用市场详情页
     */
    public static void openApplicationMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is required because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 是否安装了应用宝
     */
    public static boolean isMobile_spExist(Context context) {
        try {
            // Only presence matters here: NameNotFoundException means the package is not
            // installed.
            context.getPackageManager().getPackageInfo("com.tencent.android.qqdownloader", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装包大小（MB，一位小数），未知时为 "0"
     */
    public static String apksize(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        long length = sourceDir == null ? 0 : new File(sourceDir).length();
        if (length <= 0) {
            return "0";
        }
        // Divides by 1024 twice and formats with the US locale so the decimal separator is a dot.
        // For example, 5,242,880 bytes gives "5.0".
        return String.format(Locale.US, "%.1f", length / 1024f / 1024f);
    }
}
