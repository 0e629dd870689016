// Stand-in for the MSA device-id SDK (com.bun.*, not served by any registry), as linked by com.appsflyer:oaid.
// There is no device id here: the listener is told at once that it is not supported.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;

public class MdidSdkHelper {
    private MdidSdkHelper() {
    }

    /** Returns 0 (the call itself succeeded). */
    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return 0;
    }
}
