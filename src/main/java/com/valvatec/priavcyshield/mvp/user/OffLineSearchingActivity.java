/*
 * Shows the state of a running offline face search. It loads the searched face from the server as
 * base64, starts a looping search animation, and shows how long the search has run, based on the
 * "offlinetime" intent extra. Back also finishes the profile and face-selection screens if they
 * are still alive. Choosing a new face goes through the picker (request code 21), Luban
 * compression and a multipart upload. A 200 response is handed to the face-selection screen, and
 * any other response opens the failure screen.
 */
package com.valvatec.priavcyshield.mvp.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.OfflineUploadBean;
import com.valvatec.priavcyshield.mvp.search.face.OfflineSelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ImageUtils;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelector;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class OffLineSearchingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvSearching;
    private CircleImageView mIvSearchingHeader;
    /**
     * Static handle that lets other screens finish this instance. It is set in onCreate and
     * cleared in onDestroy.
     */
    public static OffLineSearchingActivity mActivity;
    private TextView mTvSearchTime;
    /**
     * Created once in onCreate. It is shown before compression and closed by the compression error
     * and by both upload callbacks.
     */
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mIvSearching = findViewById(R.id.iv_outline_searching);
        ImageButton ib_back = findViewById(R.id.iv_back);
        mIvSearchingHeader = findViewById(R.id.iv_offline_searching);
        TextView tv_search_record = findViewById(R.id.tv_search_record);
        mTvSearchTime = findViewById(R.id.tv_searching_time);
        TextView tv_change_face = findViewById(R.id.tv_change_face);
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");

        // onResume repeats this request, so the face is also reloaded each time the screen comes
        // back to the foreground.
        getOutlinePic();

        ib_back.setOnClickListener(this);
        tv_search_record.setOnClickListener(this);
        tv_change_face.setOnClickListener(this);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_out_line_searching;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getOutlinePic();

        // The start time comes from the launching intent in "yyyy-MM-dd HH:mm:ss" form. If the
        // extra is absent or in another form, parse throws, and the empty catch leaves the label
        // as it was.
        mOfflinetime = getIntent().getStringExtra("offlinetime");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date endDate = df.parse(mOfflinetime);
            long l = System.currentTimeMillis() - endDate.getTime();
            // Splits the elapsed milliseconds into whole days and leftover whole hours, both
            // truncated. For example, 106,200,000 ms (1 day 5 h 30 min) gives day = 1, and 29
            // total hours minus 24 gives hour = 5.
            long day = l / (24 * 60 * 60 * 1000);
            long hour = (l / (60 * 60 * 1000) - day * 24);
            mTvSearchTime.setText("已持续为您离线搜索：" + day + "天" + hour + "个小时");
            Log.e("距离时间", "onCreate: " + day + "天" + hour + "小时");
        } catch (Exception e) {
        }

    }

    /**
     * Raw start-time string, read again from the intent on every onResume.
     */
    private String mOfflinetime;

    /**
     * 离线搜索获取图片
     */
    private void getOutlinePic() {
        // Falls back to an empty token when none is stored, and that empty value is still sent.
        String token = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
        RetrofitUtils.getInstance(this).offline_img_get(token).enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                // Only a non-null body with code 200 updates the views. Other codes and network
                // failures leave the header and the animation untouched.
                if (response.body() != null && response.body().getCode() == 200) {
                    // Decodes the server's base64 face into a bitmap for the round header image.
                    Bitmap bitmap = ImageUtils.base64ToPicture(response.body().getData().getFace_base64());
                    mIvSearchingHeader.setImageBitmap(bitmap);

                    // The GIF is started only inside this success branch, so the animation appears
                    // only once a face has loaded.
                    Glide.with(OffLineSearchingActivity.this)
                            .asGif()
                            .load(R.drawable.outline_searching)
                            .into(mIvSearching);
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable t) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Finishes this screen and, through their static handles, any still-existing
                // profile and face-selection screens, so Back does not return to them.
                finish();
                if (PersonCenterActivity.mActivity != null) {
                    PersonCenterActivity.mActivity.finish();
                }
                if (OfflineSelectFaceActivity.mActivity != null) {
                    OfflineSelectFaceActivity.mActivity.finish();
                }


                break;
            case R.id.tv_search_record:
                Intent intent = new Intent(this, SearchRecordActivity.class);
                // Passes "searchstate" 1. The other offline screen opens the same record screen
                // without this extra.
                intent.putExtra("searchstate",1);
                startActivity(intent);

                break;
            case R.id.tv_change_face:
                //换脸搜索
                PictureSelector.create(OffLineSearchingActivity.this, 21).selectPicture(false);
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips results for other request codes and a picker closed without data.
        if (requestCode != 21) return;
        if (data == null) return;
        PictureBean pictureBean = data.getParcelableExtra("picture_result");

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
                        Toast.makeText(OffLineSearchingActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                    }
                }).launch();
    }

    /**
     * Sends the compressed file as the multipart part "image" with type image/jpg. No token is
     * attached to this request.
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
                    Intent intent = new Intent(OffLineSearchingActivity.this, OfflineSelectFaceActivity.class);
                    // The whole response goes to the selection screen as JSON. The first face's
                    // base64 and id are added as separate extras.
                    intent.putExtra("search_result", new Gson().toJson(response.body()));
                    intent.putExtra("uploadpath", 2);
                    intent.putExtra("offlinebase64", response.body().getData().getFace_info().get(0).getFace_base64());  //脸部base64，用于使用同一张图片换脸
                    intent.putExtra("offlinefaceid", response.body().getData().getFace_info().get(0).getId());  //脸部id，用于使用同一张图片换脸

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(OffLineSearchingActivity.this, UploadFailActivity.class);
                    startActivity(intent);
                }
            }

            // A network failure only closes the loading dialog and shows no message.
            @Override
            public void onFailure(Call<OfflineUploadBean> call, Throwable t) {
                DialogUtil.closeDialog(mLoadingDialog);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only while it still points at this instance, so a newer instance that
        // has replaced it keeps its reference.
        if (mActivity == this) mActivity = null;
    }
}
