package com.valvatec.priavcyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The person center the app starts (mvp.user): guest, each member level from the server, records, entries. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterJobsTest {
    private static final String PHONE = "13800000001";
    private ApiServer server;
    private String token;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guestSeesSignInRowAndNoRecords() {
        Activity c = center();
        assertEquals(View.VISIBLE, c.findViewById(R.id.ll_user_info).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.tv_name_user).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.iv_no_data).getVisibility());
        assertEquals("升级成为会员>", text(c, R.id.tv_recharge));
        assertEquals(0, server.count("user_info") + server.count("search_record_list"));
    }

    @Test
    public void signedInCenterShowsEachLevelTheServerGives() throws Exception {
        signIn();
        String[][] shown = {{"游客", "成为会员解锁更多安全防范功能！"}, {"会员月卡", "月会员至："}, {"会员季卡", "季会员至："},
                {"至尊年卡", "至尊年会员至："}};
        for (int level = 0; level <= 3; level++) {
            if (level > 0) assertTrue(server.markPaid(order(level)));
            JsonObject info = call("user_info", null).getAsJsonObject("data").getAsJsonObject("user_info");
            String limit = level == 0 ? "" : info.get("time_limit").getAsString();
            Activity c = center();
            String tip = shown[level][1] + limit;
            AppTestSupport.waitFor(() -> tip.equals(text(c, R.id.tv_first_login_tip)), 5000);
            assertEquals(shown[level][0], text(c, R.id.tv_user_status));
            assertEquals("138****0001   您好！", text(c, R.id.tv_name_user));
            assertEquals(View.VISIBLE, c.findViewById(R.id.iv_no_data).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "h1000dp")   // a tall screen: the record list gets the height left under the entries
    public void recordListLeadsToRecordDetail() throws Exception {
        signIn();
        upload("uploads_url", Color.GRAY);
        String face = upload("uploads_url", Color.DARK_GRAY);
        call("search", new FormBody.Builder().add("face_ids", face).build());
        String at = call("search_record_list?type=0", null).getAsJsonArray("data").get(0).getAsJsonObject()
                .get("created_at").getAsString();
        Activity c = center();
        RecyclerView list = c.findViewById(R.id.rv_search_recode);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame: the list lays out its row
        assertTrue(text(list.getChildAt(0), R.id.tv_similarity).startsWith("搜索到1个结果最高相似度≈"));
        assertEquals(at, text(list.getChildAt(0), R.id.tv_record_time));
        list.getChildAt(0).findViewById(R.id.tv_look_detail).performClick();
        Intent detail = shadowOf(c).getNextStartedActivity();
        assertEquals(SearchRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(at, detail.getStringExtra("created_at"));
        Activity d = Robolectric.buildActivity(SearchRecordDetailActivity.class, detail).setup().get();
        AppTestSupport.waitFor(() -> text(d, R.id.tv_search_result_title).startsWith("搜索到1个结果"), 5000);
    }

    @Test
    public void interestsListShowsTheSevenInterests() {
        RecyclerView list = center().findViewById(R.id.rv_interests);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("查看图\n像来源", text(list.getChildAt(0), R.id.tv_interest));
    }

    @Test
    public void offlineSearchEntryFollowsSignInAndKeptFace() throws Exception {
        assertEquals(LoginActivity.class.getName(), clickNext(center(), R.id.tv_outline_search).getComponent().getClassName());
        signIn();
        assertEquals(OfflineLineSearchActivity.class.getName(), clickNext(center(), R.id.tv_outline_search).getComponent().getClassName());
        server.markPaid(order(1));   // offline search is for members
        String face = upload("offline_uploads", Color.GRAY);
        call("offline_img_set", RequestBody.create(MediaType.parse("application/json"), "{\"face_id\":\"" + face + "\"}"));
        Activity c = center();
        Intent[] next = new Intent[1];   // the kept face arrives asynchronously: until then the entry opens the upload
        AppTestSupport.waitFor(() -> OffLineSearchingActivity.class.getName().equals(
                (next[0] = clickNext(c, R.id.tv_outline_search)).getComponent().getClassName()), 5000);
        assertNotNull(next[0].getStringExtra("offlinebase64"));
    }

    @Test
    public void rechargeEntryOpensBuyVipWithTheServerLevel() throws Exception {
        signIn();
        server.markPaid(order(2));
        Activity c = center();
        AppTestSupport.waitFor(() -> "会员季卡".equals(text(c, R.id.tv_user_status)), 5000);
        Intent next = clickNext(c, R.id.tv_recharge);
        assertEquals(BuyVipActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("userlever", -1));
    }

    // ---- helpers ----

    private static Activity center() {
        return Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
    }

    private static Intent clickNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** A new account through the stand-in, saved as the app saves a sign-in. */
    private void signIn() throws Exception {
        call("sendPhoneCode?phone=" + PHONE, null);
        token = call("app_login", RequestBody.create(MediaType.parse("application/json"), "{\"type\":1,\"phone\":\""
                + PHONE + "\",\"verify_code\":\"" + server.smsCode(PHONE) + "\"}")).getAsJsonObject("data").get("token").getAsString();
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SP_FILE_NAME, 0).edit()
                .putString(AppConstant.SP_TOKEN, token).putString(AppConstant.SP_PHONENUMBER, PHONE).commit();
    }

    /** An unpaid order of that level, as BuyDetailActivity asks for it. */
    private String order(int level) throws Exception {
        return call("getPayOrder", RequestBody.create(MediaType.parse("application/json"), "{\"isWechat\":1,\"level\":" + level + "}"))
                .getAsJsonObject("data").getAsJsonObject("order_info").get("order_no").getAsString();
    }

    /** Uploads a 64x64 JPEG of one colour; answers the face id. */
    private String upload(String path, Color color) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", "face.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpg.toByteArray())).build();
        return call(path, body).getAsJsonObject("data").getAsJsonArray("face_info").get(0).getAsJsonObject().get("id").getAsString();
    }

    private JsonObject call(String path, RequestBody body) throws Exception {
        Request.Builder b = new Request.Builder().url(AppConstant.BASE_URL + path);
        if (token != null) b.header("token", token);
        if (body != null) b.post(body);
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            JsonObject j = JsonParser.parseString(r.body().string()).getAsJsonObject();
            assertEquals(j.toString(), 200, j.get("code").getAsInt());
            return j;
        }
    }
}
