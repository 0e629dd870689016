package com.valvatec.priavcyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.setting.SettingActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPhoneActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPhoneSucessActivity;
import com.valvatec.priavcyshield.mvp.setting.UpdataPsdActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** SettingActivity's jobs, reached from the person center of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    private static final String PHONE = "13800000001";
    private static final String NEW_PHONE = "13900000002";
    private ApiServer server;
    private String token;
    private PersonCenterActivity center;
    private Activity setting;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        call("sendPhoneCode?phone=" + PHONE, null, null);
        token = call("app_regist", "{\"phone\":\"" + PHONE + "\",\"verify_code\":\"" + server.smsCode(PHONE)
                + "\",\"pwd\":\"secret1\",\"confirm_pwd\":\"secret1\"}", null).getAsJsonObject("data").get("token").getAsString();
        prefs().edit().putString(AppConstant.SP_TOKEN, token).putString(AppConstant.SP_PHONENUMBER, PHONE).commit();
        center = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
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
        fill(psd, R.id.et_verify_code, server.smsCode(PHONE), R.id.et_passward, "secret2", R.id.et_confirm_passward, "secret2");
        click(psd, R.id.cv_commit, "修改成功");
        assertTrue(psd.isFinishing());
        assertEquals(200, call("app_login", "{\"type\":2,\"phone\":\"" + PHONE + "\",\"password\":\"secret2\"}", null)
                .get("code").getAsInt());
    }

    @Test
    public void changePhoneThenSuccessScreenLeadsToMain() throws Exception {
        Activity phone = open(setting, R.id.rl_updataphone, UpdataPhoneActivity.class);
        assertEquals(PHONE, ((TextView) phone.findViewById(R.id.tv_my_phone)).getText().toString());
        fill(phone, R.id.et_phone, NEW_PHONE);
        click(phone, R.id.tv_verify_code, "验证码发送成功！");
        fill(phone, R.id.et_verify_code, server.smsCode(NEW_PHONE));
        phone.findViewById(R.id.cv_commit).performClick();
        AppTestSupport.waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null, 5000);
        Activity done = open(phone, 0, UpdataPhoneSucessActivity.class);
        assertEquals(NEW_PHONE, call("user_info", null, token).getAsJsonObject("data")
                .getAsJsonObject("user_info").get("phone").getAsString());
        open(done, R.id.tv_back_face, null);
        assertTrue(done.isFinishing() && setting.isFinishing() && center.isFinishing());
    }

    @Test
    public void changePhoneRejectsEmptyFieldsWrongCodeAndTakenPhone() throws Exception {
        Activity phone = open(setting, R.id.rl_updataphone, UpdataPhoneActivity.class);
        click(phone, R.id.cv_commit, "请输入手机号码！");
        click(phone, R.id.tv_verify_code, "请输入手机号码！");
        fill(phone, R.id.et_phone, PHONE);
        click(phone, R.id.cv_commit, "请输入验证码！");
        click(phone, R.id.tv_verify_code, "验证码发送成功！");
        String code = server.smsCode(PHONE);
        fill(phone, R.id.et_verify_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        click(phone, R.id.cv_commit, "验证码错误");
        fill(phone, R.id.et_verify_code, code);
        click(phone, R.id.cv_commit, "该手机号已被使用");
        assertEquals(null, shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTokenAndPhoneAndHidesAccountRows() {
        open(setting, R.id.cv_logout, null);
        assertFalse(prefs().contains(AppConstant.SP_TOKEN) || prefs().contains(AppConstant.SP_PHONENUMBER));
        assertTrue(setting.isFinishing() && center.isFinishing());
        Activity guest = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.rl_updatapsd, R.id.rl_updataphone, R.id.cv_logout}) {
            assertEquals(View.GONE, guest.findViewById(id).getVisibility());
        }
    }

    @Test
    public void contactPrivacyCacheAndCancellationDialogsOpenAndClose() {
        Object[][] rows = {   // row, close button, title shown (or null)
                {R.id.rl_contactus, R.id.ib_close_dialog, "联系我们"}, {R.id.rl_clean, R.id.tv_ok_dialog, "清除缓存"},
                {R.id.rl_privitepolicy, R.id.ib_close_prite, null}, {R.id.rl_privitepolicy, R.id.tv_ok, null},
                {R.id.cv_cancellation, R.id.ib_close_canclelation, null}, {R.id.cv_cancellation, R.id.tv_cancle_dialog, null}};
        for (Object[] row : rows) {
            setting.findViewById((int) row[0]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            if (row[2] != null) assertEquals(row[2], ((TextView) d.findViewById(R.id.tv_dialog)).getText().toString());
            d.findViewById((int) row[1]).performClick();
            assertFalse(d.isShowing());
        }
    }

    // ---- helpers ----

    /** Clicks the view (id 0: none), takes the activity the app started and starts it (cls null: checks Main). */
    private static Activity open(Activity from, int id, Class<? extends Activity> cls) {
        if (id != 0) from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals((cls == null ? MainActivity.class : cls).getName(), next.getComponent().getClassName());
        return cls == null ? null : Robolectric.buildActivity(cls, next).setup().get();
    }

    private static void fill(Activity a, Object... idText) {
        for (int i = 0; i < idText.length; i += 2) ((EditText) a.findViewById((int) idText[i])).setText((String) idText[i + 1]);
    }

    private static void click(Activity a, int id, String toast) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        AppTestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SP_FILE_NAME, 0);
    }

    private static JsonObject call(String path, String json, String token) throws Exception {
        Request.Builder b = new Request.Builder().url(AppConstant.BASE_URL + path);
        if (token != null) b.header("token", token);
        if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json));
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }
}
