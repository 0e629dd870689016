/*
 * Decodes a Base64 string into bytes, then decodes those bytes into a Bitmap.
 */
package com.valvatec.priavcyshield.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtils {

    /**
     * base64 字符串转图片
     */
    public static Bitmap base64ToPicture(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a supported image format.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
