/*
 * Robolectric tests of screens that only navigate: the five-page guide, every link from the
 * scanning screens to ReminderActivity, and the offline-search explainer that opens
 * BigImageActivity. Each screen is built directly with the extras it needs, and the intent it
 * starts is read from its shadow. setUp starts a server before each test and tearDown stops it.
 */
package com.valvatec.priavcyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.search.BigImageActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleListActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BluetoothListActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.UnOpenBleActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.UnOpenBluetoothActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.WifiListActivity;
import com.valvatec.priavcyshield.mvp.user.OfflineLineSearchActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuideAndTipsJobsTest {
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
    public void guideTurnsFivePagesThenOpensFaceSearchAndItsPersonButtonOpensPersonCenter() {
        GuidActivity guide = Robolectric.buildActivity(GuidActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_welcome);
        TextView next = guide.findViewById(R.id.tv_next_page);
        // The pager and the row of page dots both have five entries.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) guide.findViewById(R.id.circle_point)).getChildCount());
        // Four clicks move the pager to pages 1 through 4, and each is made while the button still
        // reads as next page.
        for (int page = 1; page <= 4; page++) {
            assertEquals("下一页", next.getText().toString());
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the label changes, and the click opens FaceSearchActivity and finishes
        // the guide.
        assertEquals("立即体验", next.getText().toString());
        next.performClick();
        assertEquals(FaceSearchActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // A fresh guide is needed because the first one is finishing. Its person button opens
        // PersonCenterActivity and also finishes it.
        GuidActivity again = Robolectric.buildActivity(GuidActivity.class).setup().get();
        again.findViewById(R.id.ib_person).performClick();
        assertEquals(PersonCenterActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void everyTipsLinkOpensTheSafetyTips() {
        // The list screens receive these as their string-list extras.
        ArrayList<String> devices = new ArrayList<>(Arrays.asList("cam:1.5"));
        ArrayList<String> hosts = new ArrayList<>(Arrays.asList("127.0.0.2"));
        DhcpInfo dhcp = new DhcpInfo();
        // A DHCP server address is given to the shadow WifiManager before any screen is built.
        dhcp.serverAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Each row holds the screen class, the view to tap, and then either null or an extra key
        // followed by its list. link[3] is read only when link[2] is not null, so three-element
        // rows are safe.
        Object[][] links = {
                {MainActivity.class, R.id.tv_face_check, null},
                {BleSearchActivity.class, R.id.tv_face_check, null},
                {BleListActivity.class, R.id.tv_reminder, "blelist", devices},
                {BluetoothListActivity.class, R.id.tv_reminder, "blelist", devices},
                {WifiListActivity.class, R.id.tv_reminder, "iplist", hosts},
                {UnOpenBleActivity.class, R.id.tv_cozy_tip, null},
                {UnOpenBluetoothActivity.class, R.id.tv_cozy_tip, null},
                {UnOpenWifiActivity.class, R.id.tv_cozy_tip, null},
        };
        for (Object[] link : links) {
            Class<? extends Activity> cls = (Class<? extends Activity>) link[0];
            Intent intent = new Intent(app, cls);
            if (link[2] != null) {
                intent.putStringArrayListExtra((String) link[2], (ArrayList<String>) link[3]);
            }
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            screen.findViewById((Integer) link[1]).performClick();
            Intent tips = shadowOf(screen).getNextStartedActivity();
            // The class name is the failure message, so a failing assertion names the row.
            assertNotNull(cls.getSimpleName(), tips);
            assertEquals(cls.getSimpleName(), ReminderActivity.class.getName(), tips.getComponent().getClassName());
        }
        // The tips screen itself closes through its back button.
        Activity tips = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        tips.findViewById(R.id.iv_back).performClick();
        assertTrue(tips.isFinishing());
    }

    @Test
    public void offlineSearchExplainerOpensTheBigImage() {
        Activity offline = Robolectric.buildActivity(OfflineLineSearchActivity.class).setup().get();
        offline.findViewById(R.id.tv_understand_offline).performClick();
        Intent intent = shadowOf(offline).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), intent.getComponent().getClassName());
        Activity big = Robolectric.buildActivity(BigImageActivity.class, intent).setup().get();
        ImageView image = big.findViewById(R.id.iv_big_image);
        // The big image must be built from the offline explainer drawable resource.
        assertEquals(R.drawable.ex_offline_explain, shadowOf(image.getDrawable()).getCreatedFromResId());
        big.findViewById(R.id.iv_back).performClick();
        assertTrue(big.isFinishing());
    }
}
