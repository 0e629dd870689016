/*
 * Shows the user's personal center: login state, membership level, remaining query counts, a row
 * of member perks and the list of past search records. onCreate builds the views, both models and
 * both list adapters; onResume then re-reads the stored token on every return to the screen. With
 * no token it switches straight to the guest layout. With a token it shows one loading dialog and
 * fires three requests (user info, record list and offline image), whose callbacks fill the views
 * and each close that dialog. The level saved from user info styles the record rows and is handed
 * to the purchase screen, and the offline image result decides which offline screen the offline
 * search button opens.
 */
package com.valvatec.priavcyshield.mvp.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.search.model.RecordModel;
import com.valvatec.priavcyshield.mvp.search.view.RecordView;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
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
 * Implements both model view interfaces, and both models get this instance as their view. getToken
 * hands out mToken, which onResume refreshes just before the requests start.
 */
public class PersonCenterActivity extends BaseActivity implements View.OnClickListener, UserInfoView, RecordView {

    private RecyclerView mRvInterests;
    private TextView mTvNameUser;
    private LinearLayout mLlUserInfo;
    private TextView mTvTip;
    private RelativeLayout mRlCheckTimes;
    private TextView mTvCommonTimes;
    private TextView mTvHighTimes;
    private TextView mTvUserStatus;
    private ImageView mIvHeader;
    private RelativeLayout mRlLever;
    private UserModel mUserModel;
    private RecyclerView mRvRecord;
    private RecordModel mRecordModel;
    /**
     * The adapter built in initRecord holds this same list instance, so record results are swapped
     * in by clear and addAll rather than by assigning a new list.
     */
    private List<RecordBean.DataBean> recordlist = new ArrayList<>();
    private CommonAdapter mAdapter;
    private String mToken;
    /**
     * Null while logged out or before user info arrives, otherwise the level from the server. Row
     * binding and the recharge button read it, and a 0 takes the guest branch in onSucess.
     */
    private Integer mLevel;
    private TextView mTvRecharge;
    /**
     * Points at the live instance from onCreate until onDestroy.
     */
    public static PersonCenterActivity mActivity;
    /**
     * One dialog is shared by the three requests started in onResume, so the first callback to
     * close it hides it for all of them.
     */
    private Dialog mLoadingDialog;
    /**
     * Holds the last offline image data that came back with code 200. It stays null until then,
     * which sends the offline button to the plain offline search screen.
     */
    private ImgaeGetBean.DataBean mData;
    private ImageView mIvNoData;
    private TextView mTvNoRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        ImageButton mIbSetting = findViewById(R.id.ib_setting);
        ImageView mIvBack = findViewById(R.id.iv_back);
        mRvInterests = findViewById(R.id.rv_interests);
        TextView mTvLogin = findViewById(R.id.tv_login);
        TextView mTvRegister = findViewById(R.id.tv_register);
        mTvRecharge = findViewById(R.id.tv_recharge);
        TextView mTvOutlineSearch = findViewById(R.id.tv_outline_search);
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

        // Each model gets this activity both as its context and as its view callback.
        mUserModel = new UserModel(this, this);
        mRecordModel = new RecordModel(this, this);
        mIbSetting.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mTvLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mTvRecharge.setOnClickListener(this);
        mTvOutlineSearch.setOnClickListener(this);
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
        // Read once here so mToken is set even before onResume reads it again.
        mToken = sharedPreferences.getString(AppConstant.SP_TOKEN, "");
        initData();
        // Creates the record adapter during onCreate, before onResume can start the request whose
        // onSucess calls mAdapter.notifyDataSetChanged.
        initRecord();
    }

    private void initRecord() {
        // Formats the similarity to two decimal places. For example, a similarity string of
        // "87.456" is parsed to 87.456 and shown as 87.46.
        DecimalFormat df = new DecimalFormat("0.00");
        mAdapter = new CommonAdapter<RecordBean.DataBean>(this, R.layout.item_record, recordlist) {
            @Override
            protected void convert(ViewHolder holder, RecordBean.DataBean data, int position) {
                TextView tv_similarity = holder.getView(R.id.tv_similarity);
                TextView tv_record_time = holder.getView(R.id.tv_record_time);
                TextView tv_look_detail = holder.getView(R.id.tv_look_detail);

                String similarity = data.getSimilarity();

                // The similarity arrives as a string and is parsed to a double before formatting,
                // while getC supplies the result count shown in the same line.
                tv_similarity.setText("搜索到" + data.getC() + "个结果最高相似度≈" + df.format(Double.parseDouble(similarity)) + "%");
                tv_record_time.setText(data.getCreated_at());

                // The button background depends on the level at the moment the row is bound.
                // Levels 1 to 3 each pick their own shape, and a null or 0 level leaves the
                // background untouched.
                if (mLevel != null) {
                    if (mLevel == 1) {//月卡
                        tv_look_detail.setBackgroundResource(R.drawable.shape_record1_bg);
                    } else if (mLevel == 2) {//季度卡
                        tv_look_detail.setBackgroundResource(R.drawable.shape_record2_bg);
                    } else if (mLevel == 3) {//年卡
                        tv_look_detail.setBackgroundResource(R.drawable.shape_record_bg);
                    }
                }

                //点击时跳转到搜索记录详情
                tv_look_detail.setOnClickListener(v -> {
                    Intent intent = new Intent(PersonCenterActivity.this, SearchRecordDetailActivity.class);
                    intent.putExtra("created_at", data.getCreated_at());
                    startActivity(intent);
                });
            }
        };
        mRvRecord.setLayoutManager(new LinearLayoutManager(this));
        mRvRecord.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
        // The token is read again on every resume, so coming back from login or settings shows the
        // current state.
        String token = sharedPreferences.getString(AppConstant.SP_TOKEN, "");
        mToken = token;
        if (!TextUtils.isEmpty(token)) {
            mLlUserInfo.setVisibility(View.GONE);
            mTvNameUser.setVisibility(View.VISIBLE);
            mTvTip.setVisibility(View.VISIBLE);
            // The query-count block stays hidden in both branches and in every level case below.
            mRlCheckTimes.setVisibility(View.GONE);
            // Closes any dialog left from an earlier resume before a new one replaces the field,
            // so the old one is not left showing.
            DialogUtil.closeDialog(mLoadingDialog);
            mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
            mLoadingDialog.show();
            // The three requests run side by side, and their results come back through
            // onSucess(UserBean), onSucess(RecordBean) and the Retrofit callback in getOutlinePic.
            mUserModel.getUserInfo();
            mRecordModel.getRecordList();
            getOutlinePic();
        } else {
            // Clears the level so that a logout is not followed by record rows or the purchase
            // screen still using the old member level.
            mLevel = null;
            mLlUserInfo.setVisibility(View.VISIBLE);
            mTvNameUser.setVisibility(View.GONE);
            mTvTip.setVisibility(View.VISIBLE);
            mTvTip.setText("登录后解锁更多安全防范功能");
            mTvUserStatus.setText("游客");
            mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
            mRlCheckTimes.setVisibility(View.GONE);
            // Logged-out users always see the empty-record placeholder, whatever is still in
            // recordlist.
            mRvRecord.setVisibility(View.GONE);
            mIvNoData.setVisibility(View.VISIBLE);
            mTvNoRecord.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(R.mipmap.icon_header).into(mIvHeader);
            mTvRecharge.setText("升级成为会员>");
            mRlLever.setBackground(getResources().getDrawable(R.drawable.lever0_bg));
            mTvRecharge.setTextColor(getResources().getColor(R.color.color_3));
        }
    }

    //获取离线搜索图片
    private void getOutlinePic() {
        // Fetches the offline search image with the current token. A 200 response stores the data,
        // while any other code or an empty body leaves mData as it was and only closes the dialog.
        RetrofitUtils.getInstance(this).offline_img_get(mToken).enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                if (response.body() != null) {
                    int code = response.body().getCode();
                    if (code == 200) {
                        mData = response.body().getData();

                    }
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
     * plist and tlist are parallel lists: the icon at index i goes with the text at index i, and
     * both get seven entries in initData.
     */
    List<Integer> plist = new ArrayList<>();
    List<String> tlist = new ArrayList<>();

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
        // This is a local adapter for the perks row and is separate from the mAdapter field, which
        // initRecord assigns for the records.
        CommonAdapter<String> mAdapter = new CommonAdapter<String>(this, R.layout.item_interests, tlist) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                // Splits each label onto two lines by its length. Longer than 8 characters splits
                // after 6 (an 11-character label gives 6 and 5), exactly 8 splits 4 and 4, and
                // anything else splits after 3 (a 6-character label gives 3 and 3).
                String result = tlist.get(position);
                if (result.length() > 8) {
                    holder.setText(R.id.tv_interest, result.substring(0, 6) + "\n" + result.substring(6, result.length()));
                }else if (result.length() == 8){
                    holder.setText(R.id.tv_interest, result.substring(0, 4) + "\n" + result.substring(4, result.length()));
                }else {
                    holder.setText(R.id.tv_interest, result.substring(0, 3) + "\n" + result.substring(3, result.length()));
                }

                ImageView iv_interest = holder.getView(R.id.iv_interest);
                Glide.with(PersonCenterActivity.this).load(plist.get(position)).into(iv_interest);
            }
        };
        // The perks scroll sideways as one horizontal row.
        mRvInterests.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvInterests.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ib_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_recharge:
                intent = new Intent(this, BuyVipActivity.class);
                // Passes the current level, which is null when logged out or before user info has
                // arrived.
                intent.putExtra("userlever", mLevel);
                startActivity(intent);
                break;
            case R.id.tv_outline_search:
                // Reads the token from preferences again rather than trusting mToken, so the check
                // matches what is stored at click time.
                SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
                String token = sharedPreferences.getString(AppConstant.SP_TOKEN, "");
                if (!TextUtils.isEmpty(token)) {
                    intent = new Intent();
                    // mData is set only when getOutlinePic got code 200. With it, the searching
                    // screen gets the saved face image and its time, and without it the plain
                    // offline search screen opens.
                    if (mData != null) {
                        intent.setClass(this, OffLineSearchingActivity.class);
                        intent.putExtra("offlinebase64", mData.getFace_base64());
                        intent.putExtra("offlinetime", mData.getCreated_at());
                        startActivity(intent);
                    } else { //没有获取到数据，跳转到离线搜索页
                        intent.setClass(this, OfflineLineSearchActivity.class);
                        startActivity(intent);
                    }
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
        }
    }

    @Override
    public int getType() {
        // The RecordView type for this screen; SearchRecordActivity returns 1.
        return 0;
    }

    @Override
    public int initLayout() {
        return R.layout.activity_person_center;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public void onSucess(UserBean userBean) {
        if (userBean != null) {
            DialogUtil.closeDialog(mLoadingDialog);
            int code = userBean.getCode();
            if (code == 200) {
                String phone = userBean.getData().getUser_info().getPhone();
                if (!TextUtils.isEmpty(phone)) {
                    // Masks the phone number by keeping the first 3 characters and everything from
                    // index 7. For example, 12345678901 becomes 123****8901, followed by a
                    // greeting.
                    mTvNameUser.setText(phone.substring(0, 3) + "****" + phone.substring(7) + "   " + "您好！");
                }
                mTvCommonTimes.setText("剩余单次普通查询：" + userBean.getData().getUser_info().getGeneral_times() + "次");
                mTvHighTimes.setText("剩余单次高级查询：" + userBean.getData().getUser_info().getTimes() + "次");
                // Saves the level for row binding and the recharge button. The record adapter is
                // not notified here, so rows already bound keep the background they got with the
                // earlier level.
                mLevel = userBean.getData().getUser_info().getLevel();
                // Each level from 0 to 3 sets its own status text, header image, recharge label
                // and colours, card background and tip. The tip for levels 1 to 3 shows the
                // membership end time, and any other value changes none of these views.
                if (mLevel == 0) {
                    mTvUserStatus.setText("游客");
                    Glide.with(getApplicationContext()).load(R.mipmap.icon_header).into(mIvHeader);
                    mTvRecharge.setText("升级成为会员>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever0_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_3));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
                    mTvRecharge.setEnabled(true);
                    mTvTip.setVisibility(View.VISIBLE);
                    mRlCheckTimes.setVisibility(View.GONE);
                    mTvTip.setText("成为会员解锁更多安全防范功能！");
                } else if (mLevel == 1) {
                    mTvUserStatus.setText("会员月卡");
                    Glide.with(this).load(R.mipmap.header1).into(mIvHeader);
                    mTvRecharge.setText("会员升级>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever1_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_0));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_0));
                    mTvRecharge.setEnabled(true);
                    mTvTip.setVisibility(View.VISIBLE);
                    mRlCheckTimes.setVisibility(View.GONE);
                    mTvTip.setText("月会员至：" + userBean.getData().getUser_info().getTime_limit());
                } else if (mLevel == 2) {
                    mTvUserStatus.setText("会员季卡");
                    Glide.with(getApplicationContext()).load(R.mipmap.header2).into(mIvHeader);
                    mTvRecharge.setText("会员升级>");
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever2_bg));
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_white));
                    mTvUserStatus.setTextColor(getResources().getColor(R.color.color_white));
                    mTvRecharge.setEnabled(true);
                    mTvTip.setVisibility(View.VISIBLE);
                    mRlCheckTimes.setVisibility(View.GONE);
                    mTvTip.setText("季会员至：" + userBean.getData().getUser_info().getTime_limit());
                } else if (mLevel == 3) {
                    mTvUserStatus.setText("至尊年卡");
                    mTvUserStatus.setTextColor(Color.parseColor("#FFFFFF"));
                    // Glide refuses to start a load for a destroyed activity, so the header load
                    // is skipped if the result arrives after destruction.
                    if (!isDestroyed()) Glide.with(this).load(R.mipmap.header3).into(mIvHeader);
                    mTvRecharge.setText("无限搜索+离线搜索>");
                    mTvRecharge.setTextColor(getResources().getColor(R.color.color_white));
                    mTvRecharge.setEnabled(true);
                    mTvTip.setVisibility(View.VISIBLE);
                    mRlCheckTimes.setVisibility(View.GONE);
                    mTvTip.setText("至尊年会员至：" + userBean.getData().getUser_info().getTime_limit());
                    mRlLever.setBackground(getResources().getDrawable(R.drawable.lever3_bg));
                }
            }
        }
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
                }
                mAdapter.notifyDataSetChanged();
                // An empty result hides the list and shows the no-data image and text instead.
                if (recordlist.size() > 0) {
                    mRvRecord.setVisibility(View.VISIBLE);
                    mIvNoData.setVisibility(View.GONE);
                    mTvNoRecord.setVisibility(View.GONE);
                } else {
                    mRvRecord.setVisibility(View.GONE);
                    mIvNoData.setVisibility(View.VISIBLE);
                    mTvNoRecord.setVisibility(View.VISIBLE);
                }
            } else {
                // For a non-200 code, the error text from the server is shown as a toast.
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
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points at this instance, so destroying an
        // older instance cannot wipe out a newer one.
        if (mActivity == this) mActivity = null;
    }
}
