/*
 * Sends account-setting changes to the server for a SettingView. It reads field values from the
 * view when a call starts, posts them as a JSON body through RetrofitUtils, and passes the outcome
 * back to the view. Any response with a body goes to the view's success callback whatever its
 * code, so the view has to check the code itself. A missing body is wrapped in an HttpException
 * and reported through onError, the same path as transport failures.
 */
package com.valvatec.priavcyshield.mvp.setting.model;

import android.app.Activity;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.setting.presenter.SettingPresenter;
import com.valvatec.priavcyshield.mvp.setting.view.SettingView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SettingModel implements SettingPresenter {
    private final SettingView view;
    private final Activity context;

    public SettingModel(Activity context, SettingView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void updataPsd() {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", view.getPhone());
        map.put("verify_code", view.getVerifyCode());
        map.put("pwd", view.getPwd());
        map.put("confirm_pwd", view.getConfirm_pwd());
        RetrofitUtils.getInstance(context).update_pwd(toBody(map)).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
                if (response.body() != null) {
                    view.onSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    @Override
    public void updataPhone() {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", view.getPhone());
        map.put("verify_code", view.getVerifyCode());
        RetrofitUtils.getInstance(context).update_phone(toBody(map)).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
                if (response.body() != null) {
                    view.onPhoneSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    /**
     * Gson writes the map as one JSON object, for example
     * {"phone":"13800000001","verify_code":"1234"}. Because the map is a HashMap, the key order in
     * the text is not fixed.
     */
    private RequestBody toBody(Map<String, Object> map) {
        String json = new Gson().toJson(map);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }
}
