// Stand-in for the Aliyun one-click sign-in SDK (com.mobile.auth.gatewayauth, not served by any registry):
// gives a custom layout of the sign-in page to the app.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View mRootView;

    public abstract void onViewCreated(View view);

    /** Hands the inflated layout to the app (the sign-in page is not rebuilt, so nothing calls this here). */
    public void setRootView(View rootView) {
        mRootView = rootView;
        onViewCreated(rootView);
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }
}
