/*
 * Shows a QR code for a membership payment and waits for the order to be paid. The tier, price and
 * pay type come from the intent. Creation requests a merchant id, and its success callback
 * triggers the pay-info request, whose result supplies the order number and the QR text. From
 * onResume, a Handler polls the order status every five seconds, starting three seconds in, and
 * opens PaySucessActivity once the server answers with code 200. A three-minute CountDownTimer
 * shows the minutes and seconds left and closes the screen when it runs out.
 */
package com.valvatec.priavcyshield.mvp.recharge;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.mvp.bean.MchIdBean;
import com.valvatec.priavcyshield.mvp.bean.PayBean;
import com.valvatec.priavcyshield.mvp.bean.PriceBean;
import com.valvatec.priavcyshield.mvp.bean.ResultBean;
import com.valvatec.priavcyshield.mvp.recharge.model.RechargeModel;
import com.valvatec.priavcyshield.mvp.recharge.view.RechargeView;
import com.valvatec.priavcyshield.utils.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends BaseActivity implements View.OnClickListener, RechargeView {

    /**
     * Set to the running instance in onCreate for static access; this class does not reset it.
     */
    public static PayActivity mActivity = null;
    private ImageView mIvQrcode;
    private RechargeModel mRechargeModel;
    /**
     * Order number from the pay-info response, which orderQuery sends; it is null until that
     * response arrives.
     */
    private String mOrder_no;
    /**
     * Payment text drawn as the QR image and passed to jumpAlipays; the pay-now button does
     * nothing while it is empty.
     */
    private String mQr_code;
    /**
     * A new Handler is created by initTime on each onResume, so this field refers to the most
     * recent one.
     */
    private Handler mHandler;
    private int mViplever;
    private double mVipprice;
    private Dialog mLoadingDialog;
    private LinearLayout mLlPayCenterBg;
    private TextView tv_min;
    private TextView tv_sencnd;
    private String mMch_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Intent intent = getIntent();
        // Tier number 1 to 3 (0 when missing); it also answers getLever and is passed on to the
        // success screen.
        mViplever = intent.getIntExtra("viplever", 0);
        mVipprice = intent.getDoubleExtra("vipprice", 0);
        int paytype = intent.getIntExtra("paytype", 0);
        LinearLayout ll_pay_bg = findViewById(R.id.ll_pay_bg);
        ImageButton iv_back_white = findViewById(R.id.iv_back_white);
        ImageButton ib_close_pay = findViewById(R.id.ib_close_pay);
        TextView tv_pay_now = findViewById(R.id.tv_pay_now);
        ImageView iv_pay_type = findViewById(R.id.iv_pay_type);
        mIvQrcode = findViewById(R.id.iv_qrcode);
        tv_min = findViewById(R.id.tv_min);
        tv_sencnd = findViewById(R.id.tv_sencnd);
        mLlPayCenterBg = findViewById(R.id.ll_pay_center);

        // Pay type 3 shows the pay-now button and its icon; any other value hides the button and
        // shows the other icon.
        if(paytype == 3) {
            tv_pay_now.setVisibility(View.VISIBLE);
            iv_pay_type.setImageResource(R.drawable.zfb_pay_img);
        } else {
            tv_pay_now.setVisibility(View.GONE);
            iv_pay_type.setImageResource(R.drawable.weichat_pay_img);
        }

        mRechargeModel = new RechargeModel(this, this);
        // The merchant-id request starts the chain: onSucess(MchIdBean) then asks for pay info,
        // and onSucess(PayBean) closes the dialog opened below.
        mRechargeModel.getMchId();
        mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
        mLoadingDialog.show();
        iv_back_white.setOnClickListener(this);
        ib_close_pay.setOnClickListener(this);
        tv_pay_now.setOnClickListener(this);

        // Tiers 1 to 3 choose the page color and card background; other values keep the layout
        // defaults.
        if (mViplever == 1) {
            ll_pay_bg.setBackgroundColor(Color.parseColor("#91A0AC"));
            mLlPayCenterBg.setBackground(getResources().getDrawable(R.drawable.lever1_pay_bg));
        } else if (mViplever == 2) {
            ll_pay_bg.setBackgroundColor(Color.parseColor("#CB9170"));
            mLlPayCenterBg.setBackground(getResources().getDrawable(R.drawable.one_high_check_bg));
        } else if (mViplever == 3) {
            ll_pay_bg.setBackgroundColor(Color.parseColor("#3D3A41"));
            mLlPayCenterBg.setBackground(getResources().getDrawable(R.drawable.lever3_pay_bg));
        }
        // 3 * 60 * 1000 = 180000 ms with a tick every 1000 ms. It starts here rather than in
        // onResume, so it runs once per creation and does not restart after a pause.
        MyTimer timer = new MyTimer(3 * 60 * 1000, 1000);

        timer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is scheduled on every resume through initTime.
        initTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending polls so none runs after the screen is destroyed.
        if(mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Queries the order, then schedules itself again 5000 ms later. It repeats until stop() or
     * onDestroy removes it from mHandler.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            orderQuery();
            mHandler.postDelayed(this, 5000);
        }
    };

    private void initTime() {
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * Asynchronous status check. Only a non-null body with code 200 counts as paid, which stops
     * polling and opens the success screen with this screen's price and tier. Other codes and
     * network failures do nothing, so the next poll simply tries again.
     */
    private void orderQuery(){
        RetrofitUtils.getInstance(this).order_query(mOrder_no).enqueue(new Callback<ResultBean>() {
            @Override
            public void onResponse(Call<ResultBean> call, Response<ResultBean> response) {
                if(response.body() != null) {
                    if(response.body().getCode() == 200) {
                        stop();
                        Intent intent = new Intent(PayActivity.this, PaySucessActivity.class);
                        intent.putExtra("vipprice", mVipprice);
                        intent.putExtra("viplever", mViplever);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultBean> call, Throwable t) {
            }
        });
    }

    /**
     * Removes the pending poll from the current mHandler, which ends the repeat in mRunnable.
     */
    public void stop() {
        if(mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Counts down the payment window, shows the time left as two-digit minutes and seconds, and
     * closes the screen when the time runs out.
     */
    private class MyTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        private MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Splits the remaining milliseconds into units; with a three-minute window, day and
            // hour stay 0. For example, 125000 ms gives min 125000/60000 = 2 and s 125 - 120 = 5,
            // shown as 02 and 05.
            long day = millisUntilFinished / (24*60*60*1000);
            long hour=(millisUntilFinished / (60 * 60 * 1000) - day * 24);
            long min=((millisUntilFinished / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s=(millisUntilFinished / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

            // Pads single digits with a leading zero so the display keeps two characters.
            if(min < 10) {
                tv_min.setText("0" + min);
            } else {
                tv_min.setText("" + min);
            }

            if(s < 10) {
                tv_sencnd.setText("0" + s);
            } else {
                tv_sencnd.setText("" + s);
            }
        }

        @Override
        public void onFinish() {
            // Closing the screen at expiry also ends polling, because onDestroy removes the
            // pending runnable.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_white:
                finish();
                break;
            case R.id.ib_close_pay:
                finish();
                break;
            case R.id.tv_pay_now:
                // The external app is only opened once the pay-info response has supplied the QR
                // text.
                if(!TextUtils.isEmpty(mQr_code)){
                    jumpAlipays(mQr_code);
                }
                break;
        }
    }

    @Override
    public int initLayout() {
        return R.layout.activity_pay;
    }

    /**
     * Fixed answers to the RechargeView queries: type, pay scene and scene are 3, method is 0, and
     * the tier comes from the intent.
     */
    @Override
    public int getType() {
        return 3;
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    public int getLever() {
        return mViplever;
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public int payScene() {
        return 3;
    }

    @Override
    public int getScene() {
        return 3;
    }

    @Override
    public boolean isWechat() {
        return false;
    }

    @Override
    public void onSucess(PriceBean bean) {

    }

    @Override
    public void onSucess(MchIdBean bean) {
        // The merchant-id result itself is not read; its arrival just starts the pay-info request.
        mRechargeModel.getPayInfo();
    }

    @Override
    public void onSucess(PayBean bean) {
        // On code 200 the order number is kept for polling, and the pay text is drawn as a
        // 1000x1000 QR code with UTF-8 encoding, error correction level H and a margin of 1.
        if(bean != null) {
            DialogUtil.closeDialog(mLoadingDialog);
            if(bean.getCode() == 200) {
                mOrder_no = bean.getData().getOrder_info().getOrder_no();
                mQr_code = bean.getData().getPay_info();
                Bitmap qrcode_bitmap = createQRCodeBitmap(mQr_code, 1000, 1000, "UTF-8",
                        "H", "1", Color.BLACK, Color.WHITE);
                mIvQrcode.setImageBitmap(qrcode_bitmap);
            } else {
                Toast.makeText(this, bean.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public String getMch_id() {
        return "";
    }

    /**
     * 调用支付宝直接扫码
     * @param code 扫码链接
     */
    private void jumpAlipays(String code) {
        // URL-encodes the QR text into a query parameter of a scheme URI and starts a view intent
        // in a new task. Any failure, such as no installed app handling the URI, is caught and
        // printed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = null;
            try {
                content_url = Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(code, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 直接调用微信扫一扫
     * @param context
     */
    public static void toWeChatScanDirect(Context context) {
        // Opens the named launcher activity of another package with a scanner extra and flags that
        // clear activities above it. Any exception, including a missing package, is swallowed.
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * 创建二维码位图 (支持自定义配置和自定义样式)
     *
     * @param content                字符串内容
     * @param width                  位图宽度,要求>=0(单位:px)
     * @param height                 位图高度,要求>=0(单位:px)
     * @param character_set          字符集/字符转码格式 (支持格式:{@link CHARACTER_SET})。传null时,zxing源码默认使用 "ISO-8859-1"
     * @param error_correction       容错级别 (支持级别:{@link ERROR_CORRECTION})。传null时,zxing源码默认使用 "L"
     * @param margin                 空白边距 (可修改,要求:整型且>=0), 传null时,zxing源码默认使用"4"。
     * @param color_black            黑色色块的自定义颜色值
     * @param color_white            白色色块的自定义颜色值
     * @return
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correction, String margin,
                                            int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // Each hint is added only for a non-empty argument, so passing null or an empty string
            // leaves the library default in place.
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set); // 字符转码格式设置
            }
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction); // 容错级别设置
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin); // 空白边距设置
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            /** 2.将BitMatrix(位矩阵)对象转换成由像素点组成的图片 */
            int[] pixels = new int[width * height];
            // Copies the matrix row by row: cell (x=j, y=i) goes to pixels[i * width + j]. For
            // example, at width 1000, cell (5, 2) lands at index 2005.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if (bitMatrix.get(j, i)) {
                        pixels[i * width + j] = color_black; // 黑色色块像素设置
                    } else {
                        pixels[i * width + j] = color_white; // 白色色块像素设置
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);


            /** 3.将像素点组成的图片 生成为最终的二维码位图 */
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure is printed and the method returns null, the same result as the
            // input checks above.
            e.printStackTrace();
        }
        return null;
    }
}
