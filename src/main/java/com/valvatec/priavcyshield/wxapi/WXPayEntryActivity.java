/*
 * Receives WeChat Pay results. onCreate builds the WeChat API object with the app ID and passes it
 * the launching intent, and the SDK then calls back onResp. onResp posts the response to the
 * default EventBus and finishes, so the activity only lives for one callback. Incoming requests
 * are ignored.
 */
package com.valvatec.priavcyshield.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>
 * desc: 微信支付结果回调，结果经 EventBus 交给 BuyDetailActivity
 * </p>
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    //与 BuyDetailActivity 中的 app id 一致
    private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

    private IWXAPI mWxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when an existing instance is reused, and the new
        // intent goes to the SDK just as in onCreate.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The SDK response object itself is posted, so subscribers receive its concrete type with
        // the error code.
        EventBus.getDefault().post(resp);
        finish();
    }
}
