/*
 * Robolectric tests for HomeFragment, FaceFragment and MineFragment, each placed by host into a
 * bare FragmentActivity, run against a server started and stopped around each test. The face tests
 * follow the photo button through its cases: the login dialog when signed out, then tip dialogs
 * chosen from the user info, the picker, and the screen the upload answer leads to. pick plays the
 * picker's result back into the host and waits for the next screen. tip taps the photo button,
 * waits for a titled dialog and then resets ShadowDialog, so each call sees only the dialog its
 * own tap produced.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.makeMember;
import static com.valvatec.priavcyshield.AppTestSupport.nextStarted;
import static com.valvatec.priavcyshield.AppTestSupport.prefs;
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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.valvatec.priavcyshield.api.RetrofitUtils;
import com.valvatec.priavcyshield.mvp.FaceFragment;
import com.valvatec.priavcyshield.mvp.HomeFragment;
import com.valvatec.priavcyshield.mvp.MineFragment;
import com.valvatec.priavcyshield.mvp.bean.UploadBean;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.RegisterActivity;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.face.SelectFaceActivity;
import com.valvatec.priavcyshield.mvp.search.face.UploadFailActivity;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.server.ApiServer;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FragmentJobsTest {
    /**
     * Used as the Context for cache files and for the Retrofit client.
     */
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
    public void homeTilesSayInDevelopmentAndUserInfoLoadsOnlyWhenLoggedIn() throws Exception {
        // No one is signed in yet, so every tile is checked while signed out.
        FragmentActivity host = host(HomeFragment.newInstance("home")).get();
        int[] tiles = {R.id.ll_wifi_check, R.id.ll_bluetooth_check, R.id.ll_face_search, R.id.ll_offline_search,
                R.id.iv_fictitious_number, R.id.iv_privacy_album, R.id.iv_home_search, R.id.iv_home_check};
        for (int tile : tiles) {
            // Reset before each tap, so a toast left from an earlier tile cannot satisfy the
            // check.
            ShadowToast.reset();
            host.findViewById(tile).performClick();
            assertEquals("开发中...", ShadowToast.getTextOfLatestToast());
        }
        // While signed out, the home fragment made no user_info request.
        assertEquals(0, server.count("user_info"));

        signIn(server, "13700000001");
        // A new fragment after sign-in requests user_info and offline_img_get exactly once each.
        host(HomeFragment.newInstance("home"));
        AppTestSupport.waitFor(() -> server.count("user_info") == 1 && server.count("offline_img_get") == 1, 5000);
    }

    @Test
    public void faceAsksToLogInThenOffersTrialUploadsPickedPhotoThenUsedUpOrExhaustedOrPicker() throws Exception {
        FragmentActivity out = host(FaceFragment.newInstance("face")).get();
        // Signed out, the photo button shows the login dialog instead of the picker.
        out.findViewById(R.id.iv_select_pic).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.tv_login_now).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(!login.isShowing());

        String token = signIn(server, "13700000002");
        FragmentActivity host = host(FaceFragment.newInstance("face")).get();
        // A fresh account is offered the free trial, and its OK button opens the picker that pick
        // then answers.
        Dialog tip = tip(host, "为了感谢您对人脸搜索的支持，我们送您一次免费体验机会，搜索结果仅包含部分模糊数据！");
        tip.findViewById(R.id.tv_ok_dialog).performClick();
        // An empty photo, written as photo0.jpg, makes the upload fail and opens
        // UploadFailActivity.
        pick(host, new byte[0]);
        assertEquals(UploadFailActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The failed upload did not spend the trial, so the same tip comes again.
        tip(host, "为了感谢您对人脸搜索的支持，我们送您一次免费体验机会，搜索结果仅包含部分模糊数据！")
                .findViewById(R.id.tv_ok_dialog).performClick();
        pick(host, "a face".getBytes());
        Intent select = nextStarted();
        assertEquals(SelectFaceActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(1, select.getIntExtra("uploadpath", 0));
        UploadBean up = new Gson().fromJson(select.getStringExtra("search_result"), UploadBean.class);
        RetrofitUtils.Api api = RetrofitUtils.getInstance(app);
        // Spends the free trial through the Retrofit API, using the first face id from the upload
        // answer.
        api.search(Collections.singletonList(up.getData().getFace_info().get(0).getId())).execute();

        // With the trial spent, the tip changes, and its OK button leads to BuyVipActivity.
        tip(host, "您的一次免费体验机会已使用，请购买后再使用人脸搜索功能").findViewById(R.id.tv_ok_dialog).performClick();
        assertEquals(BuyVipActivity.class.getName(), nextStarted().getComponent().getClassName());
        makeMember(server, token, 1);   // one paid search: the picker, then nothing left
        host.findViewById(R.id.iv_select_pic).performClick();
        // The picker opens only after the user info answer arrives, so the test waits for it.
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
        pick(host, "a face".getBytes());
        up = new Gson().fromJson(nextStarted().getStringExtra("search_result"), UploadBean.class);
        api.search(Collections.singletonList(up.getData().getFace_info().get(0).getId())).execute();
        // Once the paid search is spent, the exhausted tip appears. It is checked but not tapped.
        tip(host, "查询次数已用尽，请购买或升级");
        // At level 3 the photo button goes straight to the picker again.
        makeMember(server, token, 3);
        host.findViewById(R.id.iv_select_pic).performClick();
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
        assertEquals(PictureSelectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mineShowsLoggedOutOrMaskedPhoneLevelAndCountsAndLinks() throws Exception {
        // The controller is kept so that the lifecycle can be driven later to reload the user
        // info.
        ActivityController<FragmentActivity> c = host(MineFragment.newInstance("mine"));
        FragmentActivity host = c.get();
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_unlogin).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.ll_login).getVisibility());
        assertEquals("登录后解锁更多功能", text(host, R.id.tv_login_state));
        host.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        host.findViewById(R.id.tv_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());

        String token = signIn(server, "13700000003");
        c = host(MineFragment.newInstance("mine"));
        FragmentActivity in = c.get();
        // The phone number 13700000003 is shown with its middle four digits masked: 137****0003.
        AppTestSupport.waitFor(() -> text(in, R.id.tv_phone_number).equals("137****0003"), 5000);
        assertEquals(View.VISIBLE, in.findViewById(R.id.ll_login).getVisibility());
        assertEquals("恭喜您，成为普通会员！", text(in, R.id.tv_login_state));
        // A fresh account shows 0 for all three counts.
        assertEquals("0/0/0", text(in, R.id.tv_custom_time) + "/" + text(in, R.id.tv_senior_time)
                + "/" + text(in, R.id.tv_supreme_time));
        int[] links = {R.id.iv_setting, R.id.iv_face_search, R.id.iv_vip_recharge};
        // Matched by index with links: setting, face search and recharge.
        Class<?>[] opens = {SettingActivity.class, GuidActivity.class, BuyVipActivity.class};
        for (int i = 0; i < links.length; i++) {
            in.findViewById(links[i]).performClick();
            assertEquals(opens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // With FIRSTCOMIN set to 1, the face-search link skips the guide it opened above and goes
        // straight to FaceSearchActivity.
        prefs().edit().putInt("FIRSTCOMIN", 1).commit();
        in.findViewById(R.id.iv_face_search).performClick();
        assertEquals(FaceSearchActivity.class.getName(), nextStarted().getComponent().getClassName());

        makeMember(server, token, 3);
        // Pausing and resuming is enough to make the fragment show the new level.
        c.pause().resume();
        AppTestSupport.waitFor(() -> text(in, R.id.tv_login_state).equals("恭喜您，成为至尊会员！"), 5000);
        // The top-level count shows +∞ instead of a number.
        assertEquals("+∞", text(in, R.id.tv_supreme_time));
        in.findViewById(R.id.iv_vip_recharge).performClick();
        // The recharge link passes the current level, 3, as userlever.
        assertEquals(3, nextStarted().getIntExtra("userlever", 0));
    }

    /**
     * The theme is set before setup so the fragment's views inflate under AppTheme. commitNow and
     * the idle main looper make sure the views exist and any posted work has run before the caller
     * looks at them.
     */
    private static ActivityController<FragmentActivity> host(Fragment fragment) {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class);
        c.get().setTheme(R.style.AppTheme);
        c.setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Taps the photo button once logged in and returns the tip dialog the user info leads to. */
    private static Dialog tip(Activity host, String title) {
        host.findViewById(R.id.iv_select_pic).performClick();
        // Waits for a dialog that has a title, since the user info behind it arrives
        // asynchronously.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title) != null, 5000);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) tip.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Reset so the next getLatestDialog call cannot return this dialog.
        ShadowDialog.reset();
        return tip;
    }

    /** The picker answers the fragment's request with a photo file, then the upload's answer is awaited. */
    private void pick(Activity host, byte[] photo) throws Exception {
        // The fragment must already have started the picker, and this consumes that intent.
        Intent picker = nextStarted();
        assertEquals(PictureSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The file name holds the photo's length, so the empty photo and "a face" go to different
        // files (photo0.jpg and photo6.jpg).
        File file = new File(app.getCacheDir(), "photo" + photo.length + ".jpg");
        Files.write(file.toPath(), photo);
        // Answers the picker's own intent with RESULT_OK and a picture_result holding the file's
        // path.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("picture_result", new PictureBean(file.getPath())));
        AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
    }

    @Test
    public void facePictureThatCannotBeReadEndsTheLoadingAndAnUploadAnsweredAfterLeavingOpensNothing() throws Exception {
        FaceFragment face = FaceFragment.newInstance("face");
        FragmentActivity host = host(face).get();
        // Hands the fragment a result with request code 21 directly, for a file that was never
        // written, so reading the picture fails.
        face.onActivityResult(21, Activity.RESULT_OK, picked(new File(app.getCacheDir(), "gone.jpg")));
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !loading.isShowing(), 5000);
        // The unreadable picture ends the loading dialog with an upload-failed toast.
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());

        File photo = new File(app.getCacheDir(), "face.jpg");
        Files.write(photo.toPath(), "a face".getBytes());
        face.onActivityResult(21, Activity.RESULT_OK, picked(photo));
        // The fragment is removed while its upload is still pending.
        host.getSupportFragmentManager().beginTransaction().remove(face).commitNow();   // the user leaves
        // The upload still reaches the server once and the loading dialog closes, but no screen is
        // started for the late answer.
        AppTestSupport.waitFor(() -> server.count("uploads_url") == 1 && !loading.isShowing(), 5000);
        assertNull(nextStarted());
    }

    @Test
    public void mineEndsTheLoadingAndSaysSoWhenUserInfoFails() {
        // A status of 0 makes the user_info request fail before the fragment asks for it.
        server.breakEndpoint("user_info", 0);
        host(MineFragment.newInstance("mine"));
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !loading.isShowing(), 5000);
        assertEquals("网络异常，请稍后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mineUserInfoAnsweredAfterTheUserLeftIsDropped() throws Exception {
        signIn(server, "13700000005");
        synchronized (server) {   // the stand-in answers once the user has left
            host(MineFragment.newInstance("mine")).pause().stop().destroy();
        }
        // The request must arrive, and the settle gives its late answer time to be handled within
        // the test.
        AppTestSupport.waitFor(() -> server.count("user_info") == 1, 5000);
        AppTestSupport.settle(300);
    }

    /**
     * Builds the same result extra that the picker returns in pick.
     */
    private static Intent picked(File picture) {
        return new Intent().putExtra("picture_result", new PictureBean(picture.getPath()));
    }
}
