/*
 * Settings screen. Whether a login token is stored in shared preferences decides if the password,
 * phone and logout entries are shown. Each row click is routed through one onClick switch. Some
 * rows open other screens, some open dialogs built by DialogUtil at four-fifths of the screen
 * width, and logout clears stored credentials. A static reference to the live instance lets other
 * screens reach this one.
 */
package com.valvatec.priavcyshield.mvp.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.valvatec.priavcyshield.MainActivity;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ScreenUtil;

/**
 * <p>
 * desc: 设置界面
 * </p>
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Public static handle to the current instance; set in onCreate and cleared in onDestroy.
     */
    public static SettingActivity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published right after super.onCreate so other screens can find and finish this one.
        mActivity = this;
        TextView mTvTitle = findViewById(R.id.tv_title_white);
        mTvTitle.setText("设置");
        ImageView mIvBack = findViewById(R.id.iv_back_white);
        mTvTitle.setTextColor(getResources().getColor(R.color.color_0));
        mIvBack.setOnClickListener(this);
        mIvBack.setImageDrawable(getResources().getDrawable(R.mipmap.icon_back_black));
        RelativeLayout rl_updatapsd = findViewById(R.id.rl_updatapsd);
        RelativeLayout rl_updataphone = findViewById(R.id.rl_updataphone);
        RelativeLayout rl_contactus = findViewById(R.id.rl_contactus);
        RelativeLayout rl_privitepolicy = findViewById(R.id.rl_privitepolicy);
        RelativeLayout rl_clean = findViewById(R.id.rl_clean);
        CardView cv_logout = findViewById(R.id.cv_logout);
        CardView cv_cancellation = findViewById(R.id.cv_cancellation);

        // An empty or missing token counts as logged out.
        SharedPreferences sp = getSharedPreferences(AppConstant.SP_FILE_NAME, Activity.MODE_PRIVATE);
        String token = sp.getString(AppConstant.SP_TOKEN,"");
        // When logged out, password, phone and logout entries are hidden; contact, privacy policy,
        // clear cache and account cancellation stay visible in both cases.
        if(TextUtils.isEmpty(token)){
            rl_updatapsd.setVisibility(View.GONE);
            rl_updataphone.setVisibility(View.GONE);
            cv_logout.setVisibility(View.GONE);
        }else {
            rl_updatapsd.setVisibility(View.VISIBLE);
            rl_updataphone.setVisibility(View.VISIBLE);
            cv_logout.setVisibility(View.VISIBLE);
        }
        // Listeners are set on every row regardless of visibility; rows set to GONE cannot be
        // tapped.
        rl_updatapsd.setOnClickListener(this);
        rl_updataphone.setOnClickListener(this);
        rl_contactus.setOnClickListener(this);
        rl_privitepolicy.setOnClickListener(this);
        rl_clean.setOnClickListener(this);
        cv_logout.setOnClickListener(this);
        cv_cancellation.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (mActivity == this) mActivity = null;
        super.onDestroy();
    }

    @Override
    public int initLayout() {
        // The ids looked up in onCreate must exist in this layout.
        return R.layout.activity_setting;
    }

    @Override
    public void onClick(View v) {
        // The back arrow, rows and cards all share this one listener, so each clickable id needs a
        // case here.
        switch (v.getId()) {
            case R.id.rl_updatapsd:
                // The "psdtype" extra carries the title text the password screen is opened with.
                Intent intent = new Intent(SettingActivity.this,UpdataPsdActivity.class);
                intent.putExtra("psdtype","修改密码");
                startActivity(intent);
                break;
            case R.id.rl_updataphone:
                Intent intent1 = new Intent(SettingActivity.this,UpdataPhoneActivity.class);
                startActivity(intent1);
                break;
            case R.id.rl_contactus:
                contactus(0);
                break;
            case R.id.rl_privitepolicy:
                privitepolicy();
                break;
            // Clear cache reuses the contact dialog in mode 1, which swaps in the clear-cache
            // title and message.
            case R.id.rl_clean:
                contactus(1);
                break;
            case R.id.cv_logout:
                // commit writes synchronously, so the token and phone number are gone before
                // MainActivity starts and reads preferences.
                SharedPreferences.Editor editor = getSharedPreferences(AppConstant.SP_FILE_NAME, Activity.MODE_PRIVATE).edit();
                editor.remove(AppConstant.SP_TOKEN);
                editor.remove(AppConstant.SP_PHONENUMBER);
                editor.commit();

                startActivity(new Intent(SettingActivity.this, MainActivity.class));
                // The personal center screen is closed too, so going back cannot return to a
                // logged-in page.
                if(PersonCenterActivity.mActivity != null){
                    PersonCenterActivity.mActivity.finish();
                }
                finish();
                break;
            case R.id.cv_cancellation:
                cancleLation();
                break;
            case R.id.iv_back_white:
                finish();
                break;
        }
    }

    /**
     * desc:注销
     */
    private void cancleLation(){
        // Width is computed as width * 4 / 5 in integer math; the multiply comes first, so 1080 px
        // gives 864, whereas 4/5 alone would be 0.
        final Dialog dialog = DialogUtil.showDialog(this, R.layout.item_canclelation,ScreenUtil.getScreenWidth(this) * 4/5, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        View mIbClose = dialog.findViewById(R.id.ib_close_canclelation);
        View tv_cancle = dialog.findViewById(R.id.tv_cancle_dialog);
        View tv_sure = dialog.findViewById(R.id.tv_sure_dialog);

        mIbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The confirm button closes the dialog and shows a toast.
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Toast.makeText(SettingActivity.this,"111",Toast.LENGTH_SHORT).show();

            }
        });

    }
    /**
     * desc:隐私政策
     */
    private void privitepolicy(){
        // Both sides are scaled to four-fifths of the screen, e.g. 1080×1920 gives an 864×1536
        // dialog.
        final Dialog dialog = DialogUtil.showDialog(this, R.layout.item_privitepolicy,ScreenUtil.getScreenWidth(this) * 4/5, ScreenUtil.getScreenHeight(this) * 4/5);
        dialog.show();
        View mIbClose = dialog.findViewById(R.id.ib_close_prite);
        View tv_ok = dialog.findViewById(R.id.tv_ok);
        mIbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * desc:联系我们 / 清除缓存提示
     */
    private void contactus(int i){
        // Mode 0 fills in the contact title and text, and mode 1 the clear-cache ones; any other
        // value keeps the layout's default texts.
        final Dialog dialog = DialogUtil.showDialog(this, R.layout.item_contactus,ScreenUtil.getScreenWidth(SettingActivity.this) * 4/5, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        if(i == 0){
            ((TextView) dialog.findViewById(R.id.tv_dialog)).setText("联系我们");
            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText("感谢您的使用,意见或建议请发送至邮箱support@mail.example");
        }else if(i == 1){
            ((TextView) dialog.findViewById(R.id.tv_dialog)).setText("清除缓存");
            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText("缓存清除成功！");
        }

        View tv_ok = dialog.findViewById(R.id.tv_ok_dialog);
        View mIbClose = dialog.findViewById(R.id.ib_close_dialog);
        // Both buttons only dismiss the dialog.
        tv_ok.setOnClickListener(v -> dialog.cancel());

        mIbClose.setOnClickListener(v -> dialog.cancel());
    }
}
