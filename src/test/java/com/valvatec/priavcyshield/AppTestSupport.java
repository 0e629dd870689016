package com.valvatec.priavcyshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.server.ApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the API stand-in, waiting on the main looper, the host's permission answer. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the API stand-in on loopback and points the app's base-URL setting at it. */
    public static ApiServer startServer() {
        ApiServer server = ApiServer.start(0);
        AppConstant.BASE_URL = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds (bounded). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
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
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        if (shadow.peekNextStartedActivity() == request.intent) {
            shadow.getNextStartedActivity();
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The activity class and the id names and texts of its visible views. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
}
