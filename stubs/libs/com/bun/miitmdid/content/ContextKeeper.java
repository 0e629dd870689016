// Stand-in for the MSA device-id SDK (com.bun.*, not served by any registry): the application context.
package com.bun.miitmdid.content;

import android.content.Context;

public class ContextKeeper {
    private ContextKeeper() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
