/*
 * Shows a list of offline search records loaded once when the screen opens. onCreate shows a
 * loading dialog, starts the record request and builds the adapter over reordlist. The reply,
 * delivered to onSucess or onError, closes the dialog and either refills the list in place or
 * shows a message. Each row shows the result count and time, and opens the record's detail screen
 * only when it has results.
 */
package com.valvatec.priavcyshield.mvp.person;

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

/**
 * 搜索记录
 */

public class SearchRecordActivity extends BaseActivity implements RecordView {
    private RecyclerView rvRecord;
    /**
     * Adapter backing list, cleared and refilled in place by onSucess.
     */
    private List<RecordBean.DataBean> reordlist = new ArrayList<>();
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
                finish();
            }
        });
        // The dialog stays up until onSucess or onError closes it. Records are not reloaded on
        // resume.
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        mLoadingDialog.show();
        RecordModel recordModel = new RecordModel(this, this);
        recordModel.getRecordList();
        //填充数据
        initData();
    }
    private void initData(){
        mAdapter = new CommonAdapter<RecordBean.DataBean>(this, R.layout.item_recorde,
                reordlist) {
            @Override
            protected void convert(ViewHolder holder, RecordBean.DataBean dataBean, int position) {
                TextView tvNoResult = holder.getView(R.id.tv_no_result);
                TextView tvTime = holder.getView(R.id.tv_search_time);
                TextView tvDetail = holder.getView(R.id.tv_offline_detail);
                // A count of zero or less marks the row as having no results: the text says so,
                // and the detail button is greyed out and disabled.
                int c = dataBean.getC();
                if(c<=0){
                    tvNoResult.setText("离线搜索：未搜索到结果");
                }else {
                    tvNoResult.setText("离线搜索：搜索到"+c+"个结果");
                }
                tvTime.setText(dataBean.getCreated_at());
                if(c<=0){
                    tvDetail.setEnabled(false);
                    tvDetail.setBackgroundResource(R.drawable.shape_record_noresult_bg);
                    tvDetail.setTextColor(Color.parseColor("#CCCCCC"));
                }else {
                    tvDetail.setEnabled(true);
                    tvDetail.setBackgroundResource(R.drawable.shape_record_bg);
                    tvDetail.setTextColor(Color.parseColor("#FFFFFF"));
                }
                // The listener is set on every row, but disabled buttons do not deliver clicks, so
                // only rows with results open the detail screen by created_at.
                tvDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SearchRecordActivity.this, SearchRecordDetailActivity.class);
                        intent.putExtra("created_at",dataBean.getCreated_at());
                        startActivity(intent);
                    }
                });
            }
        };
        rvRecord.setLayoutManager(new LinearLayoutManager(this));
        rvRecord.setAdapter(mAdapter);
    }
    @Override
    public int initLayout() {
        return R.layout.activity_search_record;
    }

    @Override
    public void onSucess(RecordBean bean) {
        DialogUtil.closeDialog(mLoadingDialog);
        if(bean!=null){
            if(bean.getCode()== 200){
                List<RecordBean.DataBean> data = bean.getData();
                // A non-200 code shows the server's error text and leaves the current rows
                // unchanged.
                if(reordlist!=null){
                    reordlist.clear();
                    reordlist.addAll(data);
                    mAdapter.notifyDataSetChanged();
                }
            }else {
                Toast.makeText(this, bean.getError(), Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onError(Throwable t) {
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns 1, whereas PersonCenterActivity returns 0 from the same RecordView method.
     */
    @Override
    public int getType() {
        return 1;
    }
}
