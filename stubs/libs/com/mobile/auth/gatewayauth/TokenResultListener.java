// Stand-in for the Aliyun one-click sign-in SDK (com.mobile.auth.gatewayauth, not served by any registry).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
