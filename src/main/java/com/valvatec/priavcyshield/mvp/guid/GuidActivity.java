/*
 * Shows a five-page guide in a pager with a dot indicator and a button that moves to the next page
 * and, on the last page, opens face search instead. The page-selected listener keeps mPosition in
 * step with the pager, and the button reads it, so both the label and the click action follow the
 * page on screen, whether it was reached by swiping or by the button. Each time the screen resumes
 * it fetches user info with the saved token and stores the level. The back button closes the
 * screen, and the person button opens the personal centre and closes this one.
 */
package com.valvatec.priavcyshield.mvp.guid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.adapter.SamplePagerAdapter;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.ImgaeGetBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuidActivity extends BaseActivity {

    private ViewPager mPager;
    /**
     * Index of the page last reported by onPageSelected. It starts at 0 to match the first page
     * and decides what the next button does.
     */
    private int mPosition;
    private SamplePagerAdapter mSamplePagerAdapter;
    /**
     * Drawable ids of the guide images in display order. The five entries make 4 the last index,
     * which the label and click branches treat as the final page.
     */
    private List<Integer> list=new ArrayList<>();
    private Dialog mDialog;
    private int mLevel;

    @Override
    public int initLayout() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPager= findViewById(R.id.vp_welcome);
        CircleIndicator indicator= findViewById(R.id.circle_point);
        TextView tvNext= findViewById(R.id.tv_next_page);
        ImageButton ivBack= findViewById(R.id.iv_back);
        ImageButton ibPerson= findViewById(R.id.ib_person);


        list.add(R.drawable.guide1);
        list.add(R.drawable.guide2);
        list.add(R.drawable.guide3);
        list.add(R.drawable.guide4);
        list.add(R.drawable.guide5);
        mSamplePagerAdapter = new SamplePagerAdapter(this,list);
        mPager.setAdapter(mSamplePagerAdapter);
        // The indicator is bound only after the adapter is set, because it takes its dot count
        // from the pager's adapter.
        indicator.setViewPager(mPager);

        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Pages 0 to 3 get the "next page" label and page 4 the "try now" label. Any other
            // index leaves the text as it was.
            @Override
            public void onPageSelected(int position) {
                mPosition=position;
                if (position==0){
                    tvNext.setText("下一页");
                }else if (position==1){
                    tvNext.setText("下一页");
                }else if (position==2){
                    tvNext.setText("下一页");
                } else if (position==3){
                    tvNext.setText("下一页");
                } else if (position==4){
                    tvNext.setText("立即体验");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Indexes 0 to 3 advance one page. For example, with mPosition 2 the pager moves to page
        // 3, and the listener then sets mPosition to 3. On page 4 the click opens face search and
        // finishes this screen, so going back skips the guide.
        tvNext.setOnClickListener(v -> {
            if (mPosition==0){
                mPager.setCurrentItem(1);
            }else if (mPosition==1){
                mPager.setCurrentItem(2);
            }else if (mPosition==2){
                mPager.setCurrentItem(3);
            }else if (mPosition==3){
                mPager.setCurrentItem(4);
            }else if (mPosition==4){
                startActivity(new Intent(this,FaceSearchActivity.class));
                finish();
            }
            mSamplePagerAdapter.notifyDataSetChanged();

        });

        ivBack.setOnClickListener(view -> {
            finish();
        });
        ibPerson.setOnClickListener(view -> {
            // The guide is finished as well, so returning from the personal centre does not land
            // on it again.
            startActivity(new Intent(this,PersonCenterActivity.class));
            finish();
        });




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog!=null){
            mDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just once in onCreate, so the level is
        // fetched again each time the screen comes back.
        getUserInfo();
    }

    /**
     * Reads the saved token, which is empty if none was saved, and requests user info
     * asynchronously. The response is checked level by level (body, data, then user_info), and any
     * missing level returns early, leaving mLevel unchanged. Failures are ignored too, so mLevel
     * keeps its last value, which is 0 before any success.
     */
    public void getUserInfo() {
        SharedPreferences mSharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        String token=mSharedPreferences.getString(AppConstant.SP_TOKEN,"");
        RetrofitUtils.getInstance(this).user_info(token).enqueue(new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                if (response.body()==null){
                    return;
                }
                if (response.body().getData()==null){
                    return;
                }
                if (response.body().getData().getUser_info()==null){
                    return;
                }
                mLevel=response.body().getData().getUser_info().getLevel();
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {

            }
        });
    }

    private void getOutlinePic() {

        SharedPreferences mSharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME, Context.MODE_PRIVATE);
        String token=mSharedPreferences.getString(AppConstant.SP_TOKEN,"");
        RetrofitUtils.getInstance(this).offline_img_get(token).enqueue(new Callback<ImgaeGetBean>() {
            @Override
            public void onResponse(Call<ImgaeGetBean> call, Response<ImgaeGetBean> response) {
                if (response.body()==null){
                    return;
                }
                if (response.body().getCode()==200){
                    ImgaeGetBean.DataBean dataBean = response.body().getData();
                    Intent intent = new Intent();
                    if (dataBean!=null){
                        intent.setClass(GuidActivity.this, OffLineSearchingActivity.class);
                        intent.putExtra("offlinebase64",response.body().getData().getFace_base64());
                        intent.putExtra("offlinetime",response.body().getData().getCreated_at());
                        startActivity(intent);

                    }else {
                        intent.setClass(GuidActivity.this, OfflineLineSearchActivity.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<ImgaeGetBean> call, Throwable t) {

            }
        });
    }
}
