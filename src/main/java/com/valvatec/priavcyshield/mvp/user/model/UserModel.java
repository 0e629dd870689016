/*
 * Implements the user-info presenter by fetching the current user's profile over Retrofit with the
 * token the view supplies, then reporting the result back to that view. The request is
 * asynchronous, and exactly one of onSucess or onError is called per request.
 */
package com.valvatec.priavcyshield.mvp.user.model;

import android.app.Activity;

import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.person.presenter.UserPresenter;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserModel implements UserPresenter {
    final private UserInfoView view;
    private Activity context;

    public UserModel(Activity context, UserInfoView view) {
        this.context = context;
        this.view = view;
    }


    @Override
    public void getUserInfo() {
        // The token comes from the view at call time, so each call uses whatever the view
        // currently holds.
        String token = view.getToken();
        RetrofitUtils.getInstance(context).user_info(token).enqueue(new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                // Retrofit leaves the body null for non-2xx responses, so those become an
                // HttpException that carries the response.
                if (response.body() != null) {
                    view.onSucess(response.body());
                } else {
                    view.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {
                // Network or conversion failures arrive here rather than in onResponse.
                view.onError(t);
            }
        });

    }
}
