/*
 * Shows the order details for a chosen VIP level and price, and starts payment for it. onCreate
 * reads the level and price from the intent and styles the page for that level. While a loading
 * dialog is up, it asks the server which pay method is active and stores the answer in mStatus.
 * The next button opens a bottom sheet whose rows and pay button depend on mStatus: status 3 hands
 * off to PayActivity, and any other value requests an order and sends a WeChat Open SDK PayReq.
 * The pay result arrives later as an EventBus BaseResp on the main thread; success triggers a
 * server query by the saved order number, and a confirmed order opens PaySucessActivity.
 */
package com.valvatec.priavcyshield.mvp.recharge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.bean.OrderInfoBean;
import com.valvatec.priavcyshield.mvp.bean.PayinfoBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyDetailActivity extends BaseActivity implements  View.OnClickListener {

    //当前页面成员变量-------------------------------------------------------------------------
    public static BuyDetailActivity mActivity;
    //vip等级
    private int mViplever;
    //vip价格
    private double mVipprice;
    //订单编号
    private String mOrder_no;
    //dailog
    private Dialog mLoadingDialog;
    //微信支付
    IWXAPI wxAPI;
    //支付方式状态
    private int mStatus;
    @Override
    public int initLayout() {
        return R.layout.activity_buy_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity=this;
        //注册微信
        wxAPI = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        // The same wxAPI instance is used later by getPayOrderInfo to send the PayReq, so it must
        // be created and registered before the next button can be tapped.
        wxAPI.registerApp("WX_APP_ID_PLACEHOLDER");
        // Registration lets onPayResult receive BaseResp events and is paired with the unregister
        // in onDestroy; EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);
        //获取传递的参数
        Intent intent = getIntent();
        // Missing extras default to 0. Level 0 matches none of the branches below, so the layout's
        // own texts and visibility stay, and price 0 shows as "0.0元".
        mViplever = intent.getIntExtra("viplever", 0);
        mVipprice = intent.getDoubleExtra("vipprice",0);
        //初始化控件
        ImageButton iv_back = findViewById(R.id.iv_back_white);
        LinearLayout linear = findViewById(R.id.ll_vip_detail);
        //根据不同的标签设置不同的标题和背景
        TextView detail_state = findViewById(R.id.tv_vip_state);
        TextView state1 = findViewById(R.id.tv_vip_permisson4);
        TextView state2 = findViewById(R.id.tv_vip_permisson5);
        TextView state3 = findViewById(R.id.tv_vip_permisson6);

        TextView vip_price = findViewById(R.id.tv_vip_price);
        TextView detail_choose_next = findViewById(R.id.tv_vip_rechoose);
        TextView detail_next = findViewById(R.id.tv_vip_next);
        //创建dialog
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        //获取支付详情
        getPayType();
        //打开dialog
        mLoadingDialog.show();
        /**
         * 监听函数
         */
        iv_back.setOnClickListener(this);
        detail_choose_next.setOnClickListener(this);
        detail_next.setOnClickListener(this);
        /**
         *根据vip等级设置页面背景的颜色和权限显示
         */
        if (mViplever == 1) {
            linear.setBackgroundColor(Color.parseColor("#91A0AC"));
            detail_state.setText("订单详情：单次普通查询");
            state1.setVisibility(View.GONE);
            state2.setVisibility(View.GONE);
            state3.setVisibility(View.GONE);

        } else if (mViplever == 2) {
            linear.setBackgroundColor(Color.parseColor("#CB9170"));
            detail_state.setText("订单详情：单次高级查询");
            state1.setVisibility(View.VISIBLE);
            state1.setText("4.获取不良网站数据");
            state2.setVisibility(View.GONE);
            state3.setVisibility(View.GONE);

        } else if (mViplever == 3) {
            linear.setBackgroundColor(Color.parseColor("#3D3A41"));
            detail_state.setText("订单详情：永久高级查询");
            state1.setVisibility(View.VISIBLE);
            state1.setText("4.可获取承认网站数据");
            state2.setVisibility(View.VISIBLE);
            state3.setVisibility(View.VISIBLE);
        }
        // The double is concatenated directly, so 9.9 shows as "9.9元" and 10 as "10.0元", with no
        // rounding or fixed decimals.
        vip_price.setText(mVipprice + "元");
    }




    /**
     * 获取支付方式
     */
    private void getPayType() {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("method", 1);
        String jsonStr = new Gson().toJson(requestMap);
        // Uses OkHttp 3's create(MediaType, String) form to send the Gson-built map as a JSON
        // body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
        // enqueue runs the call asynchronously. The dialog shown in onCreate after this call is
        // closed from onResponse.
        RetrofitUtils.getInstance(this).pay_info(requestBody).enqueue(new Callback<PayinfoBean>() {
            @Override
            public void onResponse(Call<PayinfoBean> call, Response<PayinfoBean> response) {
                //关闭load dailog
                DialogUtil.closeDialog(mLoadingDialog);
                // On an empty body, mStatus stays 0, so dialogShow changes no row visibility and
                // the pay button takes the order path.
                if (response.body() == null) {
                    return;
                }
                // dialogShow reads mStatus at tap time, so a tap before this response arrives
                // still sees 0.
                mStatus = response.body().getData().getStatus();
                //2微信，3支付宝
            }

            @Override
            public void onFailure(Call<PayinfoBean> call, Throwable throwable) {
            }
        });
    }

    /**
     * 获取订单编号并调起微信支付
     */
    private void getPayOrderInfo() {
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("isWechat", 1);
        // Only the level identifies what is bought; the displayed price is not sent in this
        // request.
        requestMap.put("level", mViplever);
        requestMap.put("mch_id", "");
        requestMap.put("scene", 8);
        String jsonStr = new Gson().toJson(requestMap);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
        RetrofitUtils.getInstance(this).getPayOrder(requestBody).enqueue(new Callback<OrderInfoBean>() {
            @Override
            public void onResponse(Call<OrderInfoBean> call, Response<OrderInfoBean> response) {
                //关闭load dailog
                DialogUtil.closeDialog(mLoadingDialog);
                if (response.body() == null) {
                    return;
                }
                //成功获取订单编号
                if (response.body().getCode() == 200) {
                    OrderInfoBean.DataBean.PayInfoBean payInfoBean;
                    // The order number is kept for orderQuery after the SDK reports back. Each new
                    // order overwrites it, so only the latest order is queried.
                    mOrder_no = response.body().getData().getOrder_info().getOrder_no();
                    payInfoBean = response.body().getData().getPay_info();
                    BuyDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayReq payReq = new PayReq();
                            // Every PayReq field except packageValue is copied from the server's
                            // pay_info, which supplies the app id, prepay id, nonce, timestamp and
                            // signature.
                            payReq.appId = payInfoBean.getJsapi_appid();
                            payReq.partnerId = payInfoBean.getJsapi_partnerid();
                            payReq.prepayId = payInfoBean.getJsapi_prepayid();
                            payReq.packageValue = "Sign=WXPay";
                            payReq.nonceStr = payInfoBean.getJsapi_noncestr();
                            payReq.timeStamp = payInfoBean.getJsapi_timestamp();
                            payReq.sign = payInfoBean.getJsapi_sign();
                            // The result is not returned here; onPayResult receives it later as a
                            // BaseResp event.
                            wxAPI.sendReq(payReq);
                        }
                    });
                } else {
                    // Appending "" turns a null error into the text "null" rather than passing
                    // null to the toast.
                    Toast.makeText(BuyDetailActivity.this, response.body().getError() + "", Toast.LENGTH_LONG).show();
                }

            }


            @Override
            public void onFailure(Call<OrderInfoBean> call, Throwable throwable) {
                // Failures are both logged and shown to the user in full as the throwable's text.
                Log.d("wxzhang", "throwable:" + throwable.toString());
                Toast.makeText(BuyDetailActivity.this, throwable.toString() + "", Toast.LENGTH_LONG).show();
            }
        });

    }







    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayResult(BaseResp authResult) {
        // Only these three codes are handled; any other error code is ignored without feedback.
        if (authResult.errCode == BaseResp.ErrCode.ERR_OK) {
            // ERR_OK from the client alone does not open the success page; the server query must
            // confirm the order first.
            orderQuery();
        } else if (authResult.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            showDialog("您已取消支付");
        } else if (authResult.errCode == BaseResp.ErrCode.ERR_COMM) {
            showDialog("支付失败");
        }
    }

    /**
     * A single-button alert whose button only dismisses it; used for cancel and failure messages.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage(message);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

//获取支付状态

    private void orderQuery() {
        // Queries by the order number saved in getPayOrderInfo; if no order was created, it is
        // still null here.
        RetrofitUtils.getInstance(this).order_query(mOrder_no).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
                // Only code 200 opens PaySucessActivity; any other code or a failed call leaves
                // the user on this page with no message.
                if (response.body() != null && response.body().getCode() == 200) {
                    Intent intent = new Intent(BuyDetailActivity.this, PaySucessActivity.class);
                    // Passes the same level and price on so the success page can show what was
                    // bought.
                    intent.putExtra("vipprice", mVipprice);
                    intent.putExtra("viplever", mViplever);
                    startActivity(intent);
                }

            }
            @Override
            public void onFailure(Call<ResultBean> call, Throwable throwable) {

            }
        });

    }

    //-------------------------------------------操作部分--------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and "choose again" both fall through to finish, returning to the previous
            // screen.
            case R.id.iv_back_white:
            case R.id.tv_vip_rechoose:
                finish();
                break;
            case R.id.tv_vip_next:
                dialogShow();
                break;
        }
    }

    /**
     * 弹出窗口的显示
     */
    @SuppressLint("ClickableViewAccessibility")
    private void dialogShow() {
        // The sheet spans the full width and wraps its content height. A new dialog is built on
        // every tap.
        final Dialog dialog = DialogUtil.bottomDialog(BuyDetailActivity.this, R.layout.item_pay, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.findViewById(R.id.ib_close).setOnClickListener(view -> dialog.cancel());
        // The sheet is cancelled before either pay path starts, so it never stays open behind
        // PayActivity or the SDK screen.
        dialog.findViewById(R.id.tv_to_pay).setOnClickListener(view -> {
            dialog.cancel();
            // Status 3 skips the order request here and delegates to PayActivity, passing paytype
            // 3 with the level and price.
            if (mStatus == 3) {
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra("viplever", mViplever);
                intent.putExtra("vipprice", mVipprice);
                intent.putExtra("paytype", 3);
                startActivity(intent);
            } else {
                    // Any status other than 3, including 0 when getPayType has not answered, goes
                    // through the order-and-SDK path.
                    getPayOrderInfo();
            }
        });
        ((TextView) dialog.findViewById(R.id.tv_price)).setText(mVipprice + "元");

        RelativeLayout rl_zhifubao_pay = dialog.findViewById(R.id.rl_zhifubao_pay);
        RelativeLayout rl_wechat_pay = dialog.findViewById(R.id.rl_wechat_pay);
        // Only one pay row is shown for status 2 or 3; for any other value, both rows keep the
        // layout's default visibility.
        if (mStatus == 2) {
            rl_zhifubao_pay.setVisibility(View.GONE);
            rl_wechat_pay.setVisibility(View.VISIBLE);
        } else if (mStatus == 3) {
            rl_zhifubao_pay.setVisibility(View.VISIBLE);
            rl_wechat_pay.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops delivery of pay results once the page is gone, matching the register in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
