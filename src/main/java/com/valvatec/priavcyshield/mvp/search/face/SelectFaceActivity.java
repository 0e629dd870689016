/*
 * Lets the user pick one of up to three detected faces from an upload result passed as JSON in
 * "search_result". The "uploadpath" extra decides what starting the search does: 1 opens an online
 * search, 2 registers the face for offline search, and 0 does nothing. Tapping a face slot updates
 * mFaceid, mFid, mFace_base64 and the large preview, and the preview starts on the first face. For
 * path 2, setOfflineSearch posts the chosen face and, on success, getOutlinePic fetches the stored
 * image and opens OffLineSearchingActivity. The static mActivity points to the live instance and
 * is cleared in onDestroy only while it still refers to this one.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImageSetBean;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.OfflineUploadBean;
import com.valvatec.priavcyshield.mvp.bean.UploadBean;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.utils.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectFaceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null once the instance it refers to has
     * been destroyed.
     */
    public static SelectFaceActivity mActivity;

    /**
     * Path chosen by the caller: 1 opens an online search, 2 sets up an offline search, and 0 (the
     * default when the extra is missing) makes the start button do nothing.
     */
    private int mUploadpath;
    /**
     * mFaceid feeds the online search and mFid the offline request. A slot tap sets them both to
     * the same id.
     */
    private String mFaceid;
    private String mFace_base64;
    private String mToken;
    private String mFid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Intent uploadSuccess = getIntent();
        String searchres = uploadSuccess.getStringExtra("search_result");
        Gson gson = new Gson();
        // Parses the upload result. Later lines call get(0) on its face list, so at least one face
        // must be present.
        UploadBean uploadBean = gson.fromJson(searchres, UploadBean.class);

        ImageButton ibBack = findViewById(R.id.iv_back);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        ImageButton ibBle = findViewById(R.id.ib_bluetooth);
        TextView btnSearch = findViewById(R.id.tv_start_search);
        CircleImageView iv1 = findViewById(R.id.iv_pic1);
        CircleImageView iv2 = findViewById(R.id.iv_pic2);
        CircleImageView iv3 = findViewById(R.id.iv_pic3);
        CircleImageView confirm_header = findViewById(R.id.iv_confirm_header);

        FrameLayout fl1 = findViewById(R.id.fl1);
        FrameLayout fl2 = findViewById(R.id.fl2);
        FrameLayout fl3 = findViewById(R.id.fl3);

        ImageView iv1out = findViewById(R.id.iv_1);
        ImageView iv2out = findViewById(R.id.iv_2);
        ImageView iv3out = findViewById(R.id.iv_3);

        mUploadpath = uploadSuccess.getIntExtra("uploadpath", 0);
        // For path 2, the offline id and image come first from "offlineinfo", so starting right
        // away sends that face. A tap on any slot replaces both with the tapped face; if the extra
        // is empty, they stay null until a tap.
        if (mUploadpath == 2) {
            String offlineinfo = uploadSuccess.getStringExtra("offlineinfo");
            if (!TextUtils.isEmpty(offlineinfo)) {
                Gson offlinegson = new Gson();
                OfflineUploadBean.DataBean.FaceInfoBean faceInfo = offlinegson.fromJson(offlineinfo, OfflineUploadBean.DataBean.FaceInfoBean.class);
                mFace_base64 = faceInfo.getFace_base64();
                mFid = faceInfo.getId();
            }
        }

        ibBack.setOnClickListener(this);
        ibPerson.setOnClickListener(this);
        ibBle.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        // Shows as many slots as there are faces for counts 1 to 3. Any other count leaves the
        // slots as the layout defines them.
        if (uploadBean.getData().getFace_info().size() == 1) {
            fl1.setVisibility(View.VISIBLE);
            fl2.setVisibility(View.INVISIBLE);
            fl3.setVisibility(View.INVISIBLE);

            iv1.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(0).getFace_base64()));

        } else if (uploadBean.getData().getFace_info().size() == 2) {
            fl1.setVisibility(View.VISIBLE);
            fl2.setVisibility(View.VISIBLE);
            fl3.setVisibility(View.INVISIBLE);

            iv1.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(0).getFace_base64()));

            iv2.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(1).getFace_base64()));

        } else if (uploadBean.getData().getFace_info().size() == 3) {
            fl1.setVisibility(View.VISIBLE);
            fl2.setVisibility(View.VISIBLE);
            fl3.setVisibility(View.VISIBLE);

            iv1.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(0).getFace_base64()));

            iv2.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(1).getFace_base64()));

            iv3.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(2).getFace_base64()));
        }

        // 默认选中第一张
        mFaceid = uploadBean.getData().getFace_info().get(0).getId();
        // The preview starts on the first face. mFid and mFace_base64 are not set here, so outside
        // path 2 they stay null until a slot is tapped.
        confirm_header.setImageBitmap(ImageUtils.base64ToPicture(
                uploadBean.getData().getFace_info().get(0).getFace_base64()));


        // Each slot shows only its own selection marker and copies its face's id and base64 into
        // the fields used by both search paths.
        fl1.setOnClickListener(v -> {
            iv1out.setVisibility(View.VISIBLE);
            iv2out.setVisibility(View.GONE);
            iv3out.setVisibility(View.GONE);
            mFaceid = uploadBean.getData().getFace_info().get(0).getId();
            mFid = mFaceid;
            mFace_base64 = uploadBean.getData().getFace_info().get(0).getFace_base64();
            confirm_header.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(0).getFace_base64()));
        });
        fl2.setOnClickListener(v -> {
            iv1out.setVisibility(View.GONE);
            iv2out.setVisibility(View.VISIBLE);
            iv3out.setVisibility(View.GONE);
            mFaceid = uploadBean.getData().getFace_info().get(1).getId();
            mFid = mFaceid;
            mFace_base64 = uploadBean.getData().getFace_info().get(1).getFace_base64();
            confirm_header.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(1).getFace_base64()));
        });
        fl3.setOnClickListener(v -> {
            iv1out.setVisibility(View.GONE);
            iv2out.setVisibility(View.GONE);
            iv3out.setVisibility(View.VISIBLE);
            mFaceid = uploadBean.getData().getFace_info().get(2).getId();
            mFid = mFaceid;
            mFace_base64 = uploadBean.getData().getFace_info().get(2).getFace_base64();
            confirm_header.setImageBitmap(ImageUtils.base64ToPicture(
                    uploadBean.getData().getFace_info().get(2).getFace_base64()));
        });

        // The token is read once here and used later by getOutlinePic.
        SharedPreferences preferences = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE);
        mToken = preferences.getString(AppConstant.SP_TOKEN, "");
    }

    /**
     * 设置离线搜索图片成功后获取图片并跳转搜索页面
     */
    private void getOutlinePic() {
        // Fetches the offline image with the saved token. On code 200 it passes the base64 image
        // and the creation time to OffLineSearchingActivity, and a null body or other code is
        // ignored without a message.
        Call<ImgaeGetBean> call = RetrofitUtils.getInstance(this).offline_img_get(mToken);
        call.enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                if (response.body()!=null){
                    if (response.body().getCode() == 200) {
                        ImgaeGetBean.DataBean data = response.body().getData();
                        Intent offlineGet = new Intent(SelectFaceActivity.this, OffLineSearchingActivity.class);
                        offlineGet.putExtra("offlinebase64", data.getFace_base64());
                        offlineGet.putExtra("offlinetime", data.getCreated_at());
                        startActivity(offlineGet);
                        return;
                    } else {
                        return;
                    }
                }else{
                    return;
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable t) {
                // Only transport failures show the network-error toast.
                Toast.makeText(SelectFaceActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int initLayout() {
        return R.layout.activity_select_face;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance being destroyed does not clear a newer instance that has already
        // replaced the reference.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ib_person:
                startActivity(new Intent(this, PersonCenterActivity.class));
                break;
            case R.id.ib_bluetooth:
                startActivity(new Intent(this, BleSearchActivity.class));
                break;
            case R.id.tv_start_search:
                // The start button's action depends on the upload path read in onCreate.
                switch (mUploadpath) {
                    case 0:
                        break;
                    case 1: //跳转到搜索页面
                        // The selected face's single id is passed as the string extra "face_ids".
                        Intent search = new Intent(this, SearchDetailActivity.class);
                        search.putExtra("face_ids", mFaceid);
                        startActivity(search);
                        break;
                    case 2: //设置离线搜索
                        setOfflineSearch();
                        break;
                }
                break;
        }
    }

    private void setOfflineSearch() {
        // Gson leaves out null map values by default, so a field with no selected face is left out
        // of the JSON body rather than sent as null.
        Map<String, String> map = new HashMap<>();
        map.put("face_id", mFid);
        map.put("face_base64", mFace_base64);

        Gson gson = new Gson();
        String mapjson = gson.toJson(map);

        // The body is raw JSON with a UTF-8 content type, not form fields.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, mapjson);

        Call<ImageSetBean> call = RetrofitUtils.getInstance(this).offline_img_set(body);
        call.enqueue(new Callback<ImageSetBean>() {
            @Override
            public void onResponse(Call<ImageSetBean> call, Response<ImageSetBean> response) {
                if (response.body()!=null){
                    // A success toast is shown first, then the image fetch starts. The offline
                    // screen opens only after both requests succeed.
                    if (response.body().getCode() == 200) {
                        Toast.makeText(SelectFaceActivity.this, "离线设置成功", Toast.LENGTH_SHORT).show();
                        getOutlinePic();
                    } else {
                        // The server's error text is shown, while a null body ends silently.
                        Toast.makeText(SelectFaceActivity.this, response.body().getError(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                    return;
                }

            }

            @Override
            public void onFailure(Call<ImageSetBean> call, Throwable t) {
                Toast.makeText(SelectFaceActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }


}
