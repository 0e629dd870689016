/*
 * Builds the requests for the phone login and registration screens. Each public method pulls the
 * current form values and device identifiers from the LoginView and enqueues a Retrofit call. The
 * verify-code request passes the phone directly; the others are serialised with Gson into a JSON
 * body. Every callback path makes one view call: onSucess with the parsed body, or onError with
 * either the transport failure or an HttpException built from a response that had no body. The
 * model holds no state beyond the view and context, so each call builds a fresh request from
 * whatever the view returns at that moment.
 */
package com.valvatec.priavcyshield.mvp.login.model;

import android.app.Activity;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.LoginBean;
import com.valvatec.priavcyshield.mvp.bean.PhoneCodeBean;
import com.valvatec.priavcyshield.mvp.bean.RegiteBean;
import com.valvatec.priavcyshield.mvp.login.presenter.LoginPresenter;
import com.valvatec.priavcyshield.mvp.login.view.LoginView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class LoginModel implements LoginPresenter {
    private LoginView view;
    private Activity context;

    public LoginModel(Activity context, LoginView view) {
        this.view = view;
        this.context = context;
    }


    @Override
    public void getVerifycode() {
        String phone = view.getPhone();
        // The phone is sent as the view gives it, with no trimming or format check here.
        RetrofitUtils.getInstance(context).sendPhoneCode(phone).enqueue(new Callback<PhoneCodeBean>() {
            @Override
            public void onResponse(Call<PhoneCodeBean> call, Response<PhoneCodeBean> response) {
                if (response.body() != null) {
                    view.onSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<PhoneCodeBean> call, Throwable t) {
                view.onError(t);
            }
        });

    }

    @Override
    public void register() {
        String phone = view.getPhone();
        String verifycode = view.getVerifycode();
        String passward = view.getPassward();
        String confirmPwd = view.getconfirmPwd();
        String oaid = view.getOaid();
        String appOs = view.getAppOs();
        String imei = view.getImei();
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("verify_code", verifycode);
        map.put("pwd", passward);
        // The confirmation is sent as well, as "confirm_pwd" alongside "pwd".
        map.put("confirm_pwd", confirmPwd);
        // "method" is taken from AppConstant.CHANNEL, not from the view's getMethod.
        map.put("method", AppConstant.CHANNEL);
        map.put("os", appOs);
        map.put("oaid", oaid);
        map.put("imei", imei);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(context).app_regist(body).enqueue(new Callback<RegiteBean>() {
            @Override
            public void onResponse(Call<RegiteBean> call, Response<RegiteBean> response) {
                // Retrofit leaves the body null for non-2xx statuses, so such responses become an
                // HttpException carrying the status for the view.
                if (response.body() != null) {
                    view.onSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<RegiteBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    @Override
    public void Psdlogin() {
        String phone = view.getPhone();
        String passward = view.getPassward();
        String oaid = view.getOaid();
        String appOs = view.getAppOs();
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", passward);
        // Password login sends type 2 and no IMEI. The code login below sends type 1 with the
        // IMEI, and both go to the same app_login endpoint.
        map.put("type", 2);
        map.put("os", appOs);
        map.put("oaid", oaid);
        map.put("method", AppConstant.CHANNEL);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        RetrofitUtils.getInstance(context).app_login(body).enqueue(new Callback<LoginBean>() {
            @Override
            public void onResponse(Call<LoginBean> call, Response<LoginBean> response) {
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

    @Override
    public void Codelogin() {
        String phone = view.getPhone();
        String verifycode = view.getVerifycode();
        String oaid = view.getOaid();
        String appOs = view.getAppOs();
        String imei = view.getImei();
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("verify_code", verifycode);
        // Type 1 marks this as a code login on the shared app_login endpoint, with the verify code
        // in place of a password.
        map.put("type", 1);
        map.put("os", appOs);
        map.put("oaid", oaid);
        map.put("imei", imei);
        map.put("method", AppConstant.CHANNEL);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // The callback handling mirrors the other methods: a parsed body goes to onSucess, and
        // everything else goes to onError.
        RetrofitUtils.getInstance(context).app_login(body).enqueue(new Callback<LoginBean>() {
            @Override
            public void onResponse(Call<LoginBean> call, Response<LoginBean> response) {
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
