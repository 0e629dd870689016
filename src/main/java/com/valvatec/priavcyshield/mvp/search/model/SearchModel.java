/*
 * Runs two asynchronous lookups for a SearchView: search sends the face ids the view supplies, and
 * getRecordDetail sends the view's created_at string. Each queues a Retrofit call and routes the
 * parsed body to the matching onSucess overload or the throwable to onError, all on the one view
 * held since construction.
 */
package com.valvatec.priavcyshield.mvp.search.model;

import android.app.Activity;

import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;
import com.valvatec.priavcyshield.mvp.search.presenter.SearchPresenter;
import com.valvatec.priavcyshield.mvp.search.view.SearchView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchModel implements SearchPresenter {
    private final SearchView view;
    private final Activity context;

    public SearchModel(Activity context, SearchView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void search() {
        List<String> face_ids = view.getFace_ids();
        RetrofitUtils.getInstance(context).search(face_ids).enqueue(new Callback<SearchResultBean>() {
            @Override
            public void onResponse(Call<SearchResultBean> call, Response<SearchResultBean> response) {
                // Retrofit calls onResponse for every HTTP reply, error statuses included; for
                // those, body() is null, so the view may receive null here.
                view.onSucess(response.body());

            }

            @Override
            public void onFailure(Call<SearchResultBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }

    @Override
    public void getRecordDetail() {
        String created_at = view.created_at();
        RetrofitUtils.getInstance(context).search_record_detail(created_at).enqueue(new Callback<SearchRecordDetailBean>() {
            @Override
            public void onResponse(Call<SearchRecordDetailBean> call, Response<SearchRecordDetailBean> response) {
                // The overload is picked by body type, so this result reaches
                // onSucess(SearchRecordDetailBean), not the search-result handler.
                view.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<SearchRecordDetailBean> call, Throwable t) {
                view.onError(t);
            }
        });
    }
}
