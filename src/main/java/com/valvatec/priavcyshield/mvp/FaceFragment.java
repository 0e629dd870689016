/*
 * Runs the face-search entry flow. A tap on the select-picture view checks for a saved login
 * token; without one it offers login or registration, with one it fetches the user's quota behind
 * a loading dialog. showTip then shows a trial or purchase prompt, or opens the picture picker
 * directly. The picked image returns through onActivityResult with request code 21, is compressed
 * with Luban, and is posted by upload. On success SelectFaceActivity opens with the JSON response;
 * otherwise UploadFailActivity opens. The loading dialog is shared by both network stages, and
 * every callback path closes it.
 */
package com.valvatec.priavcyshield.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.UploadBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.RegisterActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.SelectFaceActivity;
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

/**
 * Handles its own clicks and keeps the user's quota figures from the last user-info response, so
 * the dialog chosen in showTip reflects that fetch.
 */
public class FaceFragment extends Fragment implements View.OnClickListener{

    private ImageView mIvSelectPic;
    /**
     * Host Activity captured in onAttach and used for dialogs, intents, Glide, toasts and
     * preferences throughout.
     */
    private Activity mContext;
    private ImageView mIvFaceSearch;
    /**
     * Tip dialog rebuilt by every showTip call; its close and OK listeners are attached after the
     * branch decides whether to show it.
     */
    private Dialog mDialog;
    /**
     * Empty string when no token is stored, which onClick treats as logged out.
     */
    private String mToken;
    /**
     * Created once in onViewCreated and reused: shown before the user-info request and before
     * compression, closed by each of their callbacks.
     */
    private Dialog mLoadingDialog;
    /**
     * The quota fields below are written only in getUserInfo's success branch and read only by
     * showTip.
     */
    private int mLevel;
    private int mFree_times;
    private int mGeneral_times;
    private int mTimes;

    /**
     * Stores the given name under the "string" argument key.
     */
    public static FaceFragment newInstance(String name) {
        FaceFragment fragment = new FaceFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        mContext = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_face, container, false);
        mIvSelectPic = view.findViewById(R.id.iv_select_pic);
        ImageButton iv_back = view.findViewById(R.id.iv_back);
        ImageButton ibPerson = view.findViewById(R.id.ib_person);
        ImageButton ibRadar = view.findViewById(R.id.ib_radar);
        mIvFaceSearch = view.findViewById(R.id.iv_face_search);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Plays the face_search drawable as an animated GIF through Glide's asGif.
        Glide.with(mContext).asGif().load(R.drawable.face_search).into(mIvFaceSearch);
        mLoadingDialog = DialogUtil.createLoadingDialog(mContext, "");
        // Only the select-picture view gets this fragment as click listener; the buttons looked up
        // in onCreateView are left without one here.
        mIvSelectPic.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a login finished in LoginActivity counts on return without
        // recreating the fragment.
        mToken = mContext.getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE)
                .getString(AppConstant.SP_TOKEN, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_pic:
                if (!TextUtils.isEmpty(mToken)) {
                    // Shown here and closed in both getUserInfo callbacks.
                    mLoadingDialog.show();
                    getUserInfo();
                } else {
                    // The not-logged-in dialog is four fifths of the screen width, e.g. 1080 px
                    // wide gives 864 px.
                    Dialog dialog = DialogUtil.showDialog(mContext, R.layout.item_unlogin,
                            ScreenUtil.getScreenWidth(mContext) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    dialog.findViewById(R.id.ib_close_dialog).setOnClickListener(view -> dialog.cancel());
                    dialog.findViewById(R.id.tv_register_now).setOnClickListener(view -> {
                        startActivity(new Intent(mContext, RegisterActivity.class));
                        dialog.cancel();
                    });
                    dialog.findViewById(R.id.tv_login_now).setOnClickListener(view -> {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        dialog.cancel();
                    });
                }

                break;

        }
    }

    /**
     * Requests the user record for the current token; only a body with code 200 moves on to
     * showTip, and anything else shows the network-error toast.
     */
    private void getUserInfo() {
        RetrofitUtils.getInstance(mContext).user_info(mToken).enqueue(new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                // Closed before the isAdded check, so the spinner goes away even if the fragment
                // has been detached meanwhile.
                DialogUtil.closeDialog(mLoadingDialog);
                // Stops the handler from building dialogs or reading views once the fragment has
                // left its activity.
                if (!isAdded()) {
                    return;
                }
                if (response.body() != null && response.body().getCode() == 200) {
                    mLevel = response.body().getData().getUser_info().getLevel();
                    mFree_times = response.body().getData().getUser_info().getFree_times();
                    mGeneral_times = response.body().getData().getUser_info().getGeneral_times();
                    mTimes = response.body().getData().getUser_info().getTimes();
                    showTip();

                } else {
                    Toast.makeText(mContext, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {
                DialogUtil.closeDialog(mLoadingDialog);
                Toast.makeText(mContext, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Picks the prompt in order: level 0 with one free use gives the trial offer; level 0 with
     * none left gives the purchase prompt; any level other than 3 with free, general and times
     * counts all zero gives the purchase prompt; everything else opens the picker directly. E.g.
     * level 2 with times 3 skips all dialogs, and level 0 with free_times 2 also falls through to
     * the picker.
     */
    private void showTip() {
        // The dialog is built on every call, even when the else branch ends up opening the picker
        // without showing it.
        mDialog = DialogUtil.showDialog(mContext, R.layout.item_face_search_tip,
                ScreenUtil.getScreenWidth(mContext) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv_title = mDialog.findViewById(R.id.tv_dialog_title);
        TextView ok_dialog = mDialog.findViewById(R.id.tv_ok_dialog);
        if (mLevel == 0 && mFree_times == 1) {
            tv_title.setText("为了感谢您对人脸搜索的支持，我们送您一次" +
                    "免费体验机会，搜索结果仅包含部分模糊数据！");
            ok_dialog.setText("立即体验");
            mDialog.show();
        }else if(mLevel == 0 && mFree_times == 0){
            tv_title.setText("您的一次免费体验机会已使用，请购买后再使用人脸搜索功能");
            ok_dialog.setText("前往购买");
            mDialog.show();
        }else if(mLevel != 3 && mFree_times == 0 && mGeneral_times == 0 && mTimes == 0){
            tv_title.setText("查询次数已用尽，请购买或升级");
            ok_dialog.setText("前往购买");
            mDialog.show();
        }else{
            // Request code 21 must match the check in onActivityResult, or the picked image is
            // ignored.
            PictureSelector.create(this, 21).selectPicture(false);
        }
        mDialog.findViewById(R.id.ib_close_dialog).setOnClickListener(view -> mDialog.cancel());
        // The OK action is chosen by comparing the button's current text with the two labels set
        // above, so those strings must stay identical in both places.
        mDialog.findViewById(R.id.tv_ok_dialog).setOnClickListener(view -> {
            if (ok_dialog.getText().equals("立即体验")) {
                mDialog.cancel();
                PictureSelector.create(this, 21).selectPicture(false);
            }else if(ok_dialog.getText().equals("前往购买")){
                mDialog.cancel();
                startActivity(new Intent(mContext, BuyVipActivity.class));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, e.g. when the picker is backed out of, skips processing; resultCode
        // itself is not checked.
        if (requestCode ==21 && null != data) {
            // The picker returns its result as a PictureBean under the "picture_result" extra.
            PictureBean pictureBean =  data.getParcelableExtra("picture_result");
           String picturePath=pictureBean.getPath();

            Log.e("图片路径", "onActivityResult: "+picturePath );
            // Stays visible through compression and upload, and is closed by onError here or by
            // upload's callbacks.
            mLoadingDialog.show();
            Luban.with(mContext)
                    .load(picturePath)                                   // 传入要压缩的图片
                    .ignoreBy(500)                                  // 忽略压缩, 该参数作用为: 若图片大小已小于设置的值则不压缩, 建议非0值
                    .setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                            Log.e("图片路径111", "onActivityResult: "+"开始" );
                        }
                        @Override
                        public void onSuccess(File file) {
                            // 压缩成功后调用，返回压缩后的图片文件
                            String path=file.getPath();//获取路径
                            Log.e("图片路径111", "onActivityResult: "+path );
                            // Uploads the compressed copy rather than the original picked file.
                            upload(path);
                        }
                        @Override
                        public void onError(Throwable e) {
                            Log.e("图片路径111", "onActivityResult: "+"错误"+e.getMessage() );
                            DialogUtil.closeDialog(mLoadingDialog);
                            Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }).launch();    //启动压缩
        }

    }
    /**
     * Sends the file as multipart form field "image" with its own file name and media type
     * image/jpg.
     */
    private void upload(String path) {
        File file=new File(path) ;
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestBody);

        RetrofitUtils.getInstance(mContext).uploads_url(body).enqueue(new Callback<UploadBean>() {
            @Override
            public void onResponse(Call<UploadBean> call, Response<UploadBean> response) {
                DialogUtil.closeDialog(mLoadingDialog);
                // Checked after closing the dialog so no activity is started from a detached
                // fragment.
                if (!isAdded()) {
                    return;
                }
                if (response.body() != null && response.body().getCode()==200) {
                    Intent intent=new Intent(mContext, SelectFaceActivity.class);
                    // Passes the whole response serialized with Gson under "search_result", with
                    // "uploadpath" set to 1.
                    intent.putExtra("search_result",new Gson().toJson(response.body()));
                    intent.putExtra("uploadpath",1);
                    startActivity(intent);
                }else {
                    // Any empty body or code other than 200 lands on the failure screen, not on a
                    // toast.
                    Intent intent=new Intent(mContext, UploadFailActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<UploadBean> call, Throwable t) {
                DialogUtil.closeDialog(mLoadingDialog);
                Toast.makeText(mContext, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
