/*
 * Shows the user-centre screen: a membership panel, a horizontal row of member benefits and a list
 * of past search records, which together change with the stored login token and the user level the
 * server returns. onCreate wires the views and click handling, then builds both lists. onResume
 * re-reads the token each time the screen comes back. With a token it fetches user info, records
 * and the offline image; without one it resets to the guest look. The user-info and record models
 * are built with this activity as their view, so their results come back through the onSucess and
 * onError methods below. mLevel, set from the user-info reply, is shared by the record rows and
 * the offline-search click.
 */
package com.valvatec.priavcyshield.mvp.person;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.RecordBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.RegisterActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.BigImageActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.search.model.RecordModel;
import com.valvatec.priavcyshield.mvp.search.view.RecordView;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户中心
 */

public class PersonCenterActivity extends BaseActivity implements View.OnClickListener, UserInfoView, RecordView {
    private RecyclerView mRvRecord;
    private TextView mTvCommonTimes;
    private TextView mTvHighTimes;
    private UserModel mUserModel;
    private String mToken;
    private TextView mTvNameUser;
    private LinearLayout mLlUserInfo;
    private TextView mTvTip;
    private RelativeLayout mRlCheckTimes;
    private TextView mTvUserStatus;
    private ImageView mIvHeader;
    private ImageView mIvNoData;
    private TextView mTvNoRecord;
    private RelativeLayout mRlLever;
    private RecordModel mRecordModel;
    private CommonAdapter mAdapter;
    private Dialog mLoadingDialog;
    private RecyclerView mRvInterests;
    /**
     * Backing list for mAdapter, cleared and refilled in place on each record reply so the adapter
     * keeps the same list object.
     */
    private List<RecordBean.DataBean> reordlist = new ArrayList<>();
    /**
     * Image resources for the benefits row, index-aligned with tlist: entry i of each describes
     * the same benefit.
     */
    List<Integer> plist = new ArrayList<>();
    List<String> tlist = new ArrayList<>();
    /**
     * Null until user info arrives, and null again after logout. Read with null checks by the
     * record rows and the offline-search click.
     */
    private Integer mLevel;//用户等级
    private TextView mTvRecharge;
    /**
     * Offline image data from the last 200 reply to getOutlinePic. A failed or non-200 reply
     * leaves any earlier value in place.
     */
    private ImgaeGetBean.DataBean mData;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other code
     * can reach this screen while it exists.
     */
    public static PersonCenterActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        ImageButton ibSetting = findViewById(R.id.ib_setting);
        ImageView ivBack = findViewById(R.id.iv_back);
        mRvInterests = findViewById(R.id.rv_interests);
        TextView tvLogin = findViewById(R.id.tv_login);
        TextView tvRegister = findViewById(R.id.tv_register);
        mTvRecharge = findViewById(R.id.tv_recharge);
        TextView tvOffline = findViewById(R.id.tv_outline_search);
        mTvNameUser = findViewById(R.id.tv_name_user);
        mLlUserInfo = findViewById(R.id.ll_user_info);
        mTvTip = findViewById(R.id.tv_first_login_tip);
        mRlCheckTimes = findViewById(R.id.rl_logined_check_times);
        mTvCommonTimes = findViewById(R.id.tv_common_times);
        mTvHighTimes = findViewById(R.id.tv_high_times);
        mTvUserStatus = findViewById(R.id.tv_user_status);
        mIvHeader = findViewById(R.id.iv_header);
        mRlLever = findViewById(R.id.rl_person_lever);
        mRvRecord = findViewById(R.id.rv_search_recode);
        mIvNoData = findViewById(R.id.iv_no_data);
        mTvNoRecord = findViewById(R.id.tv_no_record);
        mUserModel = new UserModel(this, this);
        mRecordModel = new RecordModel(this, this);
        ibSetting.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        mTvRecharge.setOnClickListener(this);
        tvOffline.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        // Initial token read. onResume reads it again, so a login done on another screen is picked
        // up when the user returns.
        mToken = sp.getString(AppConstant.SP_TOKEN, "");
        initData();
        //初始化搜索记录
        initRecord();
    }

    /**
     * Builds the record list adapter over reordlist. Rows are filled from whatever the list holds
     * when the adapter binds them.
     */
    private void initRecord() {
        // Similarity strings are parsed as doubles and shown with two decimals: "87.456" becomes
        // "87.46" and "90" becomes "90.00".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        mAdapter = new CommonAdapter<RecordBean.DataBean>(this, R.layout.item_record, reordlist) {
            @Override
            protected void convert(ViewHolder holder, RecordBean.DataBean dataBean, int position) {
                TextView tvSimilarity = holder.getView(R.id.tv_similarity);
                TextView tvRecordTime = holder.getView(R.id.tv_record_time);
                TextView tvLookDetail = holder.getView(R.id.tv_look_detail);
                String similarity = dataBean.getSimilarity();
                tvSimilarity.setText("搜索到" + dataBean.getC() + "个结果最高相似度≈" + decimalFormat.format(Double.parseDouble(similarity)) + "%");
                tvRecordTime.setText(dataBean.getCreated_at());
                // The button background follows the member level; level 0 or a null level (guest,
                // or info not yet loaded) sets no background here.
                if (mLevel != null) {
                    if (mLevel == 1) {
                        tvLookDetail.setBackgroundResource(R.drawable.shape_record1_bg);
                    } else if (mLevel == 2) {
                        tvLookDetail.setBackgroundResource(R.drawable.shape_record2_bg);
                    } else if (mLevel == 3) {
                        tvLookDetail.setBackgroundResource(R.drawable.shape_record_bg);
                    }
                }
                // Each row opens the detail screen keyed by the record's created_at value; no
                // other id is passed.
                tvLookDetail.setOnClickListener(v -> {
                    Intent intent = new Intent(PersonCenterActivity.this, SearchRecordDetailActivity.class);
                    intent.putExtra("created_at", dataBean.getCreated_at());
                    startActivity(intent);
                });
            }
        };
        mRvRecord.setLayoutManager(new LinearLayoutManager(this));
        mRvRecord.setAdapter(mAdapter);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_person_center;
    }

    /**
     * Runs on first show and on every return, so login, logout or a purchase on another screen is
     * reflected here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(AppConstant.SP_TOKEN, "");
        mToken = token;
        if (!TextUtils.isEmpty(token)) {
            mLlUserInfo.setVisibility(View.GONE);
            mTvNameUser.setVisibility(View.VISIBLE);
            mTvTip.setVisibility(View.GONE);
            mRlCheckTimes.setVisibility(View.VISIBLE);
            // Closes any dialog left from an earlier resume before making a new one, so only one
            // loading dialog is tracked in mLoadingDialog.
            DialogUtil.closeDialog(mLoadingDialog);
            mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
            mLoadingDialog.show();
            // Three requests share one dialog, and whichever of their callbacks runs first closes
            // it.
            mUserModel.getUserInfo();
            mRecordModel.getRecordList();
            getOutlinePic();
        } else {
            // Logged out: the level is cleared so record rows and the offline-search click act as
            // for a guest, and the record list is hidden behind the empty view.
            mLevel = null;
            mLlUserInfo.setVisibility(View.VISIBLE);
            mTvNameUser.setVisibility(View.GONE);
            mTvTip.setVisibility(View.VISIBLE);
            mTvTip.setText("登录后解锁更多安全防范功能");
            mTvUserStatus.setText("游客");
            mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
            mRlCheckTimes.setVisibility(View.GONE);
            mRvRecord.setVisibility(View.GONE);
            mIvNoData.setVisibility(View.VISIBLE);
            mTvNoRecord.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(R.mipmap.icon_header).into(mIvHeader);
            mTvRecharge.setText("成为高级会员>");
            mRlLever.setBackground(getResources().getDrawable(R.drawable.lever0_bg));
            mTvRecharge.setTextColor(getResources().getColor(R.color.color_3));
            mTvRecharge.setEnabled(true);
        }
    }

    /**
     * Asynchronously fetches the offline image data for the current token and stores it in mData
     * for the offline-search click.
     */
    private void getOutlinePic() {
        Call<ImgaeGetBean> call = RetrofitUtils.getInstance(this).offline_img_get(mToken);
        call.enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                // Only a body with code 200 replaces mData; other replies change nothing but the
                // dialog.
                if (response.body() != null && response.body().getCode() == 200) {
                    mData = response.body().getData();
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable t) {
                DialogUtil.closeDialog(mLoadingDialog);
                Toast.makeText(PersonCenterActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the parallel benefit lists and builds the horizontal benefits row.
     */
    private void initData() {
        plist.add(R.mipmap.icon_check_source);
        plist.add(R.mipmap.icon_check_badw);
        plist.add(R.mipmap.icon_check_hide);
        plist.add(R.mipmap.icon_check_domain);
        plist.add(R.mipmap.icon_check_face_hit);
        plist.add(R.mipmap.icon_check_function);
        plist.add(R.mipmap.icon_check_star);
        tlist.add("查看图像来源");
        tlist.add("获取不良网站数据");
        tlist.add("隐藏低质量结果");
        tlist.add("按域名后缀查询");
        tlist.add("人脸命中提醒服务");
        tlist.add("优先免费使用平台新功能");
        tlist.add("搜索结果准确率高达99.9%");
        CommonAdapter<String> mAdapter = new CommonAdapter<String>(this, R.layout.item_interests, tlist) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                String result = tlist.get(position);
                // Splits each label onto two lines by its length. Over 8 characters breaks after 6
                // ("优先免费使用平台新功能", 11 characters, becomes "优先免费使用" / "平台新功能"). Exactly 8 breaks
                // after 4 ("获取不良网站数据" becomes "获取不良" / "网站数据"). Anything shorter breaks after 3
                // ("查看图像来源" becomes "查看图" / "像来源").
                if (result.length() > 8) {
                    holder.setText(R.id.tv_interest, result.substring(0, 6) + "\n" + result.substring(6, result.length()));
                } else if (result.length() == 8) {
                    holder.setText(R.id.tv_interest, result.substring(0, 4) + "\n" + result.substring(4, result.length()));
                } else {
                    holder.setText(R.id.tv_interest, result.substring(0, 3) + "\n" + result.substring(3, result.length()));
                }
                ImageView ivInterest = holder.getView(R.id.iv_interest);
                // Uses the same position in plist, so the two lists must keep the same order and
                // length.
                Glide.with(PersonCenterActivity.this).load(plist.get(position)).into(ivInterest);
            }
        };
        mRvInterests.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRvInterests.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ib_setting:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_login:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_outline_search:
                // Reads the token from preferences here rather than using mToken.
                SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                String token = sp.getString(AppConstant.SP_TOKEN, "");
                if (!TextUtils.isEmpty(token)) {
                    // Only a logged-in level-3 user reaches offline search. A guest or any other
                    // level is sent to BigImageActivity.
                    if (mLevel != null && mLevel == 3) {
                        intent = new Intent();
                        // If an offline image was fetched, its base64 face data and time go
                        // straight to the searching screen. Otherwise the screen for starting an
                        // offline search opens.
                        if (mData != null) {
                            intent.setClass(this, OffLineSearchingActivity.class);
                            intent.putExtra("offlinebase64", mData.getFace_base64());
                            intent.putExtra("offlinetime", mData.getCreated_at());
                            startActivity(intent);
                        } else {
                            intent.setClass(this, OfflineLineSearchActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        intent = new Intent(this, BigImageActivity.class);
                        startActivity(intent);
                    }
                } else {
                    intent = new Intent(this, BigImageActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_recharge:
                intent = new Intent(this, BuyVipActivity.class);
                // An Integer argument binds to the Serializable overload of putExtra, so a null
                // level is passed as a null extra.
                intent.putExtra("userlever", mLevel);
                startActivity(intent);
                break;
            case R.id.tv_register:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    /**
     * Hands the current token to the models built with this activity as their view. It is
     * refreshed on every resume.
     */
    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public void onSucess(UserBean bean) {
        // The dialog is closed only when a bean arrives; a non-200 code shows no message.
        if (bean != null) {
            DialogUtil.closeDialog(mLoadingDialog);
            if (bean.getCode() == 200) {
                String phone = bean.getData().getUser_info().getPhone();
                if (!TextUtils.isEmpty(phone)) {
                    // Masks the middle of the phone number: "13812345678" shows as "138****5678".
                    mTvNameUser.setText(phone.substring(0, 3) + "****" + phone.substring(7) + "   您好！");
                }
                mTvCommonTimes.setText("剩余单次普通查询：" + bean.getData().getUser_info().getGeneral_times() + "次");
                mTvHighTimes.setText("剩余单次高级查询：" + bean.getData().getUser_info().getTimes() + "次");
                // Each level from 0 to 3 sets its own status text, avatar, panel background,
                // colours and recharge label. Level 3 also hides the remaining-count row, shows
                // the tip and disables the recharge link.
                mLevel = bean.getData().getUser_info().getLevel();
                if (mLevel == 0) {
                    mTvUserStatus.setText("游客卡:" + bean.getData().getUser_info().getFree_times() + "次");
                    Glide.with(getApplicationContext()).load(R.mipmap.icon_header).into(mIvHeader);
                    mTvRecharge.setText("成为高级会员>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever0_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_3));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
                    mTvRecharge.setEnabled(true);
                } else if (mLevel == 1) {
                    mTvUserStatus.setText("普通查询卡:" + bean.getData().getUser_info().getGeneral_times() + "次");
                    Glide.with(this).load(R.mipmap.header1).into(mIvHeader);
                    mTvRecharge.setText("升级为至尊会员>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever1_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_0));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
                    mTvRecharge.setEnabled(true);
                } else if (mLevel == 2) {
                    mTvUserStatus.setText("高级查询卡:" + bean.getData().getUser_info().getTimes() + "次");
                    Glide.with(this).load(R.mipmap.header2).into(mIvHeader);
                    mTvRecharge.setText("升级为至尊会员>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever2_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_white));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_white));
                    mTvRecharge.setEnabled(true);
                } else if (mLevel == 3) {
                    mTvUserStatus.setText("至尊会员");
                    mTvUserStatus.setTextColor(Color.parseColor("#FFFFFF"));
                    // The reply can arrive after the activity is destroyed, and Glide rejects a
                    // destroyed activity as its context, so the load is skipped then.
                    if (!isDestroyed()) {
                        Glide.with(this).load(R.mipmap.header3).into(mIvHeader);
                    }
                    mTvRecharge.setText("无限搜索+离线搜索");
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_white));
                    mTvRecharge.setEnabled(false);
                    mTvTip.setVisibility(View.VISIBLE);
                    mRlCheckTimes.setVisibility(View.GONE);
                    mTvTip.setText("恭喜您，成为至尊会员！解锁无限搜索+离线搜索功能");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever3_bg));
                }
            }
        }
    }

    /**
     * Shared failure callback for both models; it closes the dialog and shows a generic network
     * message.
     */
    @Override
    public void onError(Throwable t) {
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the records in place and switches between the list and the empty-state views by the
     * new count.
     */
    @Override
    public void onSucess(RecordBean bean) {
        DialogUtil.closeDialog(mLoadingDialog);
        if (bean != null) {
            if (bean.getCode() == 200) {
                List<RecordBean.DataBean> data = bean.getData();
                if (reordlist != null) {
                    reordlist.clear();
                    reordlist.addAll(data);
                }
                mAdapter.notifyDataSetChanged();
                // Zero records shows the empty image and text instead of the list.
                if (reordlist.size() > 0) {
                    mRvRecord.setVisibility(View.VISIBLE);
                    mIvNoData.setVisibility(View.GONE);
                    mTvNoRecord.setVisibility(View.GONE);
                } else {
                    mRvRecord.setVisibility(View.GONE);
                    mIvNoData.setVisibility(View.VISIBLE);
                    mTvNoRecord.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, bean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Paints the text with a horizontal shader from x=0 to text size times character count (42 px
     * and 5 characters gives 210 px). Both stop colours are the same, so the text gets one flat
     * colour, and CLAMP holds it past the end.
     */
    private void setTextViewStyles(TextView textView) {

        //设置开始颜色，结束颜色，渐变模式
        LinearGradient lg = new LinearGradient(0, 0, textView.getPaint().getTextSize() * textView.getText().length(), 0, Color.parseColor("#DDCB78"), Color.parseColor("#DDCB78"), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(lg);
        textView.invalidate();
    }

    /**
     * Returns 0 for this view, while SearchRecordActivity returns 1 from the same RecordView
     * method.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's handle from being cleared when an older
        // instance is destroyed later.
        if (mActivity == this) mActivity = null;
    }
}
