/*
 * Checks search records against a fresh ApiServer: the person center's record list, the offline
 * record list, and the record detail screen with its level-dependent notice, copy button and
 * failure handling. Tests first create records through the API with uploads, search and
 * offline_img_set, then open the screens. Rows arrive from the network, so the tests wait on
 * RecyclerView child counts. The detail helper checks the target class and the single 100% result
 * that several tests share.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.api;
import static com.valvatec.priavcyshield.AppTestSupport.jpeg;
import static com.valvatec.priavcyshield.AppTestSupport.json;
import static com.valvatec.priavcyshield.AppTestSupport.makeMember;
import static com.valvatec.priavcyshield.AppTestSupport.personCenter;
import static com.valvatec.priavcyshield.AppTestSupport.signIn;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static com.valvatec.priavcyshield.AppTestSupport.upload;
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
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.SearchRecordActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.server.ApiServer;

import okhttp3.FormBody;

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
import java.util.Arrays;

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
        String token = signIn(server, "13800000021");
        // The same file is uploaded twice, so the search for the first copy finds the second at
        // 100.00% as one result.
        File face = jpeg("face", Color.BLACK, Color.WHITE);
        String query = upload("uploads_url", token, face).get("id").getAsString();
        upload("uploads_url", token, face);
        api("search", token, new FormBody.Builder().add("face_ids", query).build());
        Activity center = personCenter();
        RecyclerView list = center.findViewById(R.id.rv_search_recode);
        // Waits on laid-out rows rather than the adapter count, because the text is read from the
        // row view.
        waitFor(() -> list.getChildCount() == 1, 10000);
        assertEquals("搜索到1个结果最高相似度≈100.00%", text(list.getChildAt(0), R.id.tv_similarity));
        list.getChildAt(0).findViewById(R.id.tv_look_detail).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        // The detail intent carries the record time shown in the row.
        assertEquals(text(list.getChildAt(0), R.id.tv_record_time), intent.getStringExtra("created_at"));

        Activity detail = detail(intent);
        // At level 0 the detail shows the free-trial notice, read from the window's decor view.
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail.getWindow().getDecorView(), R.id.tv_now_time));
        // At level 0 the copy button opens the upgrade dialog instead of copying.
        detail.findViewById(R.id.tv_copy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("前往升级", text(dialog.getWindow().getDecorView(), R.id.tv_ok_dialog));
    }

    @Test
    public void offlineRecordsListEachOfflineSearchAndOpenTheDetailOfOneWithResults() throws Exception {
        String token = signIn(server, "13800000022");
        makeMember(server, token, 3);
        File face = jpeg("face", Color.BLACK, Color.WHITE);
        upload("offline_uploads", token, face);
        api("offline_img_set", token, json("{face_id:'face1'}"));      // nothing else to match: no result
        // A second upload of the same face gives face2; keeping it matches face1 as one result,
        // and its created_at identifies this record.
        upload("offline_uploads", token, face);
        String at = api("offline_img_set", token, json("{face_id:'face2'}")).getAsJsonObject().get("created_at").getAsString();
        Activity offline = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        offline.findViewById(R.id.tv_search_recorder).performClick();
        Activity records = Robolectric.buildActivity(SearchRecordActivity.class,
                shadowOf(offline).getNextStartedActivity()).setup().get();
        RecyclerView list = records.findViewById(R.id.rl_search_recorde);
        // Two offline records are listed: the one with a result comes first, and the empty one
        // second with its detail button disabled.
        waitFor(() -> list.getChildCount() == 2, 10000);
        assertEquals("离线搜索：搜索到1个结果", text(list.getChildAt(0), R.id.tv_no_result));
        assertEquals("离线搜索：未搜索到结果", text(list.getChildAt(1), R.id.tv_no_result));
        assertFalse(list.getChildAt(1).findViewById(R.id.tv_offline_detail).isEnabled());
        list.getChildAt(0).findViewById(R.id.tv_offline_detail).performClick();
        Intent intent = shadowOf(records).getNextStartedActivity();
        assertEquals(at, intent.getStringExtra("created_at"));

        Activity detail = detail(intent);
        // Level 3 hides the upgrade prompt once the level has loaded.
        waitFor(() -> detail.findViewById(R.id.tv_leverup).getVisibility() == View.GONE, 10000);
        detail.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The copied link is the source address the server gives for the matched face1, and a
        // toast follows the copy.
        assertEquals("https://source.example/face/face1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，请粘贴至浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a record detail from its intent, waits for its single result row and checks the
     * 100.00% title; only tests whose search matches an identical upload use it.
     */
    private static Activity detail(Intent intent) {
        assertEquals(SearchRecordDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SearchRecordDetailActivity.class, intent).setup().get();
        RecyclerView results = detail.findViewById(R.id.rv_search_detail);
        waitFor(() -> results.getChildCount() == 1, 10000);
        assertEquals("搜索到1个结果最高相似度≈100.00%", text(detail.getWindow().getDecorView(), R.id.tv_search_result_title));
        return detail;
    }

    @Test
    public void aFailedRecordListClosesTheLoadingDialogWithAMessage() {
        // Status 0 drops the record list request for both SearchRecordActivity classes.
        server.breakEndpoint("search_record_list", 0);
        for (Class<? extends Activity> records : Arrays.asList(SearchRecordActivity.class,
                com.valvatec.priavcyshield.mvp.person.SearchRecordActivity.class)) {
            ShadowToast.reset();
            Robolectric.buildActivity(records).setup();
            waitFor(() -> "网络异常，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()), 5000);
            // The loading dialog is closed along with the message.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void recordDetailTellsOfANetworkFailureRedrawsForALevelThatComesLateAndTakesRowsWithoutData() throws Exception {
        String token = signIn(server, "13800000023");
        // Level 1 makes the user a member, so once the level arrives the free-trial notice is
        // replaced.
        makeMember(server, token, 1);
        File face = jpeg("face", Color.BLACK, Color.WHITE);
        String query = upload("uploads_url", token, face).get("id").getAsString();
        upload("uploads_url", token, face);
        api("search", token, new FormBody.Builder().add("face_ids", query).build());
        String at = api("search_record_list?type=0", token, null).getAsJsonArray().get(0).getAsJsonObject()
                .get("created_at").getAsString();
        Intent intent = new Intent(app, SearchRecordDetailActivity.class).putExtra("created_at", at);
        // Either failure of the detail request gives the network toast and closes the dialog.
        for (int status : new int[]{0, 500}) {   // dropped, HTTP error
            server.breakEndpoint("search_record_detail", status);
            ShadowToast.reset();
            Robolectric.buildActivity(SearchRecordDetailActivity.class, intent).setup();
            waitFor(() -> "网络异常，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        server.breakEndpoint("search_record_detail", -1);
        server.breakEndpoint("user_info", 0);   // the level comes after the record
        // With user_info dropped the record still loads, but the notice stays the level 0
        // free-trial text.
        SearchRecordDetailActivity detail = (SearchRecordDetailActivity) detail(intent);
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail, R.id.tv_now_time));
        server.breakEndpoint("user_info", -1);
        // The level is fetched again by hand, with the detail screen as both context and callback,
        // and the notice must then be redrawn.
        new UserModel(detail, detail).getUserInfo();
        // The redrawn notice starts with a four-digit year, then month and day separated by
        // slashes, then a space.
        waitFor(() -> text(detail, R.id.tv_now_time).matches("\\d{4}/\\d+/\\d+ .*"), 10000);

        // A success reply without data must leave the screen working, since the next reply still
        // fills the list.
        detail.onSucess(new Gson().fromJson("{\"code\":200}", SearchRecordDetailBean.class));   // no data
        detail.onSucess(new Gson().fromJson("{\"code\":200,\"data\":[{\"similarity\":\"99.5\",\"small_base64\":\"\"},"
                + "{\"small_base64\":\"\"}]}", SearchRecordDetailBean.class));   // no similarity in row 2
        RecyclerView results = detail.findViewById(R.id.rv_search_detail);
        waitFor(() -> results.getChildCount() == 2, 10000);
        // The value 99.5 is shown with two decimals as 99.50.
        assertEquals("相似度≈99.50", text(results.getChildAt(0), R.id.iv_search_detail_similar));
        // A row without a similarity shows empty text.
        assertEquals("", text(results.getChildAt(1), R.id.iv_search_detail_similar));
    }
}
