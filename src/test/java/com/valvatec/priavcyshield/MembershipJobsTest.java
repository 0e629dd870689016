/*
 * Drives the membership purchase screens under Robolectric against a local ApiServer that is
 * started fresh for each test and stopped after it. The screens covered are choosing a level and
 * price, the order detail, the WeChat and Alipay pay paths, and the success screen. Each test
 * builds the activities itself, reads the intents they start through Robolectric shadows, and
 * polls with AppTestSupport.waitFor for work that lands off the main thread. The WeChat test first
 * installs a WeChat package signed with the SDK's certificate, then plays WeChat's replies into
 * WXPayEntryActivity. The Alipay test advances the main looper's clock to drive the countdown and
 * the status polling, which server.count measures per endpoint.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.settle;
import static com.valvatec.priavcyshield.AppTestSupport.signIn;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valvatec.priavcyshield.mvp.recharge.BuyDetailActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.recharge.PayActivity;
import com.valvatec.priavcyshield.mvp.recharge.PaySucessActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.server.ApiServer;
import com.valvatec.priavcyshield.wxapi.WXPayEntryActivity;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so no sign-in, order or payment state carries from
     * one test to the next.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyVipShowsServerPricesByBannerOrLevelImageAndOpensDetail() {
        // The screen opens for a user at level 0, and before any choice the buy label shows level
        // 1 at the server's price of 30.0.
        BuyVipActivity vip = Robolectric.buildActivity(BuyVipActivity.class,
                new Intent(app, BuyVipActivity.class).putExtra("userlever", 0)).setup().get();
        TextView buy = vip.findViewById(R.id.tv_buy_vip);
        // Prices come from the server after setup, so the test polls for the first label instead
        // of reading it at once; the limit is 5000.
        AppTestSupport.waitFor(() -> buy.getText().toString().equals("购买普通会员： ￥30.0"), 5000);
        // Tapping the third level image switches the label to level 3 at 198.0 and shows the
        // ll_lever3 block.
        vip.findViewById(R.id.iv_vip_lever3).performClick();
        assertEquals("购买至尊会员： ￥198.0", buy.getText().toString());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.ll_lever3).getVisibility());
        ((Banner) vip.findViewById(R.id.banner)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("购买高级会员： ￥68.0", buy.getText().toString());
        assertEquals("高级查询卡服务说明：", ((TextView) vip.findViewById(R.id.tv_instruct)).getText().toString());
        // Leaving level 3 hides its block again.
        assertEquals(View.GONE, vip.findViewById(R.id.ll_lever3).getVisibility());
        // The buy button passes the chosen level and price on, here viplever 2 and vipprice 68.0.
        buy.performClick();
        Intent next = shadowOf(vip).getNextStartedActivity();
        assertEquals(BuyDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("viplever", 0));
        assertEquals(68.0, next.getDoubleExtra("vipprice", 0), 0);
    }

    @Test
    public void wechatPayGoesToWeChatAndItsResultCancelsFailsOrOpensSuccessOnlyWhenPaid() throws Exception {
        // Each test signs in under its own phone number, so records never mix.
        signIn(server, "13800000001");
        // Must run before the pay request, because the request is sent to the com.tencent.mm
        // package that this installs.
        installWeChat();
        ActivityController<BuyDetailActivity> c = buyDetail(1, 30.0);
        BuyDetailActivity detail = c.get();
        // Level 1 at 30.0 is the single ordinary query order; buyDetail has already waited for the
        // loading dialog to close.
        assertEquals("订单详情：单次普通查询", text(detail, R.id.tv_vip_state));
        assertEquals("30.0元", text(detail, R.id.tv_vip_price));
        Dialog pay = openPayDialog(detail);
        // For level 1 only the WeChat row is shown, while the level 3 order in the Alipay test
        // shows only the Alipay row.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_wechat_pay).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.rl_zhifubao_pay).getVisibility());
        // The order is created on the server before WeChat is started, so the start is awaited on
        // the application shadow.
        pay.findViewById(R.id.tv_to_pay).performClick();
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The prepay id is kept because the server's order id is cut from it later to mark that
        // order paid.
        String prepay = toWeChat.getStringExtra("_wxapi_payreq_prepayid");
        assertEquals("Sign=WXPay", toWeChat.getStringExtra("_wxapi_payreq_packagevalue"));

        // A user cancel and a general error each end in a dialog with their own message.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("您已取消支付", dialogMessage());
        weChatAnswers(BaseResp.ErrCode.ERR_COMM);
        assertEquals("支付失败", dialogMessage());
        // ERR_OK alone does not open the success screen: the app asks the server with one
        // order_query, and while the order is unpaid nothing is started.
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        AppTestSupport.waitFor(() -> server.count("order_query") == 1, 5000);
        // Waits a further 300 so that a late start would still be caught by the null check.
        settle(300);
        assertNull(shadowOf(detail).getNextStartedActivity());

        // The order id is the prepay id without its first two and last eight characters; a
        // 20-character prepay id keeps characters 2 to 11. The test requires markPaid to report
        // success.
        assertTrue(server.markPaid(prepay.substring(2, prepay.length() - 8)));
        // The same ERR_OK reply now meets a paid order, and the detail activity starts the success
        // screen.
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        AppTestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 5000);
        // The success screen is built from the intent the detail screen started, so it shows the
        // level 1 order.
        Activity done = Robolectric.buildActivity(PaySucessActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("会员月卡", text(done, R.id.tv_pay_lever));
        assertEquals("￥30.0", text(done, R.id.tv_pay_price));
        // Going home starts PersonCenterActivity and finishes the success screen.
        done.findViewById(R.id.tv_back_home).performClick();
        assertEquals(PersonCenterActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
        c.destroy();
    }

    @Test
    public void alipayQrCountsDownPollsAndOpensSuccessOnceWhenPaid() throws Exception {
        signIn(server, "13800000002");
        // The server's pay status is set to 3 before the detail screen creates its order.
        server.setPayStatus(3);
        ActivityController<BuyDetailActivity> c = buyDetail(3, 198.0);
        Dialog pay = openPayDialog(c.get());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_zhifubao_pay).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.rl_wechat_pay).getVisibility());
        pay.findViewById(R.id.tv_to_pay).performClick();
        // The Alipay route stays inside the app: the detail screen opens PayActivity with paytype
        // 3.
        Intent toPay = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), toPay.getComponent().getClassName());
        assertEquals(3, toPay.getIntExtra("paytype", 0));
        c.destroy();

        PayActivity p = Robolectric.buildActivity(PayActivity.class, toPay).setup().get();
        ImageView qr = p.findViewById(R.id.iv_qrcode);
        // The QR image appears only after one request counted under mch_id has reached the server.
        AppTestSupport.waitFor(() -> qr.getDrawable() != null, 5000);
        assertEquals(1, server.count("mch_id"));
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // PURE_BARCODE tells ZXing the bitmap holds only the code with no surroundings, so the
        // generated image decodes directly.
        Map<DecodeHintType, Object> pure = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        // getPixels fills px row by row with ARGB ints, the layout that RGBLuminanceSource reads.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), pure).getText();
        // Paying now opens an alipays link whose qrcode parameter is exactly the text the QR
        // encodes, so both routes pay the same order.
        p.findViewById(R.id.tv_pay_now).performClick();
        Uri link = shadowOf(p).getNextStartedActivity().getData();
        assertEquals("alipays", link.getScheme());
        assertEquals(code, link.getQueryParameter("qrcode"));

        // The looper clock, not real time, drives the countdown: one second in, tv_min reads 02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02", text(p, R.id.tv_min));
        // The first status poll reaches the server at three seconds and the second five seconds
        // later, at eight. Polls go over the network, so each count is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.waitFor(() -> server.count("order_query") == 1, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppTestSupport.waitFor(() -> server.count("order_query") == 2, 5000);
        // Two unpaid answers open nothing.
        settle(300);
        assertNull(shadowOf(p).getNextStartedActivity());

        // The order id is the text after the QR text's last slash; with no slash, lastIndexOf
        // gives -1 and the whole text is used.
        assertTrue(server.markPaid(code.substring(code.lastIndexOf('/') + 1)));
        // The next poll, at thirteen seconds, sees the paid order and starts the success screen
        // with level 3 and 198.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppTestSupport.waitFor(() -> shadowOf(p).peekNextStartedActivity() != null, 5000);
        Intent done = shadowOf(p).getNextStartedActivity();
        assertEquals(PaySucessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(3, done.getIntExtra("viplever", 0));
        assertEquals(198.0, done.getDoubleExtra("vipprice", 0), 0);
        // Three more minutes on the clock show that polling has stopped after success: still three
        // queries, no second success screen, and PayActivity finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle(300);
        assertTrue(p.isFinishing());
        assertEquals(3, server.count("order_query"));
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    /**
     * Builds the detail screen for a level and price, then waits until the loading dialog shown
     * during setup closes, so the order data is in place before any click. The dialog is captured
     * right after setup, before any later dialog becomes the latest.
     */
    private ActivityController<BuyDetailActivity> buyDetail(int level, double price) {
        ActivityController<BuyDetailActivity> c = Robolectric.buildActivity(BuyDetailActivity.class,
                new Intent(app, BuyDetailActivity.class).putExtra("viplever", level).putExtra("vipprice", price)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !loading.isShowing(), 5000);
        return c;
    }

    /**
     * Clicking next shows the pay-method dialog, which is then the latest dialog.
     */
    private static Dialog openPayDialog(Activity detail) {
        detail.findViewById(R.id.tv_vip_next).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the message view of the latest dialog, which for an AlertDialog is
     * android.R.id.message.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The WeChat app as the SDK checks it: its public certificate (kept in the SDK) and its pay entry. */
    private void installWeChat() throws Exception {
        // WX_APP_SIGNATURE is a private static field of the SDK, so it is read through reflection
        // and get(null) needs no instance.
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) cert.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        // The meta-data names the activity that the installed WeChat declares as its pay entry.
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        // Registers the package with Robolectric's package manager, where the SDK's package
        // lookups find it.
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    /** WeChat calls the app's WXPayEntryActivity with the pay result (BUILD.md: the intent WeChat sends). */
    private void weChatAnswers(int errCode) throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle b = new Bundle();
        // toBundle writes errCode and the other response fields as extras, which
        // WXPayEntryActivity reads back.
        resp.toBundle(b);
        String content = "pay", pkg = "com.tencent.mm";
        // The same version and package go both into the intent extras and into the checksum.
        int sdk = 638058496;
        // The checksum is an MD5 over part of these values: "pay" followed by 638058496 begins
        // "pay638058496", and substring(1, 9) keeps "ay638058", so only content and sdk characters
        // reach the digest.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + sdk + pkg + "mMcShCsTr").substring(1, 9).getBytes());
        // %032x prints the digest as 32 lowercase hex digits and keeps leading zeros; signum 1
        // stops a high first byte from making the number negative.
        String hex = String.format("%032x", new BigInteger(1, md5));
        Intent intent = new Intent(app, WXPayEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", hex.getBytes());
        // The entry activity handles every reply the test sends and finishes itself.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
    }
}
