// Stand-in for the Aliyun one-click sign-in SDK (com.mobile.auth.gatewayauth, not served by any registry).
// The carrier sign-in is not rebuilt: getLoginToken answers, on the main looper, onTokenFailed with a
// TokenRet JSON saying that one-click sign-in is not available here.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
    public static final String CODE_NOT_AVAILABLE = "600008";
    public static final String MSG_NOT_AVAILABLE = "本机号码一键登录在此环境不可用";

    private static PhoneNumberAuthHelper sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Reporter mReporter = new Reporter();
    private TokenResultListener mListener;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    public Reporter getReporter() {
        return mReporter;
    }

    public void setAuthListener(TokenResultListener listener) {
        mListener = listener;
    }

    public void setAuthSDKInfo(String secretInfo) {
    }

    public void addAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    /**
     * timeoutMs is ignored here, while the SDK gives up after that many milliseconds.
     */
    public void getLoginToken(Context context, int timeoutMs) {
        final String json = new TokenRet(CODE_NOT_AVAILABLE, MSG_NOT_AVAILABLE, null).toJson();
        mHandler.post(() -> {
            // the listener current at answer time is the one answered
            if (mListener != null) {
                mListener.onTokenFailed(json);
            }
        });
    }

    public void quitLoginPage() {
    }

    /** Logging switch of the SDK. */
    public static class Reporter {
        public void setLoggerEnable(boolean enable) {
        }
    }
}
