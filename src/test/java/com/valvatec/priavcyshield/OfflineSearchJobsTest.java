package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.OfflineSelectFaceActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.SearchRecordActivity;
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
public class OfflineSearchJobsTest {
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
    public void offlineSearchOffersTheUpgradeAtLevelZeroAndUploadsAMembersPhoto() throws Exception {
        signUp("13800000011", 0);
        Activity guest = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        guest.findViewById(R.id.iv_select_pic).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("离线搜索功能只对会员开放\n是否升级为会员？",
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.findViewById(R.id.tv_ok_dialog).performClick();
        assertEquals(BuyVipActivity.class.getName(), next(guest).getComponent().getClassName());

        signUp("13800000012", 3);
        Activity member = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        Intent select = pick(member, R.id.iv_select_pic, jpeg("me"));
        assertEquals(OfflineSelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("face1", select.getStringExtra("offlinefaceid"));
        assertEquals(2, select.getIntExtra("uploadpath", 0));
    }

    @Test
    public void offlineSelectFaceSetsTheOfflineFaceThenOpensTheSearchingScreen() throws Exception {
        String token = signUp("13800000013", 3);
        JsonObject face = upload(token, jpeg("me"));
        for (String faceId : new String[]{"face9", "face1"}) {
            Intent intent = new Intent(app, OfflineSelectFaceActivity.class).putExtra("uploadpath", 2)
                    .putExtra("offlinebase64", face.get("face_base64").getAsString()).putExtra("offlinefaceid", faceId);
            Activity select = Robolectric.buildActivity(OfflineSelectFaceActivity.class, intent).setup().get();
            assertEquals(64, ((BitmapDrawable) ((ImageView) select.findViewById(R.id.iv_pic1)).getDrawable()).getBitmap().getWidth());
            select.findViewById(R.id.tv_start_search).performClick();
            if (faceId.equals("face9")) {
                waitFor(() -> "人脸不存在，请重新上传".equals(ShadowToast.getTextOfLatestToast()), 10000);
                assertEquals(null, shadowOf(select).getNextStartedActivity());
                continue;
            }
            Intent searching = next(select);
            assertEquals("离线设置成功", ShadowToast.getTextOfLatestToast());
            assertEquals(OffLineSearchingActivity.class.getName(), searching.getComponent().getClassName());
            JsonObject set = api("offline_img_get", token, null).getAsJsonObject();
            assertEquals(set.get("created_at").getAsString(), searching.getStringExtra("offlinetime"));
        }
    }

    @Test
    public void offLineSearchingShowsTheFaceAndTimeAndOffersChangeFaceAndTheRecords() throws Exception {
        String token = signUp("13800000014", 3);
        upload(token, jpeg("me"));
        String at = api("offline_img_set", token, json("{face_id:'face1'}")).getAsJsonObject().get("created_at").getAsString();
        Activity searching = Robolectric.buildActivity(OffLineSearchingActivity.class,
                new Intent(app, OffLineSearchingActivity.class).putExtra("offlinetime", at)).setup().get();
        ImageView face = searching.findViewById(R.id.iv_offline_searching);
        waitFor(() -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 64, 10000);
        assertEquals("已持续为您离线搜索：0天0个小时",
                ((TextView) searching.findViewById(R.id.tv_searching_time)).getText().toString());

        searching.findViewById(R.id.tv_search_record).performClick();
        Intent records = shadowOf(searching).getNextStartedActivity();
        assertEquals(SearchRecordActivity.class.getName(), records.getComponent().getClassName());

        Intent select = pick(searching, R.id.tv_change_face, jpeg("new"));
        assertEquals(OfflineSelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("face2", select.getStringExtra("offlinefaceid"));
    }

    /** Clicks the view that opens the picker and hands back the picture as the host's picker does. */
    private static Intent pick(Activity activity, int viewId, File picture) {
        activity.findViewById(viewId).performClick();
        Intent picker = next(activity);
        assertEquals(PictureSelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("picture_result", new PictureBean(picture.getPath())));
        return next(activity);
    }

    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A 64x64 JPEG in the cache dir: a black left half, a white right half. */
    private File jpeg(String name) throws IOException {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 64 < 32 ? Color.BLACK : Color.WHITE;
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

    private JsonObject upload(String token, File picture) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image",
                picture.getName(), RequestBody.create(MediaType.parse("image/jpg"), picture)).build();
        return api("offline_uploads", token, body).getAsJsonObject().getAsJsonArray("face_info").get(0).getAsJsonObject();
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
