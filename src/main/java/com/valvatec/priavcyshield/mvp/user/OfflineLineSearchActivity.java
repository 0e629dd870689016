/*
 * Entry screen for starting an offline face search. Tapping the picture area opens the picker
 * directly when no token is stored. Otherwise it first fetches user info: a nonzero level opens
 * the picker, and level 0 shows a dialog leading to the membership purchase screen. The picked
 * image is compressed with Luban and uploaded. Code 200 opens face selection with the response and
 * the first face, 403 shows the server's error text, and any other response opens the failure
 * screen.
 */
package com.valvatec.priavcyshield.mvp.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.OfflineUploadBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.BigImageActivity;
import com.valvatec.priavcyshield.mvp.search.face.OfflineSelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ScreenUtil;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelector;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class OfflineLineSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static handle for other screens to reach this instance, cleared in onDestroy only when it
     * still points here.
     */
    public static OfflineLineSearchActivity mActivity;

    /**
     * Read once in onCreate. An empty value decides that the picture tap skips the level check.
     */
    private String mToken;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        ImageButton ib_back = findViewById(R.id.iv_back);
        TextView tv_search_record = findViewById(R.id.tv_search_recorder);
        ImageView iv_select_pic = findViewById(R.id.iv_select_pic);
        TextView tv_understand_offline = findViewById(R.id.tv_understand_offline);

        mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");

        // Shown before compression and closed by the compression error and by both upload
        // callbacks.
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");

        ib_back.setOnClickListener(this);
        tv_search_record.setOnClickListener(this);
        iv_select_pic.setOnClickListener(this);
        tv_understand_offline.setOnClickListener(this);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_out_line_search;
    }

    /**
     * Sizes the tip dialog to four fifths of the screen width, so a 1080 px screen gives 864 px;
     * the height wraps its content.
     */
    private void showTip() {
        Dialog tipDialog = DialogUtil.showDialog(this, R.layout.item_outline_search_tip,
                ScreenUtil.getScreenWidth(this) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search_recorder:
                Intent intent = new Intent(this, SearchRecordActivity.class);
                // Opens the record screen without the "searchstate" extra that the running-search
                // screen adds.
                startActivity(intent);
                break;
            case R.id.iv_select_pic://获取个人信息，判断用户等级
                // Without a stored token there is no user to check, so the picker opens at once
                // with request code 21.
                if (TextUtils.isEmpty(mToken)) {
                    PictureSelector.create(OfflineLineSearchActivity.this, 21).selectPicture(false);
                } else {
                    getUserinfo();
                }
                break;
            case R.id.tv_understand_offline:
                startActivity(new Intent(this, BigImageActivity.class));
                break;
            default:
        }
    }

    private void getUserinfo() {
        // Only a non-null body with code 200 is acted on, and other codes do nothing. A network
        // failure shows a retry toast.
        RetrofitUtils.getInstance(this).user_info(mToken).enqueue(new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                if (response.body() != null && response.body().getCode() == 200) {
                    // Level 0 shows the upgrade dialog, and every other value, including any
                    // negative one, opens the picker.
                    int level = response.body().getData().getUser_info().getLevel();

                    if (level == 0) {
                        //不为会员，提示去充值功能自动升级为会员
                        dialogShow();
                    } else {
                        PictureSelector.create(OfflineLineSearchActivity.this, 21).selectPicture(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {
                Toast.makeText(OfflineLineSearchActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the face-search tip layout with a new title and button text. The close button cancels
     * the dialog, and the confirm button opens the purchase screen and then dismisses the dialog.
     */
    private void dialogShow() {
        Dialog dialog = DialogUtil.showDialog(this, R.layout.item_face_search_tip,
                ScreenUtil.getScreenWidth(this) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.findViewById(R.id.ib_close_dialog).setOnClickListener(v -> dialog.cancel());
        TextView tv_dialog_title = dialog.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText("离线搜索功能只对会员开放\n是否升级为会员？");
        TextView tv_ok_dialog = dialog.findViewById(R.id.tv_ok_dialog);
        tv_ok_dialog.setText("前往升级");
        tv_ok_dialog.setOnClickListener(v -> {
            Intent intent = new Intent(this, BuyVipActivity.class);
            startActivity(intent);
            dialog.dismiss();
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and a picker closed without data.
        if (requestCode != 21) return;
        if (data == null) return;
        PictureBean pictureBean = data.getParcelableExtra("picture_result");
        //图片压缩
        //子线程中压缩获取结果
        mLoadingDialog.show();

        Luban.with(this)
                .load(pictureBean.getPath())
                .ignoreBy(500)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        String path = file.getPath();
                        upload(path);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogUtil.closeDialog(mLoadingDialog);
                        Toast.makeText(OfflineLineSearchActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                }).launch();
    }

    /**
     * Sends the file as the multipart part "image" with type image/jpg and no token.
     */
    private void upload(String path) {
        File file = new File(path);
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpg"), file);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);

        RetrofitUtils.getInstance(this).offline_uploads(body).enqueue(new Callback<OfflineUploadBean>() {
            @Override
            public void onResponse(Call<OfflineUploadBean> call, Response<OfflineUploadBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                if (response.body() != null && response.body().getCode() == 200) {
                    //跳转到选择页
                    Intent intent = new Intent(OfflineLineSearchActivity.this, OfflineSelectFaceActivity.class);
                    // Passes the full response as JSON, plus the first face's base64 and id so the
                    // same picture can be used to change faces.
                    intent.putExtra("search_result", new Gson().toJson(response.body()));
                    intent.putExtra("uploadpath", 2);
                    intent.putExtra("offlinebase64", response.body().getData().getFace_info().get(0).getFace_base64());  //脸部base64，用于使用同一张图片换脸
                    intent.putExtra("offlinefaceid", response.body().getData().getFace_info().get(0).getId());  //脸部id，用于使用同一张图片换脸

                    startActivity(intent);
                } else if (response.body() != null && response.body().getCode() == 403) {
                    Toast.makeText(OfflineLineSearchActivity.this, response.body().getError(), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(OfflineLineSearchActivity.this, UploadFailActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<OfflineUploadBean> call, Throwable t) {
                // A network failure only closes the loading dialog, without any message.
                DialogUtil.closeDialog(mLoadingDialog);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still refers to this instance, so a newer instance keeps
        // its reference.
        if (mActivity == this) mActivity = null;
    }
}
