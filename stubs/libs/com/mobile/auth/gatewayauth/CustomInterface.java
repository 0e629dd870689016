// Stand-in for the Aliyun one-click sign-in SDK (com.mobile.auth.gatewayauth, not served by any registry).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
