package com.valvatec.priavcyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.server.ApiServer;
import com.wildma.pictureselector.PictureBean;
import com.wildma.pictureselector.PictureSelectActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Shared test helpers: the API stand-in (started, and called directly as another client would), waiting on the
 * main looper, the host's permission answer, started activities, views' texts and lists' rows.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the API stand-in on loopback and points the app's base-URL setting at it. */
    public static ApiServer startServer() {
        ApiServer server = ApiServer.start(0);
        // BASE_URL is a static that the app reads at call time. It must be set before any screen
        // makes a request.
        AppConstant.BASE_URL = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds (bounded). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, because the replies come from real threads, not from
        // the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        // The condition is checked before the deadline, so a condition that already holds passes
        // even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                // The sleep lets background threads post their replies. idle() then runs whatever
                // is due on the paused main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the activity's pending runtime-permission request, as the host would; returns false if none. */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        // Only a permission request is answered. Any other activity started for a result stays
        // queued, and the caller gets false.
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        // The request is recorded both as a for-result start and as a plain start. Taking it off
        // both queues keeps nextStarted and findStarted from seeing it.
        shadow.getNextStartedActivityForResult();
        if (shadow.peekNextStartedActivity() == request.intent) {
            shadow.getNextStartedActivity();
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application, so later checkSelfPermission calls see
            // it. A denial only reports the result and revokes nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Delivers the result as the host's permission screen would, matched to the request by its
        // intent.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the activity react to the answer before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The activity class and the id names and texts of its visible views. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
        // Starting at the content view skips the window decor around the layout.
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are not printed, but their children still are. An id that has no
        // resource entry makes getResourceEntryName throw.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Lets replies in flight arrive: more than ms of real time on the main looper. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The extra 1500 ms means the wait does not time out before the time has passed. For
        // example, settle(500) returns after more than 500 ms and fails only after 2000 ms.
        waitFor(() -> System.currentTimeMillis() > end, ms + 1500);
    }

    /** The app's preferences file (token, phone, first-start flag). */
    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SP_FILE_NAME, 0);
    }

    // ---- the API stand-in, called directly ----

    public static RequestBody json(String json) {
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /** Calls the stand-in (a POST when there is a body) and returns its whole answer {"code","error","data"}. */
    public static JsonObject apiAnswer(String path, String token, RequestBody body) throws IOException {
        // The path is appended as given, query string included.
        Request.Builder request = new Request.Builder().url(AppConstant.BASE_URL + path);
        if (token != null) request.header("token", token);
        if (body != null) request.post(body);
        // The body is parsed whatever the HTTP status is. A body that is not a JSON object throws.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Calls the stand-in and returns the "data" of its answer, which must be code 200. */
    public static JsonElement api(String path, String token, RequestBody body) throws IOException {
        JsonObject answer = apiAnswer(path, token, body);
        // The whole answer is the failure message, so its "error" field shows when the code is not
        // 200.
        assertEquals(answer.toString(), 200, answer.get("code").getAsInt());
        return answer.get("data");
    }

    /** Signs a new user in with an SMS code at the stand-in and keeps the sign-in as the app does; answers the token. */
    public static String signIn(ApiServer server, String phone) throws IOException {
        api("sendPhoneCode?phone=" + phone, null, null);
        // Phone and code go into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        String token = api("app_login", null, json("{\"type\":1,\"phone\":\"" + phone + "\",\"verify_code\":\""
                + server.smsCode(phone) + "\"}")).getAsJsonObject().get("token").getAsString();
        keepSignIn(token, phone);
        return token;
    }

    /** Registers the phone with that password (and an SMS code) at the stand-in; answers the token, not kept. */
    public static String register(ApiServer server, String phone, String password) throws IOException {
        api("sendPhoneCode?phone=" + phone, null, null);
        return api("app_regist", null, json("{\"phone\":\"" + phone + "\",\"verify_code\":\"" + server.smsCode(phone)
                + "\",\"pwd\":\"" + password + "\",\"confirm_pwd\":\"" + password + "\"}"))
                .getAsJsonObject().get("token").getAsString();
    }

    /** Keeps the token and phone in the app's preferences, as LoginActivity keeps a sign-in. */
    public static void keepSignIn(String token, String phone) {
        // commit() writes synchronously, so the next activity built reads the sign-in.
        prefs().edit().putString(AppConstant.SP_TOKEN, token).putString(AppConstant.SP_PHONENUMBER, phone).commit();
    }

    /** The token's user_info at the stand-in: level, free_times, general_times, times, time_limit, phone. */
    public static JsonObject userInfo(String token) throws IOException {
        return api("user_info", token, null).getAsJsonObject().getAsJsonObject("user_info");
    }

    /** Makes the token's user a member of that level: an order at the stand-in that the test's own call marks paid. */
    public static void makeMember(ApiServer server, String token, int level) throws IOException {
        JsonObject order = api("getPayOrder", token, json("{\"level\":" + level + "}")).getAsJsonObject();
        assertTrue(server.markPaid(order.getAsJsonObject("order_info").get("order_no").getAsString()));
    }

    /**
     * A device list's member dialog (Wi-Fi and Bluetooth lists): 充值成为会员 for a signed-in non-member, none for a
     * member, 去续费 once the membership's time_limit has passed.
     */
    public static void memberDialogFollowsTheUsersLevel(ApiServer server, String phone, Supplier<Activity> openList)
            throws IOException {
        String token = signIn(server, phone);
        openList.get();
        // The first open, as a signed-in non-member, must show the dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertEquals("充值成为会员", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_tobe_vip)));
        makeMember(server, token, 1);
        // The count is taken before the member's open, so any dialog that open shows would raise
        // it.
        int shown = ShadowDialog.getShownDialogs().size();
        Activity member = openList.get();
        // Waits until the screen has filled its "limit" field, meaning the user's info has
        // arrived. Only then can the unchanged count mean "no dialog".
        waitFor(() -> field(member, "limit") != null, 5000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        server.expire(phone);   // the membership's time_limit has passed: renew
        openList.get();
        // After expiry, a dialog beyond those counted must appear, and it must offer renewal.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 5000);
        assertEquals("去续费", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_tobe_vip)));
    }

    /** A device list's rows as its adapter binds them: {name, value} each, shown in the views nameId and valueId. */
    public static void assertRows(RecyclerView list, int nameId, int valueId, String[][] rows) {
        // Comparing counts first means row() is never asked for a position that does not exist.
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0], text(row, nameId));
            assertEquals(rows[i][1], text(row, valueId));
        }
    }

    /** A device list's dialog for a guest: the count found (info) and 充值成为会员, which opens BuyVipActivity. */
    public static void guestIsOfferedMembership(Activity list, String info) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.findViewById(R.id.transparent_info)).contains(info));
        TextView vip = dialog.findViewById(R.id.tv_tobe_vip);
        assertEquals("充值成为会员", text(vip));
        // The click must both start BuyVipActivity and finish the list.
        vip.performClick();
        // findStarted discards the starts it passes over.
        assertNotNull(findStarted(BuyVipActivity.class.getName()));
        assertTrue(list.isFinishing());
    }

    /** A 64x64 JPEG in the cache dir, its left half one colour and its right half another (needs native graphics). */
    public static File jpeg(String name, int left, int right) throws IOException {
        int[] pixels = new int[64 * 64];
        // i % 64 is the column, so columns 0–31 take left and 32–63 take right. For example, i =
        // 100 is column 36, so right.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 64 < 32 ? left : right;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so the colours read back only approximately.
            Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Uploads the picture to that upload endpoint of the stand-in; answers the face (id, face_base64). */
    public static JsonObject upload(String path, String token, File picture) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image",
                picture.getName(), RequestBody.create(MediaType.parse("image/jpg"), picture)).build();
        // Takes the first entry of face_info. An empty array throws.
        return api(path, token, body).getAsJsonObject().getAsJsonArray("face_info").get(0).getAsJsonObject();
    }

    // ---- screens and started activities ----

    public static PersonCenterActivity personCenter() {
        return Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
    }

    /** The next activity the app started (Robolectric keeps one queue for the app and its activities), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits (bounded) until the app starts an activity and takes it. */
    public static Intent awaitNextStarted() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        return nextStarted();
    }

    /** Takes started activities off the queue until one with that class name or action; null if none. */
    public static Intent findStarted(String what) {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            // Implicit intents are matched by action, explicit ones by class name.
            if (what.equals(intent.getAction())
                    || intent.getComponent() != null && what.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Clicks the view (id 0: none), takes the activity the app started and starts it (cls null: checks Main). */
    public static Activity open(Activity from, int id, Class<? extends Activity> cls) {
        // Id 0 skips the click, for an activity the app has already started.
        if (id != 0) from.findViewById(id).performClick();
        Intent next = nextStarted();
        // Fails with a NullPointerException if nothing was started. With cls null, MainActivity is
        // only checked, not built, and null is returned.
        assertEquals((cls == null ? MainActivity.class : cls).getName(), next.getComponent().getClassName());
        return cls == null ? null : Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Clicks the view that opens the picker and hands back the picture as the host's picker does. */
    public static void pick(Activity activity, int viewId, File picture) {
        activity.findViewById(viewId).performClick();
        Intent picker = awaitNextStarted();
        assertEquals(PictureSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The picture comes back under "picture_result" as a PictureBean, in the picker library's
        // form.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("picture_result", new PictureBean(picture.getPath())));
    }

    /** Types the texts into the fields: id, text, id, text... */
    public static void fill(Activity activity, Object... idText) {
        // Arguments come in id/text pairs. Ids must be Integer, and an odd count throws.
        for (int i = 0; i < idText.length; i += 2) {
            ((EditText) activity.findViewById((int) idText[i])).setText((String) idText[i + 1]);
        }
    }

    /** Clicks the view and waits (bounded) for that toast. */
    public static void click(Activity activity, int id, String toast) {
        // Clearing the toasts stops an earlier toast with the same text from ending the wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Another six-digit code than the one sent. */
    public static String wrong(String code) {
        // The code must be numeric. For example, "123456" gives "123457", and "999999" wraps to
        // "000000" while keeping six digits.
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    // ---- views ----

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** Row i of the list as its adapter binds it. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound each call. It is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The value of a private field. */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not its superclasses. A
            // missing field fails the test.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
