/*
 * Shows the face chosen for offline search, decoded from a base64 string passed in the intent, and
 * lets the user start that search. The start button posts the face id and the base64 image as
 * JSON. A code-200 reply shows a success toast and opens OffLineSearchingActivity with the
 * server's creation time, while other codes show the server's error text. getOutlinePic fetches a
 * stored offline face with the saved token and opens the same screen with the image and its time.
 * A static mActivity lets other screens reach the live instance.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.content.Intent;
import android.os.Bundle;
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

public class OfflineSelectFaceActivity extends BaseActivity implements View.OnClickListener {
    public static OfflineSelectFaceActivity mActivity;
    /**
     * The same string is both displayed and sent to the server unchanged.
     */
    private String mBase64;
    /**
     * Read once in onCreate; only getOutlinePic sends it.
     */
    private String mToken;
    /**
     * Taken from the "offlinefaceid" extra and sent as face_id.
     */
    private String mOfflinefaceid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static handle to this instance, cleared in onDestroy.
        mActivity = this;
        mBase64 = getIntent().getStringExtra("offlinebase64");
        mOfflinefaceid = getIntent().getStringExtra("offlinefaceid");

        // Falls back to an empty string when no token is stored.
        mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
        ImageButton ibBack = findViewById(R.id.iv_back);
        ImageButton ibPerson = findViewById(R.id.ib_person);
        ImageButton ibBluetooth = findViewById(R.id.ib_bluetooth);
        TextView tvStartSearch = findViewById(R.id.tv_start_search);


        CircleImageView ivPic1 = findViewById(R.id.iv_pic1);
        CircleImageView ivPic2 = findViewById(R.id.iv_pic2);
        CircleImageView ivPic3 = findViewById(R.id.iv_pic3);

        CircleImageView ivConfirmHeader = findViewById(R.id.iv_confirm_header);
        FrameLayout fl1 = findViewById(R.id.fl1);
        FrameLayout fl2 = findViewById(R.id.fl2);
        FrameLayout fl3 = findViewById(R.id.fl3);
        ImageView iv1 = findViewById(R.id.iv_1);
        ImageView iv2 = findViewById(R.id.iv_2);
        ImageView iv3 = findViewById(R.id.iv_3);


        ibBack.setOnClickListener(this);
        ibPerson.setOnClickListener(this);
        ibBluetooth.setOnClickListener(this);
        tvStartSearch.setOnClickListener(this);

        // The same string is decoded twice, once for each view; of the three slots, only the first
        // receives an image.
        ivPic1.setImageBitmap(ImageUtils.base64ToPicture(mBase64));
        ivConfirmHeader.setImageBitmap(ImageUtils.base64ToPicture(mBase64));

    }

    @Override
    public int initLayout() {
        return R.layout.activity_offline_select_face;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    private void getOutlinePic() {
        RetrofitUtils.getInstance(this).offline_img_get(mToken).enqueue(new Callback<ImgaeGetBean>() {



            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {

                // Only code 200 acts; other codes and failures change nothing on screen.
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        ImgaeGetBean.DataBean data = response.body().getData();
                        Intent intent = new Intent(OfflineSelectFaceActivity.this, OffLineSearchingActivity.class);
                        // Passes both the stored image and its creation time, whereas
                        // setOfflineSearch passes only the time.
                        intent.putExtra("offlinebase64", data.getFace_base64());
                        intent.putExtra("offlinetime", data.getCreated_at());
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable throwable) {

            }
        });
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
                startActivity(new Intent(OfflineSelectFaceActivity.this, BleSearchActivity.class));
                break;
            case R.id.tv_start_search:
                // Starts the search with the face and id received in onCreate.
                setOfflineSearch();
                break;
            default:
                break;
        }
    }

    private void setOfflineSearch() {
        Map<Object, Object> params = new HashMap<>();
        // The body is JSON like {"face_id": <id>, "face_base64": <image>}.
        params.put("face_id", mOfflinefaceid);
        params.put("face_base64", mBase64);
        String jsonObject = new Gson().toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        RetrofitUtils.getInstance(this).offline_img_set(requestBody).enqueue(new Callback<ImageSetBean>() {
            @Override
            public void onResponse(Call<ImageSetBean> call, Response<ImageSetBean> response) {


                // A missing body, such as on an HTTP error status, shows nothing.
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        Toast.makeText(OfflineSelectFaceActivity.this, "离线设置成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(OfflineSelectFaceActivity.this, OffLineSearchingActivity.class);
                        // Only the creation time is forwarded here, not the image.
                        intent.putExtra("offlinetime", response.body().getData().getCreated_at());
                        startActivity(intent);

                    } else {
                        Toast.makeText(OfflineSelectFaceActivity.this, response.body().getError(), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Call<ImageSetBean> call, Throwable throwable) {
                // A transport failure shows a retry message and stays on this screen.
                Toast.makeText(OfflineSelectFaceActivity.this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
