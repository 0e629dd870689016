/*
 * Shows the home screen. Each of its eight entry views shows only the same in-development toast.
 * On every resume it re-reads the saved token; if one exists, it asks UserModel for the user
 * record and fetches offline image data. UserModel reads the token through getToken and reports
 * back through onSucess and onError, which store the membership level. The offline image call
 * stores its data only on a code-200 reply.
 */
package com.valvatec.priavcyshield.mvp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bun.miitmdid.content.ContextKeeper;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UserInfoView so UserModel can pull the token via getToken and return results through
 * onSucess and onError.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, UserInfoView {
    private Activity mContext;
    private LinearLayout mWifi_check;
    private LinearLayout mBluetooth_check;
    private LinearLayout mFace_search;
    private LinearLayout mOffline_search;
    private ImageView mFictitious_number;
    private ImageView mPrivacy_album;
    private ImageView mHome_search;
    private ImageView mHome_check;
    /**
     * Created in onViewCreated and used from onResume; this relies on onViewCreated running before
     * onResume in the fragment lifecycle.
     */
    private UserModel mUserModel;
    private String mToken;
    private int mLevel;
    /**
     * Replaced only by a code-200 offline image response; failures keep the earlier value.
     */
    private ImgaeGetBean.DataBean mData;

    public static HomeFragment newInstance(String name) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", name);
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mWifi_check = view.findViewById(R.id.ll_wifi_check);
        mBluetooth_check = view.findViewById(R.id.ll_bluetooth_check);
        mFace_search = view.findViewById(R.id.ll_face_search);
        mOffline_search = view.findViewById(R.id.ll_offline_search);
        mFictitious_number = view.findViewById(R.id.iv_fictitious_number);
        mPrivacy_album = view.findViewById(R.id.iv_privacy_album);
        mHome_search = view.findViewById(R.id.iv_home_search);
        mHome_check = view.findViewById(R.id.iv_home_check);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUserModel = new UserModel(mContext, this);
        // Read here at setup and again in each onResume, so getToken has a value from the start.
        mToken = mContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE)
                .getString(AppConstant.SP_TOKEN, "");

        mWifi_check.setOnClickListener(this);
        mBluetooth_check.setOnClickListener(this);
        mFace_search.setOnClickListener(this);
        mOffline_search.setOnClickListener(this);
        mFictitious_number.setOnClickListener(this);
        mPrivacy_album.setOnClickListener(this);
        mHome_search.setOnClickListener(this);
        mHome_check.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mToken = mContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE)
                .getString(AppConstant.SP_TOKEN, "");
        // With no token neither request is made, and mLevel and mData keep whatever an earlier
        // resume stored.
        if (!TextUtils.isEmpty(mToken)) {
            mUserModel.getUserInfo();
            getOutlinePic();
        }
    }

    @Override
    public void onClick(View v) {
        // All eight ids share one branch, so every entry currently gives the same toast.
        switch (v.getId()) {

            case R.id.ll_wifi_check:
            case R.id.ll_bluetooth_check:
            case R.id.ll_face_search:
            case R.id.ll_offline_search:
            case R.id.iv_fictitious_number:
            case R.id.iv_privacy_album:
            case R.id.iv_home_search:
            case R.id.iv_home_check:
                        Toast.makeText(mContext,"开发中...",Toast.LENGTH_SHORT).show();

                break;
        }
    }

    /**
     * Fetches offline image data for the current token; network failures are ignored without user
     * feedback.
     */
    private void getOutlinePic() {
        RetrofitUtils.getInstance(mContext).offline_img_get(mToken).enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        mData = response.body().getData();
                    }
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable t) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public void onSucess(UserBean userBean) {
        if (userBean != null) {
            if (userBean.getCode() == 200) {
                mLevel = userBean.getData().getUser_info().getLevel();
            }
        }
    }

    @Override
    public void onError(Throwable e) {

    }
    /**
     * 检测Wifi是否打开
     */
    private boolean checkWifiIsEnable() {
        WifiManager wifi = (WifiManager) ContextKeeper.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifi != null) {
            if (wifi.isWifiEnabled() ) {
                return true;
            }
        }

        return false;
    }
}
