/*
 * Runs the "mine" profile screen. On every resume it re-reads the saved token, shows either the
 * logged-in or the logged-out panel, and asks UserModel for the user record behind a loading
 * dialog. UserModel reports back through onSucess, which fills the masked phone number, avatar,
 * membership text and remaining counts, or through onError, which closes the dialog and shows a
 * toast. Clicks open settings, face search (going through the guide unless a first-visit flag is
 * set), the VIP purchase screen with the current level, login or registration.
 */
package com.valvatec.priavcyshield.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.RegisterActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.utils.DialogUtil;

/**
 * Acts as UserInfoView so UserModel can read the token through getToken and deliver results to
 * onSucess and onError.
 */
public class MineFragment extends Fragment implements View.OnClickListener, UserInfoView{
    private Activity mContext;
    private ImageView mIvShare;
    private ImageView mIvSetting;
    private ImageView mIvFaceSearch;
    private ImageView mIvVipRecharge;
    private UserModel mUserModel;
    private ImageView mIvHeader;
    private TextView mTvPhoneNumber;
    private TextView mTvLoginState;
    private TextView mTv_login;
    private TextView mTv_register;
    private String mToken;
    /**
     * Level from the latest successful user record, 0 until one arrives; passed to BuyVipActivity
     * on the recharge click.
     */
    private int mLevel;
    private LinearLayout mLl_login;
    private LinearLayout mLl_unlogin;
    private TextView mTvCustomTime;
    private TextView mTvSeniorTime;
    private TextView mTvSupremeTime;
    /**
     * Created in onViewCreated, shown on every resume and closed by onSucess or onError.
     */
    private Dialog mLoadingDialog;

    public static MineFragment newInstance(String name) {
        MineFragment fragment = new MineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        mIvShare = view.findViewById(R.id.iv_share);
        mIvSetting = view.findViewById(R.id.iv_setting);
        mIvFaceSearch = view.findViewById(R.id.iv_face_search);
        mIvVipRecharge = view.findViewById(R.id.iv_vip_recharge);
        mIvHeader = view.findViewById(R.id.iv_header_mine);
        mTvPhoneNumber = view.findViewById(R.id.tv_phone_number);
        ImageView iv_my_lever = view.findViewById(R.id.iv_my_lever);
        mTvLoginState = view.findViewById(R.id.tv_login_state);
        mLl_login = view.findViewById(R.id.ll_login);
        mLl_unlogin = view.findViewById(R.id.ll_unlogin);
        mTv_login = view.findViewById(R.id.tv_login);
        mTv_register = view.findViewById(R.id.tv_register);
        mTvCustomTime = view.findViewById(R.id.tv_custom_time);
        mTvSeniorTime = view.findViewById(R.id.tv_senior_time);
        mTvSupremeTime = view.findViewById(R.id.tv_supreme_time);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIvShare.setOnClickListener(this);
        mIvSetting.setOnClickListener(this);
        mIvFaceSearch.setOnClickListener(this);
        mIvVipRecharge.setOnClickListener(this);
        mTv_login.setOnClickListener(this);
        mTv_register.setOnClickListener(this);
        mLoadingDialog=DialogUtil.createLoadingDialog(mContext,"");
        // Built here and used in each onResume, which runs after onViewCreated in the fragment
        // lifecycle.
        mUserModel = new UserModel(mContext, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mToken = mContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE)
                .getString(AppConstant.SP_TOKEN, "");
        // Only the panel visibility depends on the token; the user-info request below is made
        // either way.
        if (!TextUtils.isEmpty(mToken)) {
            mLl_login.setVisibility(View.VISIBLE);
            mLl_unlogin.setVisibility(View.GONE);
        } else {
            mTvLoginState.setText("登录后解锁更多功能");
            mLl_login.setVisibility(View.GONE);
            mLl_unlogin.setVisibility(View.VISIBLE);
        }
        // Requested on every resume, including when the token is empty, so the loading dialog
        // waits for either callback to close it.
        mUserModel.getUserInfo();
        mLoadingDialog.show();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_share:
                Toast.makeText(mContext,"开发中...",Toast.LENGTH_SHORT).show();
                break;
            case R.id.iv_setting:
                startActivity(new Intent(mContext, SettingActivity.class));
                break;
            case R.id.iv_face_search:
                SharedPreferences sp = mContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
                // A missing flag reads as 0; only the exact value 1 skips the guide screen.
                int firstcomin  = sp.getInt("FIRSTCOMIN", 0);
                if(firstcomin == 1) {
                    startActivity(new Intent(mContext, FaceSearchActivity.class));
                } else {
                    startActivity(new Intent(mContext, GuidActivity.class));
                }
                break;

            case R.id.iv_vip_recharge:
                Intent intent=new Intent(mContext,BuyVipActivity.class);
                // Passed under the extra key "userlever".
                intent.putExtra("userlever",mLevel);
                startActivity(intent);
                break;
            case R.id.tv_login://跳转到登录、注册页面
                startActivity(new Intent(mContext, LoginActivity.class));
                break;
            case R.id.tv_register:
                startActivity(new Intent(mContext, RegisterActivity.class));
                break;
        }
    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public void onSucess(UserBean bean) {
        if(bean!=null){
            // The dialog is closed only inside the non-null check, before the code and isAdded
            // test.
            DialogUtil.closeDialog(mLoadingDialog);
            // isAdded keeps view updates from running after the fragment has been detached.
            if(bean.getCode()==200 && isAdded()){
                String phoneNumber = bean.getData().getUser_info().getPhone();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Keeps the first three characters and everything from index 7 on, e.g.
                    // "13812345678" becomes "138****5678"; substring(7) needs at least seven
                    // characters.
                    mTvPhoneNumber.setText(phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7));
                }
                mLevel = bean.getData().getUser_info().getLevel();
                // Reset to "0" on each success so only level 3 shows "+∞", and a drop from level 3
                // clears it.
                mTvSupremeTime.setText("0");

                // Levels 0 and 1 share the same message and differ only in avatar; a level outside
                // 0 to 3 leaves the avatar and message as they were.
                if (mLevel == 0) {
                    Glide.with(mContext).load(R.mipmap.icon_header).into(mIvHeader);
                    mTvLoginState.setText("恭喜您，成为普通会员！");
                } else if (mLevel == 1) {
                    Glide.with(mContext).load(R.mipmap.header1).into(mIvHeader);
                    mTvLoginState.setText("恭喜您，成为普通会员！");
                } else if (mLevel == 2) {
                    Glide.with(mContext).load(R.mipmap.header2).into(mIvHeader);
                    mTvLoginState.setText("恭喜您，成为高级会员！");
                } else if (mLevel == 3) {
                    Glide.with(mContext).load(R.mipmap.header3).into(mIvHeader);
                    mTvLoginState.setText("恭喜您，成为至尊会员！");
                    mTvSupremeTime.setText("+∞");
                }

                // General and times counts are appended to "" to turn the integers into text.
                mTvCustomTime.setText(bean.getData().getUser_info().getGeneral_times() + "");
                mTvSeniorTime.setText(bean.getData().getUser_info().getTimes() + "");
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        // Closes the loading dialog on a failed request so the screen is not left blocked.
        DialogUtil.closeDialog(mLoadingDialog);
        Toast.makeText(mContext, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
    }
}
