/*
 * Lets the user pick one of three membership tiers and moves on to buying it. On creation it shows
 * a loading dialog and asks RechargeModel for tier prices. The onSucess(PriceBean) callback fills
 * mBannerlist, and both the buy button label and the price handed to BuyDetailActivity read from
 * that list by index. The selected tier is kept in mLever and can change in two ways, by swiping
 * the banner or by tapping one of three tier icons. Both paths update the same button text,
 * background, instruction label and the one visible description block, and both request prices
 * again if none have arrived.
 */
package com.valvatec.priavcyshield.mvp.recharge;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.MchIdBean;
import com.valvatec.priavcyshield.mvp.bean.PayBean;
import com.valvatec.priavcyshield.mvp.bean.PriceBean;
import com.valvatec.priavcyshield.mvp.recharge.model.RechargeModel;
import com.valvatec.priavcyshield.mvp.recharge.view.RechargeView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.ArrayList;
import java.util.List;

public class BuyVipActivity extends BaseActivity implements View.OnClickListener, RechargeView {

    /**
     * Set to the running instance in onCreate so other code can reach it statically; this class
     * does not reset it.
     */
    public static BuyVipActivity mActivity = null;
    private Banner mBanner;
    private TextView mTvBuyVip;
    private String mToken;
    private Dialog mLoadingDialog;
    /**
     * Zero-based index of the selected tier (0, 1 or 2), matching both the banner page position
     * and the index into mBannerlist.
     */
    private int mLever;
    /**
     * Prices by tier index, replaced as a whole on each successful price response. It is empty
     * until then, and the selection handlers treat an empty list as the signal to request prices
     * again.
     */
    private List<Double> mBannerlist;
    /**
     * Built with this activity as both context and RechargeView; onCreate and the three selection
     * handlers all call getVipPrice on it.
     */
    RechargeModel model;
    private LinearLayout mLlLever1;
    private LinearLayout mLlLever2;
    private LinearLayout mLlLever3;
    private ImageView mIvLever1;
    private ImageView mIvLever2;
    private ImageView mIvLever3;
    private TextView mTvInstruct;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mBannerlist = new ArrayList<>();

        ImageButton iv_back_white = findViewById(R.id.iv_back_white);
        TextView tv_title_white = findViewById(R.id.tv_title_white);
        tv_title_white.setText("购买会员");
        iv_back_white.setOnClickListener(this);

        // Shown before the first price request and dismissed in onSucess(PriceBean).
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        mLoadingDialog.show();
        model = new RechargeModel(this, this);
        model.getVipPrice();
        mBanner = findViewById(R.id.banner);
        mTvBuyVip = findViewById(R.id.tv_buy_vip);
        TextView tv_name_user = findViewById(R.id.tv_name_user);
        ImageView iv_header = findViewById(R.id.iv_header);

        mTvBuyVip.setOnClickListener(this);
        mToken = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getString(AppConstant.SP_TOKEN, "");
        String mPhone = getSharedPreferences(AppConstant.SP_FILE_NAME, MODE_PRIVATE).getString(AppConstant.SP_PHONENUMBER, "");
        if(!TextUtils.isEmpty(mPhone)) {
            // Masks the middle of the stored number by keeping the first three characters and
            // everything from index 7 on; for example, 12345678901 becomes 123****8901.
            String star = mPhone.substring(0, 3) + "****" + mPhone.substring(7);
            tv_name_user.setText(star + "  您好!");
        } else {
            tv_name_user.setText("您好!");
        }
        Intent intent = getIntent();
        // Current membership level from the caller, 0 when the extra is absent; here it only
        // chooses the header image.
        Integer vip = intent.getIntExtra("userlever", 0);

        mTvInstruct = findViewById(R.id.tv_instruct);
        mLlLever1 = findViewById(R.id.ll_lever1);
        mLlLever2 = findViewById(R.id.ll_lever2);
        mLlLever3 = findViewById(R.id.ll_lever3);

        mIvLever1 = findViewById(R.id.iv_vip_lever1);
        mIvLever2 = findViewById(R.id.iv_vip_lever2);
        mIvLever3 = findViewById(R.id.iv_vip_lever3);
        // Called after the tier views above are looked up, because the page listener it installs
        // writes to them.
        initBanner();

        // Levels 0 to 3 map to four header images; any other value leaves the layout's image
        // unchanged.
        if(vip != null) {
            if (vip == 0) {
                iv_header.setImageResource(R.mipmap.icon_header);
            } else if (vip == 1) {
                iv_header.setImageResource(R.mipmap.header1);
            } else if (vip == 2) {
                iv_header.setImageResource(R.mipmap.header2);
            } else if (vip == 3) {
                iv_header.setImageResource(R.mipmap.header3);
            }
        } else {
            iv_header.setImageResource(R.mipmap.icon_header);
        }
        mIvLever1.setOnClickListener(this);
        mIvLever2.setOnClickListener(this);
        mIvLever3.setOnClickListener(this);
    }

    /**
     * Fills the banner with the three tier images in tier order, so the page position equals the
     * tier index and the price index. It turns off automatic looping and registers a listener that
     * applies the same view changes as the icon taps in onClick.
     */
    private void initBanner() {
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.lever1);
        list.add(R.drawable.lever2);
        list.add(R.drawable.lever3);

        VipInfoAdapter vipInfoAdapter = new VipInfoAdapter(list);
        mBanner.setAdapter(vipInfoAdapter);
        mBanner.setBannerGalleryEffect(18, 20);
        mBanner.isAutoLoop(false);
        mBanner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is stored before the price check, so the selected tier changes even
                // while prices are still loading.
                mLever = position;
                // With no prices yet, only a new request is made; the label, background and
                // description for this page are left as they were.
                if(mBannerlist.size() == 0) {
                    model.getVipPrice();
                } else {
                    // These branches match the icon cases in onClick except for the icon images,
                    // so a change to one should be copied to the other.
                    if (position == 0) {
                        mTvBuyVip.setText("购买普通会员： ￥" + mBannerlist.get(position));
                        mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever1));
                        mTvInstruct.setText("普通查询卡服务说明：");
                        mLlLever1.setVisibility(View.VISIBLE);
                        mLlLever2.setVisibility(View.GONE);
                        mLlLever3.setVisibility(View.GONE);
                    } else if (position == 1) {
                        mTvBuyVip.setText("购买高级会员： ￥" + mBannerlist.get(position));
                        mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever2));
                        mTvInstruct.setText("高级查询卡服务说明：");
                        mLlLever1.setVisibility(View.GONE);
                        mLlLever2.setVisibility(View.VISIBLE);
                        mLlLever3.setVisibility(View.GONE);
                    } else if (position == 2) {
                        mTvBuyVip.setText("购买至尊会员： ￥" + mBannerlist.get(position));
                        mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever3));
                        mTvInstruct.setText("无限查询卡服务说明：");
                        mLlLever1.setVisibility(View.GONE);
                        mLlLever2.setVisibility(View.GONE);
                        mLlLever3.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, after onCreate has given the banner its adapter through
        // initBanner.
        mBanner.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_buy_vip:
                Intent intent = new Intent(this, BuyDetailActivity.class);
                // The tier number sent on is 1-based while the price uses the 0-based index; for
                // example, index 2 sends viplever 3 and the third price.
                intent.putExtra("viplever", mLever + 1);
                intent.putExtra("vipprice", mBannerlist.get(mLever));
                startActivity(intent);
                break;
            case R.id.iv_back_white:
                finish();
                break;
            case R.id.iv_vip_lever1:
                // Swaps the icon images so only the tapped one looks selected; the banner page is
                // not moved to match.
                mIvLever1.setImageResource(R.drawable.image_one_select);
                mIvLever2.setImageResource(R.drawable.image_two_unselect);
                mIvLever3.setImageResource(R.drawable.image_three_unselect);
                // Only the price label depends on loaded prices; the index, background,
                // instruction text and visible block below are set either way.
                if(mBannerlist.size() == 0) {
                    model.getVipPrice();
                } else {
                    mTvBuyVip.setText("购买普通会员： ￥" + String.valueOf(mBannerlist.get(0)));
                }
                mLever = 0;
                mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever1));
                mTvInstruct.setText("普通查询卡服务说明：");
                mLlLever1.setVisibility(View.VISIBLE);
                mLlLever2.setVisibility(View.GONE);
                mLlLever3.setVisibility(View.GONE);
                break;
            case R.id.iv_vip_lever2:
                mIvLever1.setImageResource(R.drawable.image_one_unselect);
                mIvLever2.setImageResource(R.drawable.image_two_select);
                mIvLever3.setImageResource(R.drawable.image_three_unselect);
                if(mBannerlist.size() == 0) {
                    model.getVipPrice();
                } else {
                    mTvBuyVip.setText("购买高级会员： ￥" + String.valueOf(mBannerlist.get(1)));
                }
                mLever = 1;
                mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever2));
                mTvInstruct.setText("高级查询卡服务说明：");
                mLlLever1.setVisibility(View.GONE);
                mLlLever2.setVisibility(View.VISIBLE);
                mLlLever3.setVisibility(View.GONE);
                break;
            case R.id.iv_vip_lever3:
                mIvLever1.setImageResource(R.drawable.image_one_unselect);
                mIvLever2.setImageResource(R.drawable.image_two_unselect);
                mIvLever3.setImageResource(R.drawable.image_three_select);
                if(mBannerlist.size() == 0) {
                    model.getVipPrice();
                } else {
                    mTvBuyVip.setText("购买至尊会员： ￥" + String.valueOf(mBannerlist.get(2)));
                }
                mLever = 2;
                mTvBuyVip.setBackground(getResources().getDrawable(R.drawable.vip_lever3));
                mTvInstruct.setText("无限查询卡服务说明：");
                mLlLever1.setVisibility(View.GONE);
                mLlLever2.setVisibility(View.GONE);
                mLlLever3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_buy_vip;
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onSucess(PriceBean bean) {
        DialogUtil.closeDialog(mLoadingDialog);
        if(bean != null) {
            if(bean.getCode() == 200) {
                // Only code 200 replaces the prices. Clearing first means repeated responses do
                // not append extra entries.
                mBannerlist.clear();
                mBannerlist.addAll(bean.getData());
                // The label shows tier 0's price whatever tier is currently selected.
                mTvBuyVip.setText("购买普通会员： ￥" + String.valueOf(mBannerlist.get(0)));
            } else {
                // For any other code, the server's error text is shown as a toast.
                Toast.makeText(this, bean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fixed answers to the RechargeView queries. This screen only requests prices, and getMethod
     * is the only query that returns a non-zero value here.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public int payScene() {
        return 0;
    }

    @Override
    public boolean isWechat() {
        return false;
    }

    @Override
    public String getMch_id() {
        return null;
    }

    @Override
    public int getLever() {
        return 0;
    }

    @Override
    public int getScene() {
        return 0;
    }

    /**
     * Merchant-id and payment results are not handled on this screen.
     */
    @Override
    public void onSucess(MchIdBean bean) {

    }

    @Override
    public void onSucess(PayBean bean) {

    }
}
