/*
 * Guesses the phone vendor family from lowercase substring matches on the manufacturer and brand
 * fields. The checks are independent of each other.
 */
package com.valvatec.priavcyshield.utils;

import android.os.Build;

import java.util.Locale;

/**
 * 根据厂商/品牌判断手机系统
 */
public class RomUtil {

    public static boolean isEmui() {
        return check("huawei") || check("honor");
    }

    public static boolean isMiui() {
        return check("xiaomi") || check("redmi");
    }

    public static boolean isVivo() {
        return check("vivo");
    }

    public static boolean isOppo() {
        return check("oppo");
    }

    private static boolean check(String name) {
        // String.valueOf turns a null field into "null" instead of throwing. Locale.ROOT keeps the
        // lowercasing the same whatever the user's locale. Either field matching is enough.
        return String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT).contains(name)
                || String.valueOf(Build.BRAND).toLowerCase(Locale.ROOT).contains(name);
    }
}
