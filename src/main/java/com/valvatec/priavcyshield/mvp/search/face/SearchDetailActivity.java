/*
 * Shows the results of a face search. On creation it starts a user-info request and a search
 * request together under a loading dialog, then fills a RecyclerView from the search reply. The
 * user's level, held in mLevel, decides how each row is drawn: level 0 blurs both images, greys
 * the copy button and opens an upgrade prompt on tap, while any other level shows sharp images and
 * copies the source link. The two replies can arrive in either order, so each handler refreshes
 * the shared adapter, and the user-info handler corrects a description written earlier for level
 * 0.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.model.SearchModel;
import com.valvatec.priavcyshield.mvp.search.view.SearchView;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ImageUtils;
import com.valvatec.priavcyshield.utils.ScreenUtil;
import com.valvatec.priavcyshield.view.BlurTransformation;
import com.valvatec.priavcyshield.view.GlideRoundedCornersTransform;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SearchDetailActivity extends BaseActivity implements SearchView, UserInfoView {

    private RecyclerView mRvDetail;
    private TextView mTvSimilar;
    private CommonAdapter mAdapter;
    private Dialog mDialog;

    /**
     * Backing list owned by the adapter; the search reply clears and refills this same instance
     * rather than replacing it, so the adapter keeps seeing the current rows.
     */
    List<SearchResultBean.DataBean.SearchResultsBean> searchlist = new ArrayList<>();
    /**
     * Holds exactly one entry, the face_ids extra from the launching intent, and is handed out by
     * getFace_ids.
     */
    private List<String> fidlist = new ArrayList<>();
    private SearchModel mSearchModel;
    private TextView mTvDescribe;
    private String mYear;
    private String mMonth;
    private String mDay;
    private String mHour;
    String minute;
    String second;
    private TextView mTvLeverUp;
    /**
     * Defaults to 0 until the user-info reply arrives, so rows bound before then are drawn blurred
     * and locked.
     */
    private int mLevel;
    private int mFree_times;
    private Dialog mLoadingDialog;
    private DecimalFormat mDecimalFormat;

    @Override
    public int initLayout() {
        return R.layout.activity_search_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvTitle = findViewById(R.id.tv_title_white);
        tvTitle.setText("搜索详情");
        tvTitle.setTextColor(getResources().getColor(R.color.color_0));
        ImageView iv = findViewById(R.id.iv_back_white);
        mRvDetail = findViewById(R.id.rv_search_detail);
        mTvSimilar = findViewById(R.id.tv_search_result_title);
        mTvDescribe = findViewById(R.id.tv_describe);
        mTvLeverUp = findViewById(R.id.tv_leverup);
        // Both requests are started here without waiting on each other; their replies come back
        // through the two onSucess overloads.
        UserModel userModel = new UserModel(this, this);
        userModel.getUserInfo();
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        mLoadingDialog.show();
        // If the extra is missing, a null entry is added to the list.
        String faceids = getIntent().getStringExtra("face_ids");
        fidlist.add(faceids);
        mSearchModel = new SearchModel(this, this);
        mSearchModel.search();
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Also closes the earlier screens of the search flow through their static
                // references, so back returns past the whole flow rather than to face selection.
                if (null != SelectFaceActivity.mActivity) {
                    SelectFaceActivity.mActivity.finish();
                }
                if (null != FaceSearchActivity.mActivity) {
                    FaceSearchActivity.mActivity.finish();
                }

            }
        });
        // Search time shown in Beijing time
        Calendar calendar = Calendar.getInstance();
        // The zone is set after getInstance, so the fields read below are recomputed in GMT+8
        // whatever the device zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        mYear = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January reads 0 and is shown as "1".
        mMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Builds a 24-hour value from the 12-hour HOUR field: 3 PM has HOUR 3 and AM_PM 1, giving
        // "15". Hours are not zero-padded, so 9 AM shows as "9".
        if (calendar.get(Calendar.AM_PM) == 0)
            mHour = String.valueOf(calendar.get(Calendar.HOUR));
        else
            mHour = String.valueOf(calendar.get(Calendar.HOUR) + 12);
        // Minutes and seconds are padded to two digits: 7 becomes "07", while 10 and above are
        // used as is.
        if (calendar.get(Calendar.MINUTE) >= 10)
            minute = String.valueOf(calendar.get(Calendar.MINUTE));
        else
            minute = "0" + calendar.get(Calendar.MINUTE);

        if (calendar.get(Calendar.SECOND) >= 10)
            second = String.valueOf(calendar.get(Calendar.SECOND));
        else
            second = "0" + calendar.get(Calendar.SECOND);
        // Two fixed decimals; for example 87.456 prints as "87.46" and 0.5 as "0.50".
        mDecimalFormat = new DecimalFormat("0.00");
        // The adapter is created after both requests have started, and the reply handlers call
        // notifyDataSetChanged on it, so they rely on being called after onCreate has reached this
        // point.
        setData();
        mTvLeverUp.setOnClickListener(v -> {
            startActivity(new Intent(this, BuyVipActivity.class));
        });


    }

    /**
     * Builds a new prompt dialog on each call but shows it only at level 0. At other levels the
     * dialog is created but not shown, and only the upgrade label is hidden.
     */
    private void usedFreetimes() {
        mDialog = DialogUtil.showDialog(this, R.layout.item_face_search_tip,
                ScreenUtil.getScreenWidth(this) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = mDialog.findViewById(R.id.tv_dialog_title);
        TextView tvUp = mDialog.findViewById(R.id.tv_ok_dialog);

        if (mLevel == 0) {
            mTvLeverUp.setVisibility(View.VISIBLE);
            tvTitle.setText("免费体验机会，无法使用该功能，升级后可获取使用权限，是否升级？");
            tvUp.setText("前往升级");
            mDialog.show();
        } else {
            mTvLeverUp.setVisibility(View.GONE);
        }

        View iv = mDialog.findViewById(R.id.ib_close_dialog);
        iv.setOnClickListener(v -> {
            mDialog.cancel();
        });
        View tv = mDialog.findViewById(R.id.tv_ok_dialog);
        tv.setOnClickListener(v -> {
            startActivity(new Intent(this, BuyVipActivity.class));
        });

    }

    private void setData() {

        // The rows are bound from searchlist, so only the search reply's refill plus
        // notifyDataSetChanged changes what is shown.
        mAdapter = new CommonAdapter<SearchResultBean.DataBean.SearchResultsBean>(
                this, R.layout.item_detail, searchlist) {
            @Override
            protected void convert(ViewHolder holder, final SearchResultBean.DataBean.SearchResultsBean bean, int position) {
                ImageView iv = holder.getView(R.id.iv_search_detail);
                ImageView iv_header = holder.getView(R.id.iv_search_detail_header);
                TextView tvSimilar = holder.getView(R.id.iv_search_detail_similar);
                TextView tv = holder.getView(R.id.tv_copy);
                tvSimilar.setText("相似度≈" + mDecimalFormat.format(bean.getSimilarity()));
                // At level 0 the full image gets a blur plus 40px rounded corners. Otherwise only
                // the rounded corners are applied, as an optional transform.
                if (mLevel == 0) {
                    MultiTransformation multi = new MultiTransformation(new BlurTransformation(30, 3), new GlideRoundedCornersTransform(40, GlideRoundedCornersTransform.CornerType.ALL));
                    Glide.with(SearchDetailActivity.this).load(bean.getUrl_to_image())
                            .apply(RequestOptions.bitmapTransform(multi).placeholder(R.drawable.pic_loading).error(R.drawable.pic_err))
                            .into(iv);
                } else {
                    RequestOptions transform = new RequestOptions().optionalTransform(new GlideRoundedCornersTransform(40, GlideRoundedCornersTransform.CornerType.ALL));
                    Glide.
                            with(SearchDetailActivity.this)
                            .load(bean.getUrl_to_image())
                            .apply(transform.placeholder(R.drawable.pic_loading).error(R.drawable.pic_err))
                            .into(iv);

                }
                // The thumbnail is decoded from the row's base64 string on every bind. Level 0
                // routes it through Glide for the same blur, while other levels set the bitmap
                // directly with no rounding.
                Bitmap bitmap = ImageUtils.base64ToPicture(bean.getSmall_base64());
                if (mLevel == 0) {
                    MultiTransformation multi = new MultiTransformation(new BlurTransformation(30, 3),
                            new GlideRoundedCornersTransform(40, GlideRoundedCornersTransform.CornerType.ALL));
                    Glide.with(SearchDetailActivity.this)
                            .load(bitmap)
                            .apply(RequestOptions.bitmapTransform(multi)
                                    .placeholder(R.drawable.pic_loading)
                                    .error(R.drawable.pic_err))
                            .into(iv_header);
                } else {
                    iv_header.setImageBitmap(bitmap);
                }

                if (mLevel == 0) {
                    tv.setBackgroundResource(R.drawable.shape_copy_gray);
                } else {
                    tv.setBackgroundResource(R.drawable.shape_blue_button);
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The level is read at tap time, not bind time, so a level that arrives
                        // after the row was drawn still decides what the tap does.
                        if (mLevel == 0) {
                            usedFreetimes();
                        } else {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(bean.getUrl_to_source());
                            Toast toast = Toast.makeText(SearchDetailActivity.this, "链接已复制，请粘贴至浏览器打开", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }
                });
                // Each bind also sets the shared upgrade label, so its visibility follows
                // whichever level was current at the most recent bind.
                if (mLevel == 0) {
                    mTvLeverUp.setVisibility(View.VISIBLE);
                } else
                    mTvLeverUp.setVisibility(View.GONE);
            }
        };
        mRvDetail.setLayoutManager(new LinearLayoutManager(this));
        mRvDetail.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) mDialog.dismiss();
        DialogUtil.closeDialog(mLoadingDialog);
    }

    @Override
    public List<String> getFace_ids() {
        // Returns the list built in onCreate, holding the single face_ids value from the intent.
        return fidlist;
    }

    @Override
    public void onSucess(SearchResultBean data) {
        // The loading dialog is closed for every reply, including failures, before the reply is
        // inspected.
        DialogUtil.closeDialog(mLoadingDialog);

        if (data != null) {
            if (data.getCode() == 200) {
                // If the search reply arrives before user info, mLevel is still 0 here; the
                // user-info handler later swaps in the timestamp.
                if (mLevel == 0) {
                    mTvDescribe.setText("免费体验机会搜索结果仅包含部分模糊数据");
                } else {
                    mTvDescribe.setText(mYear + "/" + mMonth + "/" + mDay + "    " + mHour + ":" + minute + ":" + second);
                }
                // Reports the first entry's similarity as the highest, so the wording relies on
                // results arriving best-first. For example, three results with the first at 92.5
                // give a count of 3 and "92.50" followed by "%".
                if ((data.getData() != null && !data.getData().getSearch_results().isEmpty() && (data.getData().getSearch_results().get(0)) != null))
                    mTvSimilar.setText("搜索到" + (data.getData().getSearch_results().size() + "个结果最高相似度≈" + mDecimalFormat.format(data.getData().getSearch_results().get(0).getSimilarity()) + "%"));
                // A reply whose data is null leaves the current rows untouched instead of clearing
                // them.
                List<SearchResultBean.DataBean.SearchResultsBean> mSearchList = data.getData() == null ? null : data.getData().getSearch_results();
                if (mSearchList != null) {
                    searchlist.clear();
                    searchlist.addAll(mSearchList);
                    mAdapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, data.getError(), Toast.LENGTH_SHORT).show();
        } else
            onError(null);


    }

    @Override
    public void onError(Throwable e) {
        // Called directly with null for an empty search reply, so it must not touch its argument.
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getToken() {
        // An empty string is returned when no token has been saved.
        SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
        return sp.getString(AppConstant.SP_TOKEN, "");

    }

    @Override
    public void onSucess(UserBean userBean) {
        if (userBean != null) {
            if (userBean.getCode() == 200) {
                // Only a code of 200 updates the level; any other reply keeps the default of 0, so
                // the results stay blurred.
                mLevel = userBean.getData().getUser_info().getLevel();
                mFree_times = userBean.getData().getUser_info().getFree_times();
                if (mLevel == 0) {
                    mTvLeverUp.setVisibility(View.VISIBLE);
                } else
                    mTvLeverUp.setVisibility(View.GONE);
                // the search reply may have come first and been drawn for level 0
                if (mLevel != 0 && "免费体验机会搜索结果仅包含部分模糊数据".equals(mTvDescribe.getText().toString()))
                    mTvDescribe.setText(mYear + "/" + mMonth + "/" + mDay + "    " + mHour + ":" + minute + ":" + second);
                // Rebinds every row so that images, buttons and the upgrade label switch to the
                // newly known level.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSucess(SearchRecordDetailBean data) {

    }

    @Override
    public String created_at() {
        return null;
    }


}
