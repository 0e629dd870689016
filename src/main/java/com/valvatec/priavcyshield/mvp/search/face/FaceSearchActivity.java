/*
 * Drives the face-search entry screen: it plays an animated face graphic, records a visit
 * statistic and lets the user pick a photo under request code 21. The picked photo returns through
 * onActivityResult, is compressed by Luban and then uploaded as a multipart part. A successful
 * upload forwards the whole server reply as JSON to SelectFaceActivity, while errors show a toast
 * or open UploadFailActivity. getUserInfo fetches the user's quota counters into fields, and
 * showTip reads them to offer a trial, send the user to purchase, or open the picker directly. One
 * loading dialog is shared: it is shown before compression and closed by whichever callback ends
 * that chain.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.bean.UploadBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ScreenUtil;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FaceSearchActivity extends BaseActivity implements View.OnClickListener, UserInfoView {
    private ImageView mIvFaceSearch;
    /**
     * Created once in onCreate and reused for every upload; it is shown when compression begins
     * and closed by the compression error callback or by either upload callback, so any new exit
     * from that chain must close it too.
     */
    private Dialog mLoadingDialog;
    private UserModel mUserModel;
    /**
     * Rebuilt on every showTip call; onDestroy dismisses it so its window does not outlive the
     * activity.
     */
    private Dialog mDialog;
    /**
     * The quota fields are filled only by getUserInfo's success callback and read only by showTip;
     * until then they hold 0.
     */
    private int mLevel;
    private int mFree_times;
    private int mGeneral_times;
    private int mTimes;
    /**
     * Static handle to the live instance so other screens can reach it; onDestroy clears it only
     * while it still points here, so a newer instance keeps its reference.
     */
    public static FaceSearchActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        // commit() writes the flag synchronously, so the value 1 is stored before the rest of the
        // screen is built.
        getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).edit().putInt("FIRSTCOMIN", 1).commit();
        ImageView ivSelectPic = findViewById(R.id.iv_select_pic);
        ImageButton ibBack = findViewById(R.id.iv_back);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        ImageButton ibRadar = findViewById(R.id.ib_radar);
        mIvFaceSearch = findViewById(R.id.iv_face_search);
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        // Glide plays the drawable as an animated GIF in the header image.
        Glide.with(this).asGif().load(R.drawable.face_search).into(mIvFaceSearch);

        ivSelectPic.setOnClickListener(this);
        ibBack.setOnClickListener(this);
        ibPerson.setOnClickListener(this);
        ibRadar.setOnClickListener(this);

        mUserModel = new UserModel(this, this);

        // Reports a visit with type 3; both callbacks ignore the outcome.
        Statistics(3);

    }

    @Override
    public int initLayout() {
        return R.layout.activity_face_search;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_select_pic:
                // Opens the picker straight away; request code 21 is what onActivityResult
                // matches, and this path does not consult the quota fields.
                PictureSelector.create(FaceSearchActivity.this, 21)
                        .selectPicture(false);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));
                break;
            case R.id.ib_radar:
                // With Wi-Fi on, the radar button opens MainActivity; otherwise it opens
                // UnOpenWifiActivity.
                if (checkWifiIsEnable()) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    startActivity(new Intent(this, UnOpenWifiActivity.class));
                }

                break;
            default:
                break;
        }
    }

    private void getUserInfo() {
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
        String token = sharedPreferences.getString(AppConstant.SP_TOKEN, "");
        // The token comes from preferences, and an empty string is sent when none is stored.
        RetrofitUtils.getInstance(this).user_info(token).enqueue(new Callback<UserBean>() {


            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                // Any HTTP response closes the loading dialog, but only a body with code 200
                // updates the quota fields and shows the tip.
                DialogUtil.closeDialog(mLoadingDialog);
                if (response.body() != null && response.body().getCode() == 200) {
                    mLevel = response.body().getData().getUser_info().getLevel();
                    mFree_times = response.body().getData().getUser_info().getFree_times();
                    mGeneral_times = response.body().getData().getUser_info().getGeneral_times();
                    mTimes = response.body().getData().getUser_info().getTimes();
                    showTip();

                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable throwable) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSucess(UserBean bean) {
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public String getToken() {
        // Reads the same preference key as getUserInfo, for use by UserModel.
        return getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mActivity == this) {
            mActivity = null;
        }
    }

    private boolean checkWifiIsEnable() {
        // Uses the application context for the system service; a missing service counts as Wi-Fi
        // off.
        WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifimanager == null) {
            return false;
        }
        if (wifimanager.isWifiEnabled()) {
            return true;
        }
        return false;
    }

    private void showTip() {
        // Width is four fifths of the screen, e.g. 1080 px gives 864 px; the dialog is built even
        // when a case below never shows it.
        mDialog = DialogUtil.showDialog(this, R.layout.item_face_search_tip,
                ScreenUtil.getScreenWidth(this) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvDialog = mDialog.findViewById(R.id.tv_dialog_title);
        TextView tvBtn = mDialog.findViewById(R.id.tv_ok_dialog);
        // Cases are checked in order: level 0 with one free try offers the trial; level 0 with
        // none left sends to purchase; any level but 3 with free, general and plain counts all 0
        // also sends to purchase. Example: level 1 with 0, 0, 0 hits the third case, while level 3
        // always reaches the picker.
        if (mLevel == 0 && mFree_times == 1) {
            tvDialog.setText("为了感谢您对人脸搜索的支持，我们送您一次免费体验机会，搜索结果仅包含部分模糊数据！");
            tvBtn.setText("立即体验");
            mDialog.show();
        } else if (mLevel == 0 && mFree_times == 0) {
            tvDialog.setText("您的一次免费体验机会已使用，请购买后再使用人脸搜索功能");
            tvBtn.setText("前往购买");
            mDialog.show();
        } else if (mLevel != 3 && mFree_times == 0 && mGeneral_times == 0 && mTimes == 0) {
            tvDialog.setText("查询次数已用尽，请购买或升级");
            tvBtn.setText("前往购买");
            mDialog.show();
        } else {
            // Quota allows a search, so the picker opens and the dialog stays hidden.
            PictureSelector.create(FaceSearchActivity.this, 21)
                    .selectPicture(false);
        }
        // Listeners are attached even when the dialog was not shown.
        mDialog.findViewById(R.id.ib_close_dialog).setOnClickListener((v) -> mDialog.cancel());
        mDialog.findViewById(R.id.tv_ok_dialog).setOnClickListener((v) -> {
            // The action is chosen by comparing the button text with the literals set above, so
            // changing a label means changing its matching check here.
            if (tvBtn.getText().equals("立即体验")) {
                mDialog.cancel();
                PictureSelector.create(FaceSearchActivity.this, 21)
                        .selectPicture(false);
            } else if (tvBtn.getText().equals("前往购买")) {
                mDialog.cancel();
                startActivity(new Intent(this, BuyVipActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果回调
        if (requestCode == 21) {
            // Without result data nothing happens, and the loading dialog is not shown.
            if (data != null) {
                // "picture_result" is the extra the picker library fills with the chosen image.
                PictureBean pictureBean = data.getParcelableExtra("picture_result");
                String path = pictureBean.getPath();
                Log.e("图片路径", "onActivityResult: " + path);

                // Shown before compression starts; it stays up through the upload and is closed by
                // its callbacks.
                mLoadingDialog.show();
                Luban.with(this)
                        .load(path)
                        .ignoreBy(500)
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                // 压缩开始前调用，可以在方法内启动 loading UI
                                Log.e("图片路径111", "onActivityResult: 开始");
                            }

                            @Override
                            public void onSuccess(File file) {
                                // 压缩成功后调用，返回压缩后的图片文件
                                String path = file.getPath();
                                Log.e("图片路径111", "onActivityResult: " + path);
                                // Uploads the compressed copy rather than the picked original; the
                                // loading dialog stays open until the upload ends.
                                upload(path);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // 当压缩过程出现问题时调用
                                Log.e("图片路径111", "onActivityResult: 错误" + e.getMessage());
                                DialogUtil.closeDialog(mLoadingDialog);
                            }
                        }).launch();
            }
        }
    }

    private void upload(String path) {
        File file = new File(path);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg")
                , file);
        // The server receives the file under the form field "image", with the local file name.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", file.getName(), requestBody);
        RetrofitUtils.getInstance(this).uploads_url(filePart).enqueue(new Callback<UploadBean>() {


            @Override
            public void onResponse(Call<UploadBean> call, Response<UploadBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                // On code 200 the whole reply is serialized back to JSON for SelectFaceActivity,
                // with uploadpath set to 1.
                if (response.body() != null && response.body().getCode() == 200) {
                    Intent intent = new Intent(FaceSearchActivity.this, SelectFaceActivity.class);
                    intent.putExtra("search_result", new Gson().toJson(response.body()));
                    intent.putExtra("uploadpath", 1);
                    startActivity(intent);
                } else if (response.body() != null && response.body().getCode() == 403) {
                    Toast.makeText(FaceSearchActivity.this, response.body().getError(), Toast.LENGTH_SHORT).show();

                } else {
                    // Any other code, or a missing body such as on an HTTP error status, opens
                    // UploadFailActivity.
                    Intent intent = new Intent(FaceSearchActivity.this, UploadFailActivity.class);
                    startActivity(intent);


                }
            }

            @Override
            public void onFailure(Call<UploadBean> call, Throwable throwable) {
                // A transport failure closes the dialog and shows a retry message instead of
                // opening a screen.
                DialogUtil.closeDialog(mLoadingDialog);
                Toast.makeText(FaceSearchActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void Statistics(int type) {
        // The body is JSON like {"channel_key": <channel>, "type": 3}.
        Map<Object, Object> params = new HashMap<>();

        params.put("channel_key", AppConstant.CHANNEL);
        params.put("type", type);

        String jsonObject = new Gson().toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        // Fire and forget: neither callback reads the result.
        RetrofitUtils.getInstance(this).statis(requestBody).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {

            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable throwable) {

            }
        });
    }
}
