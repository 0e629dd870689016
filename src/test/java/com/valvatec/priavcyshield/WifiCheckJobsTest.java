/*
 * Exercises the Wi-Fi check in MainActivity, WifiListActivity and UnOpenWifiActivity under
 * Robolectric, with a local ApiServer per test. connectWifi fakes a Wi-Fi link whose own address
 * and router are both on 127.0.0.x, so the one-click check finds addresses it can really reach.
 * wifiReport fakes the system's Wi-Fi state broadcasts that the screens listen for. openList skips
 * the scan and starts the list screen straight from an IP list. The last test swaps the device-id
 * SDK for SlowIdService to show that MainActivity starts without waiting for the id and reports
 * activation only after it arrives.
 */
package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.findStarted;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.WifiListActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiCheckJobsTest {
    /**
     * The action of the system Wi-Fi picker; findStarted is given either this action or an
     * activity class name.
     */
    private static final String PICKER = "android.net.wifi.PICK_WIFI_NETWORK";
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
    public void oneClickCheckScansTheLoopbackLanReportsAndOpensTheListWithTheIps() throws Exception {
        connectWifi();
        // Location permissions, including background location by its string name, are granted
        // before MainActivity is built, which shows the Wi-Fi name and runs the scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("HomeNet", text(main.findViewById(R.id.tv_wifiname)));
        TextView check = main.findViewById(R.id.tv_check);
        assertEquals("一键检测", text(check));
        check.performClick();
        // The label changes as soon as the click is handled, before any scan result.
        assertEquals("检测中", text(check));
        Intent[] list = new Intent[1];
        // A one-element array, because the lambda may only capture an effectively final variable
        // yet has to hand the found intent back; the scan gets up to 20000 ms.
        AppTestSupport.waitFor(() -> (list[0] = findStarted(WifiListActivity.class.getName())) != null, 20000);
        ArrayList<String> ips = list[0].getStringArrayListExtra("iplist");
        // The router (.254) and another host (.2) must be found, but the device's own address (.1)
        // must be left out of the list the check passes on.
        assertTrue(ips.toString(), ips.contains("127.0.0.2") && ips.contains("127.0.0.254"));
        assertFalse(ips.contains("127.0.0.1"));
        for (String ip : ips) {
            assertTrue(ip, ip.startsWith("127.0.0."));
        }
        // The check must also send exactly one statistics call counted under 1 by the server.
        AppTestSupport.waitFor(() -> server.statisCount(1) == 1, 5000);
    }

    @Test
    public void withoutWifiTheButtonOpensThePickerAndSwitchReportsChangeTheScreen() {
        // Without connectWifi there is no active Wi-Fi, so the button offers to connect instead of
        // checking.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView check = main.findViewById(R.id.tv_check);
        TextView face = main.findViewById(R.id.tv_face_check);
        assertEquals("去连接WIFI", text(check));
        check.performClick();
        assertNotNull(findStarted(PICKER));
        // The labels switch on the state broadcast alone; no connection info is faked in this
        // test.
        wifiReport(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("一键检测", text(check));
        assertEquals("人脸搜索", text(face));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_enable_wifi).getVisibility());
        wifiReport(WifiManager.WIFI_STATE_DISABLED);
        assertEquals("去连接WIFI", text(check));
        assertEquals("温馨提醒", text(face));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_disable_wifi).getVisibility());
    }

    @Test
    public void wifiListLabelsAndCountsTheDevicesAndAGuestIsOfferedMembership() throws Exception {
        connectWifi();
        // Five entries with .7 twice give 4 distinct devices: the own address .1 is labelled the
        // current device, .254 the router, and the rest suspicious, listed in that order.
        WifiListActivity list = openList("127.0.0.7", "127.0.0.254", "127.0.0.1", "127.0.0.9", "127.0.0.7");
        assertEquals("4", text(list.findViewById(R.id.tv_suspicious)));
        AppTestSupport.assertRows(list.findViewById(R.id.rv_wifilist), R.id.tv_devicename, R.id.tv_ip, new String[][]{
                {"当前设备", "127.0.0.1"}, {"路由器", "127.0.0.254"}, {"可疑设备", "127.0.0.7"}, {"可疑设备", "127.0.0.9"}});
        AppTestSupport.guestIsOfferedMembership(list, "wifi检测到4个网络设备");
    }

    @Test
    public void wifiListMemberDialogFollowsTheUsersLevel() throws Exception {
        connectWifi();
        // Same check as for other lists: the member dialog depends on the level of the user
        // registered with this number, and the supplier opens the list after sign-in.
        AppTestSupport.memberDialogFollowsTheUsersLevel(server, "13800000007", () -> openList("127.0.0.5"));
    }

    @Test
    public void wifiOffScreenConnectButtonOpensThePickerAndWifiOnGoesToMain() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off when the screen starts, so it must stay open instead of moving on.
        wm.setWifiEnabled(false);
        ActivityController<UnOpenWifiActivity> controller = Robolectric.buildActivity(UnOpenWifiActivity.class).setup();
        UnOpenWifiActivity off = controller.get();
        assertFalse(off.isFinishing());
        off.findViewById(R.id.tv_to_connecte_wifi).performClick();
        assertNotNull(findStarted(PICKER));
        // A state broadcast saying enabled is enough to start MainActivity.
        wifiReport(WifiManager.WIFI_STATE_ENABLED);
        assertNotNull(findStarted(MainActivity.class.getName()));
        wm.setWifiEnabled(true);
        // A second way out: with Wi-Fi really on, pausing and resuming the screen starts
        // MainActivity and finishes it.
        controller.pause().resume();
        assertNotNull(findStarted(MainActivity.class.getName()));
        assertTrue(off.isFinishing());
    }

    /**
     * Puts the IPs under "iplist", the same extra the one-click check fills, keeping order and
     * duplicates.
     */
    private WifiListActivity openList(String... ips) {
        Intent intent = new Intent(app, WifiListActivity.class)
                .putStringArrayListExtra("iplist", new ArrayList<>(Arrays.asList(ips)));
        return Robolectric.buildActivity(WifiListActivity.class, intent).setup().get();
    }

    /** Wi-Fi "HomeNet" connected at 127.0.0.1, router 127.0.0.254: the LAN scan stays on loopback. */
    private void connectWifi() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte: 0x7f, 0x00, 0x00, 0xfe read from low to
        // high give 127.0.0.254.
        dhcp.serverAddress = 0xfe00007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        // The app also asks ConnectivityManager, so the active network must be a connected Wi-Fi
        // one, not just WifiManager's info.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    private void wifiReport(int state) {
        // A system-style broadcast with the new state; the screens under test react to it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        AppTestSupport.waitFor(() -> true, 1000);
    }

    /**
     * The shadow replaces MdidSdkHelper.InitSdk; the package is listed as instrumented because
     * Robolectric can only shadow classes it instruments.
     */
    @Test
    @Config(shadows = SlowIdService.class, instrumentedPackages = "com.bun.miitmdid.core")
    public void mainOnATabletStartsBeforeASlowDeviceIdArrivesReportsActivationWithItAndTakesNetworkChanges() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);   // no mobile radio
        Robolectric.buildActivity(MainActivity.class).setup();
        // If MainActivity had called InitSdk on its own thread during setup, setup would have
        // blocked until the answer and this flag would already be set.
        assertFalse("the start waited for the device id", SlowIdService.answered);
        // A network change before the id arrives must not yet trigger a report.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.settle(200);
        // Nothing reaches the server's activation count while the id is pending.
        assertEquals(0, server.count("activation"));
        SlowIdService.go.countDown();
        AppTestSupport.waitFor(() -> "app_alive".equals(AppTestSupport.prefs().getString("app_alive", "")), 5000);
        // The first log line under tag zwx must carry the id the slow service gave, so the report
        // waited for it.
        assertTrue(ShadowLog.getLogsForTag("zwx").get(0).msg.contains("\"oaid\":\"OAID-1\""));
    }

    /** A device-id service that answers once the test lets it (at the latest after 10 s). */
    @Implements(MdidSdkHelper.class)
    public static class SlowIdService {
        /**
         * One count, so the single countDown in the test releases every waiting InitSdk call.
         */
        static final CountDownLatch go = new CountDownLatch(1);
        /**
         * Volatile, because InitSdk runs on a thread other than the test's, which reads the flag.
         */
        static volatile boolean answered;

        @Implementation
        protected static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
            try {
                // A timeout returns false without throwing, so after 10 s the service answers
                // anyway.
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            answered = true;
            // IdSupplier has only getOAID, so a lambda serves as the supplier; unlike the stub's
            // InitSdk, this one says the id is supported.
            listener.OnSupport(true, () -> "OAID-1");
            return 0;
        }
    }
}
