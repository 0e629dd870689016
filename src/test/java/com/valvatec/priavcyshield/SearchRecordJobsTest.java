package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.user.SearchRecordActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchRecordJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
    public void personCenterListsTheSearchesAndOpensTheirBlurredDetailAtLevelZero() throws Exception {
        String token = signUp("13800000021", 0);
        String query = upload(token, "uploads_url");
        upload(token, "uploads_url");
        api("search", token, new FormBody.Builder().add("face_ids", query).build());
        Activity center = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
        RecyclerView list = center.findViewById(R.id.rv_search_recode);
        waitFor(() -> list.getChildCount() == 1, 10000);
        assertEquals("搜索到1个结果最高相似度≈100.00%", text(list.getChildAt(0), R.id.tv_similarity));
        list.getChildAt(0).findViewById(R.id.tv_look_detail).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(text(list.getChildAt(0), R.id.tv_record_time), intent.getStringExtra("created_at"));

        Activity detail = detail(intent);
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail.getWindow().getDecorView(), R.id.tv_now_time));
        detail.findViewById(R.id.tv_copy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("前往升级", text(dialog.getWindow().getDecorView(), R.id.tv_ok_dialog));
    }

    @Test
    public void offlineRecordsListEachOfflineSearchAndOpenTheDetailOfOneWithResults() throws Exception {
        String token = signUp("13800000022", 3);
        upload(token, "offline_uploads");
        api("offline_img_set", token, json("{face_id:'face1'}"));      // nothing else to match: no result
        upload(token, "offline_uploads");
        String at = api("offline_img_set", token, json("{face_id:'face2'}")).getAsJsonObject().get("created_at").getAsString();
        Activity offline = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        offline.findViewById(R.id.tv_search_recorder).performClick();
        Activity records = Robolectric.buildActivity(SearchRecordActivity.class,
                shadowOf(offline).getNextStartedActivity()).setup().get();
        RecyclerView list = records.findViewById(R.id.rl_search_recorde);
        waitFor(() -> list.getChildCount() == 2, 10000);
        assertEquals("离线搜索：搜索到1个结果", text(list.getChildAt(0), R.id.tv_no_result));
        assertEquals("离线搜索：未搜索到结果", text(list.getChildAt(1), R.id.tv_no_result));
        assertFalse(list.getChildAt(1).findViewById(R.id.tv_offline_detail).isEnabled());
        list.getChildAt(0).findViewById(R.id.tv_offline_detail).performClick();
        Intent intent = shadowOf(records).getNextStartedActivity();
        assertEquals(at, intent.getStringExtra("created_at"));

        Activity detail = detail(intent);
        waitFor(() -> detail.findViewById(R.id.tv_leverup).getVisibility() == View.GONE, 10000);
        detail.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("https://source.example/face/face1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，请粘贴至浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    private static Activity detail(Intent intent) {
        assertEquals(SearchRecordDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SearchRecordDetailActivity.class, intent).setup().get();
        RecyclerView results = detail.findViewById(R.id.rv_search_detail);
        waitFor(() -> results.getChildCount() == 1, 10000);
        assertEquals("搜索到1个结果最高相似度≈100.00%", text(detail.getWindow().getDecorView(), R.id.tv_search_result_title));
        return detail;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Uploads a 64x64 JPEG (black left half, white right half) made here; returns the face id. */
    private String upload(String token, String path) throws IOException {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 64 < 32 ? Color.BLACK : Color.WHITE;
        File file = new File(app.getCacheDir(), "face.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image",
                file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file)).build();
        return api(path, token, body).getAsJsonObject().getAsJsonArray("face_info").get(0).getAsJsonObject()
                .get("id").getAsString();
    }

    /** Signs a new user up with an SMS code (as another client would), pays a level if > 0, saves the token. */
    private String signUp(String phone, int level) throws IOException {
        api("sendPhoneCode?phone=" + phone, null, null);
        String token = api("app_login", null, json("{phone:'" + phone + "',verify_code:'" + server.smsCode(phone)
                + "',type:1}")).getAsJsonObject().get("token").getAsString();
        if (level > 0) {
            JsonObject order = api("getPayOrder", token, json("{level:" + level + "}")).getAsJsonObject();
            assertTrue(server.markPaid(order.getAsJsonObject("order_info").get("order_no").getAsString()));
        }
        app.getSharedPreferences(AppConstant.SP_FILE_NAME, 0).edit().putString(AppConstant.SP_TOKEN, token).commit();
        return token;
    }

    private static RequestBody json(String json) {
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /** Calls the stand-in directly and returns the "data" of its answer, which must be code 200. */
    private JsonElement api(String path, String token, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path);
        if (token != null) request.header("token", token);
        if (body != null) request.post(body);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertEquals(answer.toString(), 200, answer.get("code").getAsInt());
            return answer.get("data");
        }
    }
}
