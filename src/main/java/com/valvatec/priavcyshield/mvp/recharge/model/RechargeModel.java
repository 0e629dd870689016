/*
 * Runs three recharge requests: membership prices, the merchant id and the payment QR code. Each
 * result reaches the RechargeView on the main thread through the callback executor set in
 * RetrofitUtils. getPayInfo reads every payment parameter from the view at call time, so the
 * merchant id it sends is whatever the view holds at that moment. Response bodies are forwarded
 * unchanged, including null bodies from non-2xx replies, while network and conversion errors go to
 * onError.
 */
package com.valvatec.priavcyshield.mvp.recharge.model;

import android.app.Activity;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.bean.MchIdBean;
import com.valvatec.priavcyshield.mvp.bean.PayBean;
import com.valvatec.priavcyshield.mvp.bean.PriceBean;
import com.valvatec.priavcyshield.mvp.recharge.view.RechargeView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RechargeModel {
    private final RechargeView view;
    /**
     * Used only as the context passed to RetrofitUtils.getInstance.
     */
    private final Activity context;

    public RechargeModel(Activity context, RechargeView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * 获取会员价格
     */
    public void getVipPrice() {
        RetrofitUtils.getInstance(context).vip_price().enqueue(new Callback<PriceBean>() {
            @Override
            public void onResponse(Call<PriceBean> call, Response<PriceBean> response) {
                // Called for any HTTP status. body() is null on error codes, and the view receives
                // that null.
                view.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<PriceBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    /**
     * 获取商户号
     */
    public void getMchId() {
        RetrofitUtils.getInstance(context).mch_id().enqueue(new Callback<MchIdBean>() {
            @Override
            public void onResponse(Call<MchIdBean> call, Response<MchIdBean> response) {
                view.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<MchIdBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    /**
     * 获取支付二维码
     */
    public void getPayInfo() {
        Map<String, Object> map = new HashMap<>();
        // The boolean is sent as 1 for true and 0 for false.
        map.put("isWechat", view.isWechat() ? 1 : 0);
        map.put("level", view.getLever());
        map.put("mch_id", view.getMch_id());
        map.put("scene", view.getScene());
        map.put("type", view.getType());
        map.put("method", view.getMethod());
        map.put("pay_scene", view.payScene());
        Gson gson = new Gson();
        String json = gson.toJson(map);
        // Gson writes the HashMap as a flat JSON object, with no guaranteed key order.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(context).pay_qrcode(body).enqueue(new Callback<PayBean>() {
            @Override
            public void onResponse(Call<PayBean> call, Response<PayBean> response) {
                view.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<PayBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }
}
