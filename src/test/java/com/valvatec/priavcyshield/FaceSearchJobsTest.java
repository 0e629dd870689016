package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchDetailActivity;
import com.valvatec.priavcyshield.mvp.search.face.SelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.server.ApiServer;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelectActivity;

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
public class FaceSearchJobsTest {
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
    public void faceSearchUploadsThePickedPhotoThenSelectFaceOpensAndAFailureOpensUploadFail() throws Exception {
        signUp("13800000001", 0);
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        assertEquals(1, app.getSharedPreferences(AppConstant.SP_FILE_NAME, 0).getInt("FIRSTCOMIN", 0));
        pick(face, jpeg("me", Color.BLACK, Color.WHITE));
        Intent select = next(face);
        assertEquals(SelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(1, select.getIntExtra("uploadpath", 0));
        assertTrue(select.getStringExtra("search_result").contains("\"id\":\"face1\""));

        app.getSharedPreferences(AppConstant.SP_FILE_NAME, 0).edit().clear().commit();   // 401 from the server
        pick(face, jpeg("me", Color.BLACK, Color.WHITE));
        assertEquals(UploadFailActivity.class.getName(), next(face).getComponent().getClassName());
    }

    @Test
    public void selectFaceShowsOneToThreeFacesAndSearchesTheChosenOne() throws Exception {
        String token = signUp("13800000002", 0);
        JsonArray faces = new JsonArray();
        for (int i = 0; i < 3; i++) faces.add(upload(token, jpeg("f" + i, Color.BLACK, Color.rgb(80 * i, 0, 0))));
        JsonArray one = new JsonArray();
        one.add(faces.get(0));
        for (JsonArray shown : new JsonArray[]{one, faces}) {
            Intent intent = new Intent(app, SelectFaceActivity.class).putExtra("uploadpath", 1)
                    .putExtra("search_result", "{\"code\":200,\"data\":{\"face_info\":" + shown + "}}");
            Activity select = Robolectric.buildActivity(SelectFaceActivity.class, intent).setup().get();
            int[] frames = {R.id.fl1, R.id.fl2, R.id.fl3};
            for (int i = 0; i < 3; i++) {
                assertEquals(i < shown.size() ? View.VISIBLE : View.INVISIBLE, select.findViewById(frames[i]).getVisibility());
            }
            int last = shown.size();
            select.findViewById(last == 1 ? R.id.fl1 : R.id.fl3).performClick();
            assertEquals(last == 1 ? View.VISIBLE : View.GONE, select.findViewById(R.id.iv_1).getVisibility());
            select.findViewById(R.id.tv_start_search).performClick();
            Intent search = shadowOf(select).getNextStartedActivity();
            assertEquals(SearchDetailActivity.class.getName(), search.getComponent().getClassName());
            assertEquals("face" + last, search.getStringExtra("face_ids"));
        }
    }

    @Test
    public void searchDetailAtLevelZeroShowsBlurredResultsOffersTheUpgradeAndThenRunsOutOfSearches() throws Exception {
        String token = signUp("13800000003", 0);
        String query = id(upload(token, jpeg("q", Color.BLACK, Color.WHITE)));
        upload(token, jpeg("other", Color.BLACK, Color.WHITE));
        SearchDetailActivity detail = searchDetail(query);
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail, R.id.tv_describe));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_leverup).getVisibility());
        ImageView header = detail.findViewById(R.id.iv_search_detail_header);
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable      // not the 8x8 placeholder
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() > 8, 10000);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        int grey = Color.red(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertTrue("left half of a black|white face is blurred to grey: " + grey, grey > 40 && grey < 215);
        detail.findViewById(R.id.tv_copy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("前往升级", ((TextView) dialog.findViewById(R.id.tv_ok_dialog)).getText().toString());
        dialog.findViewById(R.id.tv_ok_dialog).performClick();
        assertEquals(BuyVipActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(app, SearchDetailActivity.class).putExtra("face_ids", query)).setup();
        waitFor(() -> "搜索次数已用完".equals(ShadowToast.getTextOfLatestToast()), 10000);

        int toasts = ShadowToast.shownToastCount();   // a new photo is refused at upload with 403: a toast, no screen
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        pick(face, jpeg("again", Color.BLACK, Color.WHITE));
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals("搜索次数已用完", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(face).getNextStartedActivity());
    }

    @Test
    public void searchDetailCopiesTheSourceUrlForAMember() throws Exception {
        String token = signUp("13800000004", 1);
        String query = id(upload(token, jpeg("q", Color.BLACK, Color.WHITE)));
        String other = id(upload(token, jpeg("other", Color.WHITE, Color.BLACK)));
        SearchDetailActivity detail = searchDetail(query);
        waitFor(() -> detail.findViewById(R.id.tv_leverup).getVisibility() == View.GONE, 10000);
        detail.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("https://source.example/face/" + other, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，请粘贴至浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadFailClosesOnUploadAgainAndOnBack() {
        for (int id : new int[]{R.id.tv_upload_again, R.id.iv_back_white}) {
            Activity fail = Robolectric.buildActivity(UploadFailActivity.class).setup().get();
            assertEquals("上传失败", text(fail, R.id.tv_title_white));
            fail.findViewById(id).performClick();
            assertTrue(fail.isFinishing());
        }
    }

    private SearchDetailActivity searchDetail(String faceId) {
        SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(app, SearchDetailActivity.class).putExtra("face_ids", faceId)).setup().get();
        RecyclerView list = detail.findViewById(R.id.rv_search_detail);
        waitFor(() -> list.getChildCount() == 1, 10000);
        assertTrue(text(detail, R.id.tv_search_result_title).startsWith("搜索到1个结果最高相似度≈"));
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String id(JsonElement face) {
        return face.getAsJsonObject().get("id").getAsString();
    }

    /** Clicks iv_select_pic and hands back the picture as the host's picker does. */
    private static void pick(Activity activity, File picture) {
        activity.findViewById(R.id.iv_select_pic).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureSelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("picture_result", new PictureBean(picture.getPath())));
    }

    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A 64x64 JPEG in the cache dir, its left half one colour and its right half another. */
    private File jpeg(String name, int left, int right) throws IOException {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 64 < 32 ? left : right;
        File file = new File(app.getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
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

    private JsonElement upload(String token, File picture) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image",
                picture.getName(), RequestBody.create(MediaType.parse("image/jpg"), picture)).build();
        return api("uploads_url", token, body).getAsJsonObject().getAsJsonArray("face_info").get(0);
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
