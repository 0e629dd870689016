/*
 * Runs the account screens under Robolectric against a local test server started through
 * AppTestSupport. It covers MainActivity's start-up work, sign-in by SMS code and by password,
 * registration and password reset. Each test gets its own server from setUp, which tearDown stops,
 * and location and phone-state permissions are granted first so start-up is not held up by
 * prompts. Tests drive the screens through helper methods and check toast texts, saved
 * preferences, the server's per-endpoint call counts and which activity started next. Failure
 * tests use breakEndpoint to make an endpoint return an HTTP status or drop the connection.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.apiAnswer;
import static com.valvatec.priavcyshield.AppTestSupport.click;
import static com.valvatec.priavcyshield.AppTestSupport.fill;
import static com.valvatec.priavcyshield.AppTestSupport.json;
import static com.valvatec.priavcyshield.AppTestSupport.open;
import static com.valvatec.priavcyshield.AppTestSupport.personCenter;
import static com.valvatec.priavcyshield.AppTestSupport.prefs;
import static com.valvatec.priavcyshield.AppTestSupport.register;
import static com.valvatec.priavcyshield.AppTestSupport.settle;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static com.valvatec.priavcyshield.AppTestSupport.wrong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mylhyl.acp.AcpActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.login.LoginActivity;
import com.valvatec.priavcyshield.mvp.login.RegisterActivity;
import com.valvatec.priavcyshield.mvp.login.model.AliLoginModel;
import com.valvatec.priavcyshield.mvp.setting.UpdataPsdActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** MainActivity's start jobs (version check, activation, one-click sign-in), sign-in, register, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The one phone number used by every test. Its SMS code is read back from the server with
     * smsCode.
     */
    private static final String PHONE = "13800000001";
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts. A test that needs a prompt denies one of these
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission.ACCESS_BACKGROUND_LOCATION", Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mainOffersUpdateWhenServerVersionIsNewerThenGoesOn() {
        server.setVersion("1.2.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(() -> versionDialog() != null, 5000);
        Dialog dialog = versionDialog();
        assertEquals("最新版本：V1.2.0", text(dialog.findViewById(R.id.tv_newest_version)));
        dialog.findViewById(R.id.ib_close).performClick();
        assertFalse(dialog.isShowing());
        AppTestSupport.waitFor(() -> PhoneNumberAuthHelper.MSG_NOT_AVAILABLE.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void firstStartReportsActivationOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(() -> "app_alive".equals(prefs().getString("app_alive", "")), 5000);
        assertEquals(1, server.count("app_alive"));
        assertEquals(1, server.count("activation"));
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(() -> server.count("appversion") == 2, 5000);
        settle(500);
        assertEquals(1, server.count("app_alive"));
        assertEquals(1, server.count("activation"));
    }

    @Test
    public void oneClickSignInAsksPhonePermissionOnlyWithoutTokenAndShowsNotAvailable() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] acp = new Intent[2];
        int[] n = {0};
        AppTestSupport.waitFor(() -> {   // the IMEI request of onCreate, then the one after the version check
            Intent i = shadowOf(app).getNextStartedActivity();
            // The array has two slots, so a third permission request before the wait ends would
            // throw and fail the test.
            if (i != null && i.getComponent().getClassName().equals(AcpActivity.class.getName())) acp[n[0]++] = i;
            return n[0] == 2;
        }, 5000);
        assertNull(versionDialog());
        for (Intent i : acp) AppTestSupport.answerPermissions(Robolectric.buildActivity(AcpActivity.class, i).setup().get(), true);
        AppTestSupport.waitFor(() -> PhoneNumberAuthHelper.MSG_NOT_AVAILABLE.equals(ShadowToast.getTextOfLatestToast()), 5000);

        ShadowToast.reset();
        prefs().edit().putString(AppConstant.SP_TOKEN, "t").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor(() -> server.count("appversion") == 2, 5000);
        settle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeLoginSavesTokenAndPhoneAndOpensMain() {
        LoginActivity login = (LoginActivity) open(personCenter(), R.id.tv_login, LoginActivity.class);
        fill(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_verify_code, "验证码发送成功！");
        fill(login, R.id.et_verify_code, server.smsCode(PHONE));
        login.findViewById(R.id.tv_login).performClick();
        assertSignedIn(login);
    }

    @Test
    public void passwordLoginSavesTokenAndPhoneAndOpensMain() throws Exception {
        // The account is created on the server first, so the password login has a user to match.
        register(server, PHONE, "secret1");
        LoginActivity login = (LoginActivity) open(personCenter(), R.id.tv_login, LoginActivity.class);
        login.findViewById(R.id.tv_psd_login).performClick();
        fill(login, R.id.et_phone, PHONE, R.id.et_passward, "secret1");
        login.findViewById(R.id.tv_login).performClick();
        assertSignedIn(login);
    }

    @Test
    public void loginRejectsEmptyFieldsWrongCodeAndWrongPassword() throws Exception {
        register(server, PHONE, "secret1");
        Activity login = open(personCenter(), R.id.tv_login, LoginActivity.class);
        click(login, R.id.tv_login, "请输入正确的手机号！");
        click(login, R.id.tv_verify_code, "请输入手机号！");
        fill(login, R.id.et_phone, PHONE);
        click(login, R.id.tv_login, "请输入手机验证码！");
        click(login, R.id.tv_verify_code, "验证码发送成功！");
        fill(login, R.id.et_verify_code, wrong(server.smsCode(PHONE)));
        click(login, R.id.tv_login, "验证码错误");
        login.findViewById(R.id.tv_psd_login).performClick();
        click(login, R.id.tv_login, "请输入登录密码！");
        fill(login, R.id.et_passward, "secret2");
        click(login, R.id.tv_login, "密码错误");
        assertEquals("", prefs().getString(AppConstant.SP_TOKEN, ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registerSavesTokenAndOpensMain() {
        Activity reg = open(personCenter(), R.id.tv_register, RegisterActivity.class);
        fill(reg, R.id.et_phone, PHONE);
        click(reg, R.id.tv_verify_code, "验证码发送成功！");
        fill(reg, R.id.et_verify_code, server.smsCode(PHONE), R.id.et_passward, "secret1", R.id.et_confirm_passward, "secret1");
        click(reg, R.id.tv_register, "登录成功！");
        // Only checks that some token was stored, since the server issues its value.
        assertFalse(prefs().getString(AppConstant.SP_TOKEN, "").isEmpty());
        assertEquals(PHONE, prefs().getString(AppConstant.SP_PHONENUMBER, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerRejectsEmptyFieldsDifferentPasswordsWrongCodeAndTakenPhone() throws Exception {
        Activity reg = open(personCenter(), R.id.tv_register, RegisterActivity.class);
        click(reg, R.id.tv_register, "请输入手机号！");
        fill(reg, R.id.et_phone, PHONE);
        click(reg, R.id.tv_register, "请输入手机验证码！");
        click(reg, R.id.tv_verify_code, "验证码发送成功！");
        fill(reg, R.id.et_verify_code, wrong(server.smsCode(PHONE)));
        click(reg, R.id.tv_register, "请输入密码！");
        fill(reg, R.id.et_passward, "secret1");
        click(reg, R.id.tv_register, "请确认密码！");
        fill(reg, R.id.et_confirm_passward, "secret2");
        click(reg, R.id.tv_register, "两次输入的密码不同，请重新输入！");
        fill(reg, R.id.et_confirm_passward, "secret1");
        click(reg, R.id.tv_register, "验证码错误");
        register(server, PHONE, "other");
        click(reg, R.id.tv_verify_code, "验证码发送成功！");
        fill(reg, R.id.et_verify_code, server.smsCode(PHONE));
        click(reg, R.id.tv_register, "该手机号已注册");
        assertEquals("", prefs().getString(AppConstant.SP_TOKEN, ""));
    }

    @Test
    public void forgotPasswordFromLoginSetsNewPassword() throws Exception {
        register(server, PHONE, "secret1");
        Activity login = open(personCenter(), R.id.tv_login, LoginActivity.class);
        Activity psd = open(login, R.id.tv_forget_psd, UpdataPsdActivity.class);
        // The title comes from the psdtype extra that the login screen passes.
        assertEquals("忘记密码", text(psd.findViewById(R.id.tv_title_white)));
        fill(psd, R.id.et_phone, PHONE);
        click(psd, R.id.tv_verify_code, "验证码发送成功！");
        fill(psd, R.id.et_verify_code, server.smsCode(PHONE), R.id.et_passward, "secret2", R.id.et_confirm_passward, "secret2");
        click(psd, R.id.cv_commit, "修改成功");
        assertTrue(psd.isFinishing());
        assertEquals(200, passwordLogin("secret2"));
        assertEquals(400, passwordLogin("secret1"));
    }

    @Test
    public void passwordChangeRejectsEmptyFieldsDifferentPasswordsWrongCodeAndUnknownPhone() throws Exception {
        Activity psd = open(open(personCenter(), R.id.tv_login, LoginActivity.class), R.id.tv_forget_psd, UpdataPsdActivity.class);
        click(psd, R.id.cv_commit, "请输入手机号码！");
        click(psd, R.id.tv_verify_code, "请输入手机号码！");
        fill(psd, R.id.et_phone, PHONE);
        click(psd, R.id.cv_commit, "请输入验证码！");
        click(psd, R.id.tv_verify_code, "验证码发送成功！");
        fill(psd, R.id.et_verify_code, wrong(server.smsCode(PHONE)));
        click(psd, R.id.cv_commit, "请输入新密码！");
        fill(psd, R.id.et_passward, "secret2");
        click(psd, R.id.cv_commit, "请再次输入新密码！");
        fill(psd, R.id.et_confirm_passward, "secret3");
        click(psd, R.id.cv_commit, "两次输入的密码不一致！");
        fill(psd, R.id.et_confirm_passward, "secret2");
        click(psd, R.id.cv_commit, "验证码错误");
        fill(psd, R.id.et_verify_code, server.smsCode(PHONE));
        click(psd, R.id.cv_commit, "账号不存在");
        assertFalse(psd.isFinishing());
    }

    // ---- helpers ----

    private void assertSignedIn(Activity login) {
        AppTestSupport.waitFor(() -> !prefs().getString(AppConstant.SP_TOKEN, "").isEmpty(), 5000);
        assertEquals(PHONE, prefs().getString(AppConstant.SP_PHONENUMBER, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /**
     * Finds the update dialog among the shown dialogs by its version text view. It returns null
     * while no such dialog is showing.
     */
    private static Dialog versionDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.tv_newest_version) != null) return d;
        }
        return null;
    }

    /**
     * Sends a password login as JSON straight to app_login, without going through the UI, and
     * returns the response's code field.
     */
    private int passwordLogin(String pwd) throws Exception {
        return apiAnswer("app_login", null, json("{\"type\":2,\"phone\":\"" + PHONE + "\",\"password\":\"" + pwd + "\"}"))
                .get("code").getAsInt();
    }

    @Test
    public void loginShowsServerAndNetworkFailuresAndClosesItsDialog() throws Exception {
        register(server, PHONE, "secret1");
        LoginActivity login = (LoginActivity) open(personCenter(), R.id.tv_login, LoginActivity.class);
        Dialog loading = (Dialog) AppTestSupport.field(login, "mLoadingDialog");
        fill(login, R.id.et_phone, PHONE, R.id.et_verify_code, "123456");
        for (int status : new int[]{500, 0}) {   // code login: an HTTP error status, then a dropped connection
            server.breakEndpoint("app_login", status);
            click(login, R.id.tv_login, "网络异常，请稍后重试！");
            assertFalse(loading.isShowing());
        }
        login.findViewById(R.id.tv_psd_login).performClick();
        fill(login, R.id.et_passward, "secret1");
        server.breakEndpoint("app_login", 500);
        click(login, R.id.tv_login, "网络异常，请稍后重试！");
        assertEquals("", prefs().getString(AppConstant.SP_TOKEN, ""));
    }

    @Test
    public void registerShowsCodeAndRegistrationFailures() {
        Activity reg = open(personCenter(), R.id.tv_register, RegisterActivity.class);
        fill(reg, R.id.et_phone, PHONE, R.id.et_verify_code, "123456", R.id.et_passward, "secret1", R.id.et_confirm_passward, "secret1");
        server.breakEndpoint("sendPhoneCode", 0);
        click(reg, R.id.tv_verify_code, "网络异常，请稍后重试！");
        for (int status : new int[]{500, 0}) {
            server.breakEndpoint("app_regist", status);
            click(reg, R.id.tv_register, "网络异常，请稍后重试！");
        }
        assertEquals("", prefs().getString(AppConstant.SP_TOKEN, ""));
    }

    @Test
    public void getCodeAfterTheCountdownStillChecksThePhoneAndCountsDownAgain() {
        int[] rows = {R.id.tv_login, R.id.tv_register};
        Class<?>[] screens = {LoginActivity.class, RegisterActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Activity a = open(personCenter(), rows[i], screens[i].asSubclass(Activity.class));
            fill(a, R.id.et_phone, PHONE);
            click(a, R.id.tv_verify_code, "验证码发送成功！");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals("获取验证码", text(a, R.id.tv_verify_code));
            fill(a, R.id.et_phone, "");
            click(a, R.id.tv_verify_code, "请输入手机号！");
            fill(a, R.id.et_phone, PHONE);
            click(a, R.id.tv_verify_code, "验证码发送成功！");
            assertTrue(text(a, R.id.tv_verify_code).endsWith("秒"));
        }
    }

    @Test
    public void oneClickSignInFailuresCloseTheLoadingDialogWithAMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog loading = (Dialog) AppTestSupport.field(main, "mLoadingDialog");
        for (int status : new int[]{500, 0}) {   // an HTTP error status, then a dropped connection
            server.breakEndpoint("one_click_login", status);
            ShadowToast.reset();
            new AliLoginModel(main, main).alilogin();   // as the token callback does, with its loading dialog
            loading.show();
            AppTestSupport.waitFor(() -> "网络异常，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertFalse(loading.isShowing());
        }
    }
}
