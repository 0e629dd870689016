package com.valvatec.priavcyshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here (README: the start command). Not a test: surefire's includes
 * do not match this name. It starts the API stand-in, launches the manifest's launcher activity, does the host's
 * part (answers permission requests, lets time pass, starts the activity the app asked for), prints each screen
 * and, with -Dscreenshot=FILE, writes a PNG of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        System.out.println("API stand-in listening at " + server.baseUrl());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity activity = null;
        // Follows at most five screens. The loop stops when the app starts nothing, or starts
        // something it cannot host here.
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            AppTestSupport.answerPermissions(activity, true);
            // Moves the paused looper clock three seconds, so that delayed posts such as the
            // splash's timer run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The condition is already true, so this only idles the main looper once.
            AppTestSupport.waitFor(() -> true, 1000);
            System.out.print(AppTestSupport.describe(activity));
            intent = shadowOf(activity).getNextStartedActivity();
            ComponentName next = intent == null ? null : intent.getComponent();
            // An implicit intent (no component) or another package's activity belongs to the host.
            // Robolectric cannot build it, so the walk ends there.
            if (intent != null && (next == null || !next.getPackageName().equals(pkg))) {
                System.out.println("-> the host's screen: " + intent);
                break;
            }
        }
        String file = System.getProperty("screenshot");
        if (file != null && activity != null) {
            View root = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size. Real pixels come only from the NATIVE graphics
            // mode set on the class.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }
        server.stop();
    }
}
