/*
 * Builds dialogs on the transparent dialog style. One is a loading dialog with a message. The
 * others take a layout resource, and their window size and gravity are set before they are
 * returned. A private builder does the layout work for the centred and bottom variants, and
 * closeDialog dismisses a dialog only while it is showing.
 */
package com.valvatec.priavcyshield.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.valvatec.priavcyshield.R;

/**
 * 对话框工具：创建的对话框都不自动显示，由调用方 show()
 */
public class DialogUtil {

    /**
     * 加载中对话框
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context, R.style.dialogTransparent);
        dialog.setContentView(R.layout.dialog_loading);
        TextView tvMsg = dialog.findViewById(R.id.tv_loading_msg);
        // A null or empty message falls back to the default loading text.
        tvMsg.setText(TextUtils.isEmpty(msg) ? "加载中..." : msg);
        // Only a touch outside is blocked. Cancelable is left unchanged, so the back key can still
        // cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 居中对话框，宽高为像素值或 LayoutParams 常量（-1 / -2）
     */
    public static Dialog showDialog(Context context, int layoutRes, int width, int height) {
        return createDialog(context, layoutRes, width, height, Gravity.CENTER);
    }

    /**
     * 底部弹出的对话框
     */
    public static Dialog bottomDialog(Context context, int layoutRes, int width, int height) {
        return createDialog(context, layoutRes, width, height, Gravity.BOTTOM);
    }

    public static void closeDialog(Dialog dialog) {
        // Accepts null and a dialog that is already closed, so callers can call it
        // unconditionally.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static Dialog createDialog(Context context, int layoutRes, int width, int height, int gravity) {
        Dialog dialog = new Dialog(context, R.style.dialogTransparent);
        dialog.setContentView(layoutRes);
        Window window = dialog.getWindow();
        window.setLayout(width, height);
        window.setGravity(gravity);
        return dialog;
    }
}
