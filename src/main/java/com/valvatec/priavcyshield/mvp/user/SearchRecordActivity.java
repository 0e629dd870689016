/*
 * Shows the list of search records, where each row gives the result count and time and offers a
 * detail button. onCreate shows a loading dialog, asks RecordModel for the records and builds the
 * adapter over recordlist. onSucess then refills that list and notifies the adapter, and onSucess
 * and onError both close the dialog. The detail button is disabled and greyed out for rows with no
 * results, and otherwise opens the detail screen for that record's creation time.
 */
package com.valvatec.priavcyshield.mvp.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.bean.RecordBean;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.search.model.RecordModel;
import com.valvatec.priavcyshield.mvp.search.view.RecordView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

//搜索记录列表
public class SearchRecordActivity extends BaseActivity implements RecordView {

    private RecyclerView rvRecord;
    /**
     * The adapter holds this same instance, so results are copied into it instead of replacing it.
     */
    private List<RecordBean.DataBean> recordlist = new ArrayList<>();
    private CommonAdapter mAdapter;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton backBtn = findViewById(R.id.iv_back);
        rvRecord = findViewById(R.id.rl_search_recorde);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRecordActivity.this.finish();
            }
        });
        // The dialog is shown before the request starts and stays up until onSucess or onError
        // closes it.
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        mLoadingDialog.show();
        // The model gets this activity as both its context and its view, and it is kept only as a
        // local variable.
        RecordModel mRecordModel = new RecordModel(this, this);
        mRecordModel.getRecordList();
        initData();
    }

    private void initData() {
        mAdapter = new CommonAdapter<RecordBean.DataBean>(this, R.layout.item_recorde, recordlist) {
            @Override
            protected void convert(ViewHolder holder, RecordBean.DataBean data, int position) {
                TextView offlineNoresult = holder.getView(R.id.tv_no_result);
                TextView offlineresult = holder.getView(R.id.tv_search_time);
                TextView offlineDetail = holder.getView(R.id.tv_offline_detail);
                // A count of zero or below counts as no result for both the label and the button
                // state.
                int count = data.getC();
                if (count <= 0) {
                    offlineNoresult.setText("离线搜索：未搜索到结果");
                } else {
                    offlineNoresult.setText("离线搜索：搜索到" + count + "个结果");
                }
                offlineresult.setText(data.getCreated_at());
                if (count <= 0) {
                    // A disabled view does not deliver clicks, so the listener set below never
                    // opens the detail screen for rows without results.
                    offlineDetail.setEnabled(false);
                    offlineDetail.setBackgroundResource(R.drawable.shape_record_noresult_bg);
                    offlineDetail.setTextColor(Color.parseColor("#CCCCCC"));
                }else {
                    offlineDetail.setEnabled(true);
                    offlineDetail.setBackgroundResource(R.drawable.shape_record_bg);
                    offlineDetail.setTextColor(Color.parseColor("#FFFFFF"));
                }

                // The listener is set again on every bind, so a recycled row opens the record it
                // currently shows, keyed by created_at.
                offlineDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SearchRecordActivity.this, SearchRecordDetailActivity.class);
                        intent.putExtra("created_at",data.getCreated_at());
                        startActivity(intent);
                    }
                });
            }
        };
        rvRecord.setLayoutManager(new LinearLayoutManager(this));
        rvRecord.setAdapter(mAdapter);
    }

    @Override
    public int getType() {
        // The RecordView type for this screen; PersonCenterActivity returns 0.
        return 1;
    }

    @Override
    public void onSucess(RecordBean bean) {
        DialogUtil.closeDialog(mLoadingDialog);
        if (bean != null) {
            int code = bean.getCode();
            if (code == 200) {
                List<RecordBean.DataBean> data = bean.getData();
                if (recordlist != null) {
                    recordlist.clear();
                    recordlist.addAll(data);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, bean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int initLayout() {
        return R.layout.activity_search_record;
    }
}
