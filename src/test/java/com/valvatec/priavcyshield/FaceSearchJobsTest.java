/*
 * Robolectric tests for the face-search flow, each run against an ApiServer that setUp starts and
 * tearDown stops. Picking a photo on FaceSearchActivity uploads it and then opens
 * SelectFaceActivity on success or UploadFailActivity on refusal. SelectFaceActivity hands the
 * chosen face id to SearchDetailActivity, which runs the search and shows the results in a way
 * that depends on the member level. Each test signs in with its own phone number. The searchDetail
 * helper opens the detail screen and waits for exactly one result row, and every caller has
 * uploaded exactly one face besides the query.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.api;
import static com.valvatec.priavcyshield.AppTestSupport.awaitNextStarted;
import static com.valvatec.priavcyshield.AppTestSupport.jpeg;
import static com.valvatec.priavcyshield.AppTestSupport.makeMember;
import static com.valvatec.priavcyshield.AppTestSupport.pick;
import static com.valvatec.priavcyshield.AppTestSupport.prefs;
import static com.valvatec.priavcyshield.AppTestSupport.signIn;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static com.valvatec.priavcyshield.AppTestSupport.upload;
import static com.valvatec.priavcyshield.AppTestSupport.userInfo;
import static com.valvatec.priavcyshield.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchDetailActivity;
import com.valvatec.priavcyshield.mvp.search.face.SelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.server.ApiServer;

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

import okhttp3.FormBody;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceSearchJobsTest {
    /**
     * The application is used as the Context for hand-built intents and for reading the clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned anew in setUp and stopped in tearDown, so each test works with its own server
     * instance.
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
    public void faceSearchUploadsThePickedPhotoThenSelectFaceOpensAndAFailureOpensUploadFail() throws Exception {
        signIn(server, "13800000001");
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        // Setting up the screen stores 1 under FIRSTCOMIN, and the Mine tests below read that same
        // key.
        assertEquals(1, prefs().getInt("FIRSTCOMIN", 0));
        pick(face, R.id.iv_select_pic, jpeg("me", Color.BLACK, Color.WHITE));
        Intent select = awaitNextStarted();
        assertEquals(SelectFaceActivity.class.getName(), select.getComponent().getClassName());
        // The started intent carries uploadpath 1 and the raw upload answer as search_result, and
        // that answer holds the first upload's id, face1.
        assertEquals(1, select.getIntExtra("uploadpath", 0));
        assertTrue(select.getStringExtra("search_result").contains("\"id\":\"face1\""));

        // The second pick below reuses the same screen, so only the lost sign-in state changes its
        // outcome.
        prefs().edit().clear().commit();   // 401 from the server
        pick(face, R.id.iv_select_pic, jpeg("me", Color.BLACK, Color.WHITE));
        assertEquals(UploadFailActivity.class.getName(), awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void selectFaceShowsOneToThreeFacesAndSearchesTheChosenOne() throws Exception {
        String token = signIn(server, "13800000002");
        JsonArray faces = new JsonArray();
        // The three photos differ in their right half (red 0, 80 and 160), and the server numbers
        // them face1 to face3 in upload order.
        for (int i = 0; i < 3; i++) faces.add(upload("uploads_url", token, jpeg("f" + i, Color.BLACK, Color.rgb(80 * i, 0, 0))));
        JsonArray one = new JsonArray();
        one.add(faces.get(0));
        // The same checks run with one face shown and then with all three.
        for (JsonArray shown : new JsonArray[]{one, faces}) {
            Intent intent = new Intent(app, SelectFaceActivity.class).putExtra("uploadpath", 1)
                    .putExtra("search_result", "{\"code\":200,\"data\":{\"face_info\":" + shown + "}}");
            Activity select = Robolectric.buildActivity(SelectFaceActivity.class, intent).setup().get();
            int[] frames = {R.id.fl1, R.id.fl2, R.id.fl3};
            for (int i = 0; i < 3; i++) {
                // Frames past the face count are INVISIBLE rather than GONE. With one face, fl2
                // and fl3 are hidden; with three, all are visible.
                assertEquals(i < shown.size() ? View.VISIBLE : View.INVISIBLE, select.findViewById(frames[i]).getVisibility());
            }
            int last = shown.size();
            // Picks the last face shown: fl1 when there is one face, fl3 when there are three.
            select.findViewById(last == 1 ? R.id.fl1 : R.id.fl3).performClick();
            // iv_1 stays VISIBLE while the first frame is the chosen one and turns GONE once fl3
            // is chosen.
            assertEquals(last == 1 ? View.VISIBLE : View.GONE, select.findViewById(R.id.iv_1).getVisibility());
            select.findViewById(R.id.tv_start_search).performClick();
            Intent search = shadowOf(select).getNextStartedActivity();
            assertEquals(SearchDetailActivity.class.getName(), search.getComponent().getClassName());
            // Traced: one face leads to fl1 and face1; three faces lead to fl3 and face3. So
            // face_ids is the chosen frame's id.
            assertEquals("face" + last, search.getStringExtra("face_ids"));
        }
    }

    @Test
    public void searchDetailAtLevelZeroShowsBlurredResultsOffersTheUpgradeAndThenRunsOutOfSearches() throws Exception {
        String token = signIn(server, "13800000003");
        // The query face's id is kept, while the second upload below only supplies the single
        // result the search must find.
        String query = id(upload("uploads_url", token, jpeg("q", Color.BLACK, Color.WHITE)));
        upload("uploads_url", token, jpeg("other", Color.BLACK, Color.WHITE));
        SearchDetailActivity detail = searchDetail(query);
        // A level-zero account sees the free-trial description and the visible upgrade button.
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail, R.id.tv_describe));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_leverup).getVisibility());
        ImageView header = detail.findViewById(R.id.iv_search_detail_header);
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable      // not the 8x8 placeholder
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() > 8, 10000);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        // Samples a point a quarter of the way across at mid-height, inside the face's black half.
        // A red channel between 40 and 215 rules out both pure black (0) and pure white (255), so
        // the halves were mixed by the blur.
        int grey = Color.red(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        assertTrue("left half of a black|white face is blurred to grey: " + grey, grey > 40 && grey < 215);
        // At level zero, copying offers the upgrade dialog instead of copying, and its OK button
        // leads to BuyVipActivity.
        detail.findViewById(R.id.tv_copy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("前往升级", ((TextView) dialog.findViewById(R.id.tv_ok_dialog)).getText().toString());
        dialog.findViewById(R.id.tv_ok_dialog).performClick();
        assertEquals(BuyVipActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // A second search for the same face, after the first search spent the free trial, ends in
        // the searches-used-up toast.
        Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(app, SearchDetailActivity.class).putExtra("face_ids", query)).setup();
        waitFor(() -> "搜索次数已用完".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // The count is taken first because the latest toast already has the expected text, so only
        // a newer toast proves the upload was refused.
        int toasts = ShadowToast.shownToastCount();   // a new photo is refused at upload with 403: a toast, no screen
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        pick(face, R.id.iv_select_pic, jpeg("again", Color.BLACK, Color.WHITE));
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals("搜索次数已用完", ShadowToast.getTextOfLatestToast());
        // Null means the refused upload started no screen.
        assertNull(shadowOf(face).getNextStartedActivity());
    }

    @Test
    public void aPaidSingleSearchOrderGivesOneSearchAfterTheFreeTrial() throws Exception {
        String token = signIn(server, "13800000005");
        // Calls the search API directly to spend the free trial without going through the screens.
        api("search", token, new FormBody.Builder()   // the free trial
                .add("face_ids", id(upload("uploads_url", token, jpeg("trial", Color.BLACK, Color.WHITE)))).build());
        makeMember(server, token, 2);   // 单次高级查询, paid
        // The paid order leaves exactly one search.
        assertEquals(1, userInfo(token).get("times").getAsInt());
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        pick(face, R.id.iv_select_pic, jpeg("paid", Color.BLACK, Color.WHITE));
        Intent select = awaitNextStarted();
        assertEquals(SelectFaceActivity.class.getName(), select.getComponent().getClassName());
        // Builds the chooser from the intent FaceSearchActivity actually started, so the real
        // upload answer is used.
        Activity choose = Robolectric.buildActivity(SelectFaceActivity.class, select).setup().get();
        choose.findViewById(R.id.fl1).performClick();
        choose.findViewById(R.id.tv_start_search).performClick();
        searchDetail(shadowOf(choose).getNextStartedActivity().getStringExtra("face_ids"));
        // That one search brings times down to 0.
        assertEquals(0, userInfo(token).get("times").getAsInt());

        // A third photo on the same screen is refused and opens nothing.
        pick(face, R.id.iv_select_pic, jpeg("more", Color.BLACK, Color.WHITE));
        waitFor(() -> "搜索次数已用完".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(shadowOf(face).getNextStartedActivity());
    }

    @Test
    public void searchDetailCopiesTheSourceUrlForAMember() throws Exception {
        String token = signIn(server, "13800000004");
        // Level 1 is set before uploading, and the copy button later depends on it.
        makeMember(server, token, 1);
        String query = id(upload("uploads_url", token, jpeg("q", Color.BLACK, Color.WHITE)));
        // The other face swaps the colours, and its id is what the copied link must end with.
        String other = id(upload("uploads_url", token, jpeg("other", Color.WHITE, Color.BLACK)));
        SearchDetailActivity detail = searchDetail(query);
        // tv_leverup turns GONE only after the member level has loaded, so the copy tap below
        // takes the member path.
        waitFor(() -> detail.findViewById(R.id.tv_leverup).getVisibility() == View.GONE, 10000);
        detail.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The single result is the other face, and its source URL is built from that face's id.
        assertEquals("https://source.example/face/" + other, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，请粘贴至浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadFailClosesOnUploadAgainAndOnBack() {
        // A new screen is built for each button because the first click finishes the screen it was
        // made on.
        for (int id : new int[]{R.id.tv_upload_again, R.id.iv_back_white}) {
            Activity fail = Robolectric.buildActivity(UploadFailActivity.class).setup().get();
            assertEquals("上传失败", text(fail, R.id.tv_title_white));
            fail.findViewById(id).performClick();
            assertTrue(fail.isFinishing());
        }
    }

    /**
     * Opens the detail screen for one face id, waits up to 10 seconds for a single result row, and
     * checks that the title reports one result with a similarity figure.
     */
    private SearchDetailActivity searchDetail(String faceId) {
        SearchDetailActivity detail = Robolectric.buildActivity(SearchDetailActivity.class,
                new Intent(app, SearchDetailActivity.class).putExtra("face_ids", faceId)).setup().get();
        RecyclerView list = detail.findViewById(R.id.rv_search_detail);
        waitFor(() -> list.getChildCount() == 1, 10000);
        assertTrue(text(detail, R.id.tv_search_result_title).startsWith("搜索到1个结果最高相似度≈"));
        return detail;
    }

    /**
     * Reads the id field of one face object, as returned by upload.
     */
    private static String id(JsonElement face) {
        return face.getAsJsonObject().get("id").getAsString();
    }

    @Test
    public void faceSearchOpensUploadFailWhenTheUploadAnswersAnHttpError() throws Exception {
        signIn(server, "13800000006");
        // The upload endpoint answers 500 before the screen starts, so the first pick already
        // fails.
        server.breakEndpoint("uploads_url", 500);
        FaceSearchActivity face = Robolectric.buildActivity(FaceSearchActivity.class).setup().get();
        pick(face, R.id.iv_select_pic, jpeg("me", Color.BLACK, Color.WHITE));
        assertEquals(UploadFailActivity.class.getName(), awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void searchDetailTellsOfANetworkFailureAndRedrawsTheResultsForAMembersLevelThatComesAfterThem() throws Exception {
        String token = signIn(server, "13800000007");
        makeMember(server, token, 1);
        String query = id(upload("uploads_url", token, jpeg("q", Color.BLACK, Color.WHITE)));
        upload("uploads_url", token, jpeg("other", Color.BLACK, Color.WHITE));
        // Both failure modes must produce the same network-error toast.
        for (int status : new int[]{0, 500}) {   // dropped, HTTP error
            server.breakEndpoint("search", status);
            // Cleared each round, so the wait can only succeed on this round's toast.
            ShadowToast.reset();
            Robolectric.buildActivity(SearchDetailActivity.class,
                    new Intent(app, SearchDetailActivity.class).putExtra("face_ids", query)).setup();
            waitFor(() -> "网络异常，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The latest dialog, shown while the search ran, must be closed again after the
            // failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // A status of -1 restores the endpoint, as is done again for user_info further down.
        server.breakEndpoint("search", -1);
        server.breakEndpoint("user_info", 0);   // the level comes after the results
        SearchDetailActivity detail = searchDetail(query);
        // Although the account is level 1, the description still shows the level-zero text while
        // user info is missing.
        assertEquals("免费体验机会搜索结果仅包含部分模糊数据", text(detail, R.id.tv_describe));
        server.breakEndpoint("user_info", -1);
        // Fetches user info by hand with the detail screen as both context and receiver, so the
        // level arrives after the results are drawn.
        new UserModel(detail, detail).getUserInfo();
        RecyclerView list = detail.findViewById(R.id.rv_search_detail);
        // The level redraws the rows: the description becomes a date-like text (four-digit year,
        // slashes, then a space) and the row's copy button gets the shape_blue_button background.
        waitFor(() -> text(detail, R.id.tv_describe).matches("\\d{4}/\\d+/\\d+ .*") && R.drawable.shape_blue_button
                == shadowOf(list.getChildAt(0).findViewById(R.id.tv_copy).getBackground()).getCreatedFromResId(), 10000);

        // A success answer without data leaves the existing single row in place.
        detail.onSucess(new Gson().fromJson("{\"code\":200}", SearchResultBean.class));   // no data
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
