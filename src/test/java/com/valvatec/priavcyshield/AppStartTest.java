/*
 * Checks the app's start under Robolectric. The launcher intent resolves to StartActivity, and
 * once its runtime-permission request is granted it waits three seconds, then starts
 * BleSearchActivity and finishes. A second test inflates every layout file found in the resource
 * folder against a started activity's resources.
 */
package com.valvatec.priavcyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.welcome.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSplashOpensBluetoothCheckAfterPermissionsAndThreeSeconds() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertTrue(AppTestSupport.answerPermissions(splash, true));
        // Nothing has started at 2900 ms, and 200 ms more passes the mark, so the pair pins the
        // start between 2.9 and 3.1 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BleSearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity host = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The path is relative to the working directory, so the test has to run from the module
        // root. Each file name without ".xml" is looked up as a layout id and inflated into a
        // FrameLayout parent without attaching.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            int id = host.getResources().getIdentifier(name, "layout", host.getPackageName());
            assertNotNull(name, LayoutInflater.from(host).inflate(id, new FrameLayout(host), false));
        }
    }
}
