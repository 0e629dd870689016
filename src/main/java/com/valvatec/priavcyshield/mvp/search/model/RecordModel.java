/*
 * Fetches the record list for a RecordView: getRecordList reads the type from the view, queues an
 * asynchronous Retrofit call with it, and reports the outcome back to the same view through
 * onSucess or onError.
 */
package com.valvatec.priavcyshield.mvp.search.model;

import android.app.Activity;

import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.bean.RecordBean;
import com.valvatec.priavcyshield.mvp.search.presenter.RecordPresenter;
import com.valvatec.priavcyshield.mvp.search.view.RecordView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordModel implements RecordPresenter {
    private final RecordView view;
    private final Activity context;

    public RecordModel(Activity context, RecordView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getRecordList() {
        int type = view.getType();
        // enqueue returns at once and exactly one of the two callbacks runs later, so
        // getRecordList itself yields nothing and the view must wait for a callback.
        RetrofitUtils.getInstance(context).search_record_list(type).enqueue(new Callback<RecordBean>() {
            @Override
            public void onResponse(Call<RecordBean> call, Response<RecordBean> response) {
                view.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<RecordBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }
}
