/*
 * Drives SettingActivity under Robolectric against a local ApiServer that each test starts and
 * stops. Every test begins signed in: setUp registers PHONE, hands the returned token and phone to
 * keepSignIn, then opens the person center and the settings screen from it. Because the tests need
 * that stack of center and setting, the logout and phone-change tests can check that both screens
 * are finishing. The password and phone tests read the SMS code back from the server, then check
 * the result through the API (a login, the user info) as well as on screen.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.apiAnswer;
import static com.valvatec.priavcyshield.AppTestSupport.click;
import static com.valvatec.priavcyshield.AppTestSupport.fill;
import static com.valvatec.priavcyshield.AppTestSupport.json;
import static com.valvatec.priavcyshield.AppTestSupport.keepSignIn;
import static com.valvatec.priavcyshield.AppTestSupport.open;
import static com.valvatec.priavcyshield.AppTestSupport.personCenter;
import static com.valvatec.priavcyshield.AppTestSupport.prefs;
import static com.valvatec.priavcyshield.AppTestSupport.register;
import static com.valvatec.priavcyshield.AppTestSupport.userInfo;
import static com.valvatec.priavcyshield.AppTestSupport.wrong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPhoneActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPhoneSucessActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPsdActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** SettingActivity's jobs, reached from the person center of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * PHONE is the signed-in user's number; NEW_PHONE must differ from it, because reusing PHONE
     * in the phone-change flow is how the rejection test gets "already used".
     */
    private static final String PHONE = "13800000001";
    private static final String NEW_PHONE = "13900000002";
    private ApiServer server;
    private String token;
    private Activity center;
    private Activity setting;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so registrations and SMS codes from one test never reach
        // another.
        server = AppTestSupport.startServer();
        token = register(server, PHONE, "secret1");
        keepSignIn(token, PHONE);
        center = personCenter();
        // The settings screen is opened by clicking ib_setting on the center, so tests that go
        // back to main can expect center to finish as well.
        setting = open(center, R.id.ib_setting, SettingActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        Activity psd = open(setting, R.id.rl_updatapsd, UpdataPsdActivity.class);
        assertEquals("修改密码", ((TextView) psd.findViewById(R.id.tv_title_white)).getText().toString());
        fill(psd, R.id.et_phone, PHONE);
        click(psd, R.id.tv_verify_code, "验证码发送成功！");
        // The code is taken from the server for PHONE after the send request succeeded; fill takes
        // id and text pairs, here the code, the new password and its confirmation.
        fill(psd, R.id.et_verify_code, server.smsCode(PHONE), R.id.et_passward, "secret2", R.id.et_confirm_passward, "secret2");
        click(psd, R.id.cv_commit, "修改成功");
        assertTrue(psd.isFinishing());
        // A type 2 login with the new password answering 200 proves the change reached the server,
        // not just the screen.
        assertEquals(200, apiAnswer("app_login", null, json("{\"type\":2,\"phone\":\"" + PHONE + "\",\"password\":\"secret2\"}"))
                .get("code").getAsInt());
    }

    @Test
    public void changePhoneThenSuccessScreenLeadsToMain() throws Exception {
        Activity phone = open(setting, R.id.rl_updataphone, UpdataPhoneActivity.class);
        assertEquals(PHONE, ((TextView) phone.findViewById(R.id.tv_my_phone)).getText().toString());
        fill(phone, R.id.et_phone, NEW_PHONE);
        click(phone, R.id.tv_verify_code, "验证码发送成功！");
        fill(phone, R.id.et_verify_code, server.smsCode(NEW_PHONE));
        // The commit is clicked directly rather than through click, because the step ends in a new
        // screen, not a message; the wait below gives it up to 5000 ms to start one.
        phone.findViewById(R.id.cv_commit).performClick();
        AppTestSupport.waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null, 5000);
        Activity done = open(phone, 0, UpdataPhoneSucessActivity.class);
        // The server must hold the new number for this token, not only the success screen.
        assertEquals(NEW_PHONE, userInfo(token).get("phone").getAsString());
        open(done, R.id.tv_back_face, null);
        // Leaving the success screen has to close the whole settings stack down to the center.
        assertTrue(done.isFinishing() && setting.isFinishing() && center.isFinishing());
    }

    @Test
    public void changePhoneRejectsEmptyFieldsWrongCodeAndTakenPhone() throws Exception {
        Activity phone = open(setting, R.id.rl_updataphone, UpdataPhoneActivity.class);
        // Order matters: with the phone empty, both commit and the code request stop at the phone
        // check; once the phone is set, commit stops at the code check.
        click(phone, R.id.cv_commit, "请输入手机号码！");
        click(phone, R.id.tv_verify_code, "请输入手机号码！");
        fill(phone, R.id.et_phone, PHONE);
        click(phone, R.id.cv_commit, "请输入验证码！");
        click(phone, R.id.tv_verify_code, "验证码发送成功！");
        String code = server.smsCode(PHONE);
        fill(phone, R.id.et_verify_code, wrong(code));
        click(phone, R.id.cv_commit, "验证码错误");
        fill(phone, R.id.et_verify_code, code);
        // The correct code for PHONE still fails, because PHONE is the signed-in user's own number
        // and so is already taken.
        click(phone, R.id.cv_commit, "该手机号已被使用");
        // None of the rejected commits may have started the success screen.
        assertEquals(null, shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTokenAndPhoneAndHidesAccountRows() {
        open(setting, R.id.cv_logout, null);
        // Both the token and the phone number must be removed; one left behind fails the test.
        assertFalse(prefs().contains(AppConstant.SP_TOKEN) || prefs().contains(AppConstant.SP_PHONENUMBER));
        assertTrue(setting.isFinishing() && center.isFinishing());
        // A fresh SettingActivity built after logout has no signed-in user, so the password, phone
        // and logout rows must be hidden.
        Activity guest = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.rl_updatapsd, R.id.rl_updataphone, R.id.cv_logout}) {
            assertEquals(View.GONE, guest.findViewById(id).getVisibility());
        }
    }

    @Test
    public void contactPrivacyCacheAndCancellationDialogsOpenAndClose() {
        // Privacy policy and cancellation appear twice, once per close button, so each way of
        // closing is tested; their title is not checked.
        Object[][] rows = {   // row, close button, title shown (or null)
                {R.id.rl_contactus, R.id.ib_close_dialog, "联系我们"}, {R.id.rl_clean, R.id.tv_ok_dialog, "清除缓存"},
                {R.id.rl_privitepolicy, R.id.ib_close_prite, null}, {R.id.rl_privitepolicy, R.id.tv_ok, null},
                {R.id.cv_cancellation, R.id.ib_close_canclelation, null}, {R.id.cv_cancellation, R.id.tv_cancle_dialog, null}};
        for (Object[] row : rows) {
            setting.findViewById((int) row[0]).performClick();
            // The most recently shown dialog, which is the one the click just opened.
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            if (row[2] != null) assertEquals(row[2], ((TextView) d.findViewById(R.id.tv_dialog)).getText().toString());
            d.findViewById((int) row[1]).performClick();
            assertFalse(d.isShowing());
        }
    }
}
