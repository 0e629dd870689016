/*
 * Sends a one-click login. alilogin reads a token and device identifiers from the AliLoginView,
 * posts them as a JSON body through RetrofitUtils, and reports either the parsed LoginBean or a
 * failure back to the same view.
 */
package com.valvatec.priavcyshield.mvp.login.model;

import android.app.Activity;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.login.presenter.AliLoginPresenter;
import com.valvatec.priavcyshield.mvp.login.view.AliLoginView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AliLoginModel implements AliLoginPresenter {
    private AliLoginView view;
    private Activity context;

    public AliLoginModel(Activity context, AliLoginView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void alilogin() {
        String aliToken = view.getAliToken();
        String oaid = view.getOaid();
        String appOs = view.getAppOs();
        String imei = view.getImei();
        Map<String, Object> map = new HashMap<>();
        map.put("aliToken", aliToken);
        // The "method" field comes from AppConstant.CHANNEL, not from the view.
        map.put("method", AppConstant.CHANNEL);
        map.put("os", appOs);
        map.put("oaid", oaid);
        map.put("imei", imei);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(context).one_click_login(body).enqueue(new Callback<LoginBean>() {
            @Override
            public void onResponse(Call<LoginBean> call, Response<LoginBean> response) {
                // A null body, as with a non-2xx status, is wrapped in an HttpException, so the
                // view handles it the same way as a transport failure from onFailure.
                if (response.body() != null) {
                    view.onSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<LoginBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }
}
