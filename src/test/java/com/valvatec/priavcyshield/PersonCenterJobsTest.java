/*
 * Checks the person center for a guest and for a signed-in user at each level the server reports.
 * It also covers the record list, the interests list, and the offline search and recharge entries.
 * The signed-in screen fills in from user_info and search_record_list after setup, so the checks
 * poll until the server's data shows. CENTERS lets the sign-in-on-return and failure tests run
 * over both PersonCenterActivity classes.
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
import static com.valvatec.priavcyshield.AppTestSupport.userInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.SearchRecordDetailActivity;
import com.valvatec.priavcyshield.mvp.user.OffLineSearchingActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

/** The person center the app starts (mvp.user): guest, each member level from the server, records, entries. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterJobsTest {
    /**
     * One phone number serves every test; its masked form, 138****0001, is what the greeting
     * shows.
     */
    private static final String PHONE = "13800000001";
    private static final int GRAY = Color.rgb(128, 128, 128), DARK_GRAY = Color.rgb(64, 64, 64);   // java.awt's
    private ApiServer server;
    /**
     * Set by the tests that sign in; the guest and interests tests leave it null.
     */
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
        // No sign-in has happened, so the center shows the sign-in and register row and the
        // empty-records picture.
        Activity c = personCenter();
        assertEquals(View.VISIBLE, c.findViewById(R.id.ll_user_info).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.tv_name_user).getVisibility());
        assertTrue(c.findViewById(R.id.tv_login).isShown() && c.findViewById(R.id.tv_register).isShown());
        assertEquals(View.VISIBLE, c.findViewById(R.id.iv_no_data).getVisibility());
        assertEquals("升级成为会员>", text(c, R.id.tv_recharge));
        // A guest sends neither request, so the sum of both counts stays zero.
        assertEquals(0, server.count("user_info") + server.count("search_record_list"));
    }

    @Test
    public void signedInCenterShowsEachLevelTheServerGives() throws Exception {
        token = signIn(server, PHONE);
        // Status name and tip prefix for levels 0 to 3, indexed by level.
        String[][] shown = {{"游客", "成为会员解锁更多安全防范功能！"}, {"会员月卡", "月会员至："}, {"会员季卡", "季会员至："},
                {"至尊年卡", "至尊年会员至："}};
        for (int level = 0; level <= 3; level++) {
            // Each pass raises the same user one level, so level 0 is checked before any
            // membership exists.
            if (level > 0) makeMember(server, token, level);
            JsonObject info = userInfo(token);
            // Members see their expiry appended to the tip, while level 0 adds nothing. For level
            // 2 the expected tip is the quarterly prefix followed by the server's time_limit.
            String limit = level == 0 ? "" : info.get("time_limit").getAsString();
            // A new center is built each pass, so the level is fetched fresh from the server.
            Activity c = personCenter();
            String tip = shown[level][1] + limit;
            AppTestSupport.waitFor(() -> tip.equals(text(c, R.id.tv_first_login_tip)), 5000);
            assertEquals(shown[level][0], text(c, R.id.tv_user_status));
            assertEquals("138****0001   您好！", text(c, R.id.tv_name_user));
            assertTrue(c.findViewById(R.id.tv_user_status).isShown() && c.findViewById(R.id.tv_recharge).isShown());
            assertFalse(c.findViewById(R.id.tv_login).isShown() || c.findViewById(R.id.tv_register).isShown());
            // No search has been made, so the empty-records picture stays in every pass.
            assertEquals(View.VISIBLE, c.findViewById(R.id.iv_no_data).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "h1000dp")   // a tall screen: the record list gets the height left under the entries
    public void recordListLeadsToRecordDetail() throws Exception {
        token = signIn(server, PHONE);
        // Two differently shaded grey images are uploaded and the search uses the dark one's id,
        // which yields one record.
        upload("uploads_url", token, jpeg("grey", GRAY, GRAY));
        String face = upload("uploads_url", token, jpeg("dark_grey", DARK_GRAY, DARK_GRAY)).get("id").getAsString();
        api("search", token, new FormBody.Builder().add("face_ids", face).build());
        // The record's time is taken from the API so the row and the detail intent can both be
        // compared with it.
        String at = api("search_record_list?type=0", token, null).getAsJsonArray().get(0).getAsJsonObject()
                .get("created_at").getAsString();
        Activity c = personCenter();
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
        RecyclerView list = personCenter().findViewById(R.id.rv_interests);
        // The interests list holds seven entries and needs no sign-in.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("查看图\n像来源", text(list.getChildAt(0), R.id.tv_interest));
    }

    @Test
    public void offlineSearchEntryFollowsSignInAndKeptFace() throws Exception {
        // A guest tapping offline search is sent to LoginActivity.
        assertEquals(LoginActivity.class.getName(), clickNext(personCenter(), R.id.tv_outline_search).getComponent().getClassName());
        token = signIn(server, PHONE);
        // Once signed in, even before becoming a member, the user is taken by the entry to the
        // offline upload screen.
        assertEquals(OfflineLineSearchActivity.class.getName(), clickNext(personCenter(), R.id.tv_outline_search).getComponent().getClassName());
        makeMember(server, token, 1);   // offline search is for members
        // A face is uploaded and kept on the server, which changes where the entry leads.
        String face = upload("offline_uploads", token, jpeg("grey", GRAY, GRAY)).get("id").getAsString();
        api("offline_img_set", token, json("{\"face_id\":\"" + face + "\"}"));
        Activity c = personCenter();
        Intent[] next = new Intent[1];   // the kept face arrives asynchronously: until then the entry opens the upload
        // Each poll clicks again and stores the started intent in the one-element array, because a
        // lambda may change an array element but not a local variable.
        AppTestSupport.waitFor(() -> OffLineSearchingActivity.class.getName().equals(
                (next[0] = clickNext(c, R.id.tv_outline_search)).getComponent().getClassName()), 5000);
        assertNotNull(next[0].getStringExtra("offlinebase64"));
    }

    @Test
    public void rechargeEntryOpensBuyVipWithTheServerLevel() throws Exception {
        token = signIn(server, PHONE);
        makeMember(server, token, 2);
        Activity c = personCenter();
        // The level arrives after setup, so waiting for its name makes the click below pass the
        // server's level.
        AppTestSupport.waitFor(() -> "会员季卡".equals(text(c, R.id.tv_user_status)), 5000);
        assertTrue(c.findViewById(R.id.tv_recharge).isShown());
        Intent next = clickNext(c, R.id.tv_recharge);
        assertEquals(BuyVipActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing as level 0.
        assertEquals(2, next.getIntExtra("userlever", -1));
    }

    /**
     * Clicks a view and returns the intent the activity started next, or null if none was started.
     */
    private static Intent clickNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Two person center activities in different packages; the tests that loop over this list
     * expect the same behaviour from both.
     */
    private static final List<Class<? extends Activity>> CENTERS = Arrays.asList(
            com.valvatec.priavcyshield.mvp.user.PersonCenterActivity.class,
            com.valvatec.priavcyshield.mvp.person.PersonCenterActivity.class);

    @Test
    public void signingInFromTheCenterLoadsTheUserOnReturn() throws Exception {
        token = signIn(server, PHONE);
        for (Class<? extends Activity> center : CENTERS) {
            // Clearing the preferences makes the center open as a guest.
            AppTestSupport.prefs().edit().clear().commit();   // a guest opens the center, signs in, comes back
            ActivityController<? extends Activity> c = Robolectric.buildActivity(center).setup();
            // The sign-in is stored only after setup, as if made on another screen; pausing and
            // resuming makes the center load the user and show the masked greeting.
            AppTestSupport.keepSignIn(token, PHONE);
            c.pause().resume();
            AppTestSupport.waitFor(() -> "138****0001   您好！".equals(text(c.get(), R.id.tv_name_user)), 5000);
        }
    }

    @Test
    public void failedUserInfoAndRecordRequestsCloseTheDialogWithAMessage() throws Exception {
        token = signIn(server, PHONE);
        server.breakEndpoint("user_info", 500);
        // Status 0 drops the record list request while user_info answers 500, so both kinds of
        // failure are covered at once.
        server.breakEndpoint("search_record_list", 0);
        for (Class<? extends Activity> center : CENTERS) {
            // Toasts are counted per center, so the count restarts on each pass.
            ShadowToast.reset();
            Robolectric.buildActivity(center).setup();
            AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2, 5000);   // one for each request
            assertEquals("网络异常，请稍后重试！", ShadowToast.getTextOfLatestToast());
            // After both failures the loading dialog is closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
