// Stand-in for the MSA device-id SDK (com.bun.*, not served by any registry), as linked by com.appsflyer:oaid.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public enum ReturnStatus {
        OK
    }

    private JLibrary() {
    }

    public static ReturnStatus InitEntry(Context context) {
        return ReturnStatus.OK;
    }
}
