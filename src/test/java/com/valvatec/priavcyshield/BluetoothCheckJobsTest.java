package com.valvatec.priavcyshield;

import static com.valvatec.priavcyshield.AppTestSupport.findStarted;
import static com.valvatec.priavcyshield.AppTestSupport.nextStarted;
import static com.valvatec.priavcyshield.AppTestSupport.prefs;
import static com.valvatec.priavcyshield.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mylhyl.acp.AcpActivity;
import com.valvatec.priavcyshield.mvp.guid.GuidActivity;
import com.valvatec.priavcyshield.mvp.search.ReminderActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleListActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.BleSearchActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.NoBleDeviceActivity;
import com.valvatec.priavcyshield.mvp.search.bluetooth.UnOpenBleActivity;
import com.valvatec.priavcyshield.mvp.search.face.FaceSearchActivity;
import com.valvatec.priavcyshield.mvp.search.wifi.UnOpenWifiActivity;
import com.valvatec.priavcyshield.mvp.user.PersonCenterActivity;
import com.valvatec.priavcyshield.mvp.welcome.StartActivity;
import com.valvatec.priavcyshield.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCheckJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter's shadow is toggled with setEnabled, and remote devices and the LE
     * scanner are taken from it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
    public void splashTapOpensTheBluetoothCheckOnceBeforeTheThreeSeconds() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(AppTestSupport.answerPermissions(splash, true));
        // Tapping ll_start opens the check at once; idling three seconds afterwards and finding
        // nothing queued shows the timer adds no second start.
        splash.findViewById(R.id.ll_start).performClick();
        assertEquals(BleSearchActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted());
    }

    @Test
    public void oneClickCheckReportsAsksLocationScansBothWaysAndListsOrFindsNothing() {
        ActivityController<BleSearchActivity> controller = Robolectric.buildActivity(BleSearchActivity.class).setup();
        TextView search = controller.get().findViewById(R.id.tv_search_bluetooth);
        assertEquals("一键检测", text(search));
        search.performClick();
        AppTestSupport.waitFor(() -> server.statisCount(2) == 1, 5000);
        // The location request goes through AcpActivity, whose intent carries the wanted
        // permissions under "acp_permissions".
        Intent ask = findStarted(AcpActivity.class.getName());
        assertTrue(Arrays.asList(ask.getStringArrayExtra("acp_permissions")).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // the devices answer a second into the scan (the radar animation's frames move the clock on when idling)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The LE device goes to every callback registered with the shadow scanner at RSSI -59,
            // and the classic one comes as an ACTION_FOUND broadcast at RSSI -84.
            BluetoothDevice ble = adapter.getRemoteDevice("66:77:88:99:AA:BB");
            shadowOf(ble).setName("CamA");
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(ble, null, -59, SystemClock.elapsedRealtimeNanos()));
            }
            BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(classic).setName("CamB");
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -84));
        }, 1000);
        // Granting inside AcpActivity lets the scan begin; the second idled next also runs the
        // posted reports while the button reads 检测中.
        AppTestSupport.answerPermissions(Robolectric.buildActivity(AcpActivity.class, ask).setup().get(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("检测中", text(search));
        Intent[] list = new Intent[1];
        // The one-element array lets the lambda keep the intent; each poll drops queued intents
        // until a BleListActivity one.
        AppTestSupport.waitFor(() -> (list[0] = findStarted(BleListActivity.class.getName())) != null, 40000);
        ArrayList<String> found = new ArrayList<>(list[0].getStringArrayListExtra("blelist"));
        // Items are "name:metres": RSSI -59 yields CamA:1.00 and -84 yields CamB:10.00.
        assertTrue(found.toString(), found.contains("CamB:10.00") && found.contains("CamA:1.00"));
        controller.pause().resume();
        search.performClick();
        AppTestSupport.waitFor(() -> findStarted(NoBleDeviceActivity.class.getName()) != null, 40000);
        assertEquals(2, server.statisCount(2));
    }

    @Test
    public void bluetoothOffButtonOpensTheSettingsAndSwitchReportsChangeTheScreen() {
        // Location is granted up front, so no AcpActivity request comes between the click and the
        // settings intent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleSearchActivity check = Robolectric.buildActivity(BleSearchActivity.class).setup().get();
        TextView search = check.findViewById(R.id.tv_search_bluetooth);
        // The shadow adapter state and the broadcast's EXTRA_STATE are set to agree before the
        // screen reacts.
        shadowOf(adapter).setEnabled(false);
        bluetoothReport(BluetoothAdapter.STATE_OFF);
        assertEquals("打开蓝牙", text(search));
        assertEquals(View.VISIBLE, check.findViewById(R.id.ll_disable).getVisibility());
        search.performClick();
        assertNotNull(findStarted(Settings.ACTION_BLUETOOTH_SETTINGS));
        shadowOf(adapter).setEnabled(true);
        bluetoothReport(BluetoothAdapter.STATE_ON);
        assertEquals("一键检测", text(search));
        assertEquals(View.VISIBLE, check.findViewById(R.id.ll_enable).getVisibility());
    }

    @Test
    public void bleListDeduplicatesCountsShowsMetresAndAGuestIsOfferedMembership() {
        // Three items with one repeat: the title counts 2, the item named "null" shows as 未知设备,
        // and each distance gets 米.
        BleListActivity list = openList("CamA:1.00", "null:10.00", "CamA:1.00");
        assertEquals("发现蓝牙设备2个", text(list.findViewById(R.id.tv_bluetooth_num)));
        AppTestSupport.assertRows(list.findViewById(R.id.rv_bluetoothlist), R.id.tv_ble_name, R.id.tv_ble_distance,
                new String[][]{{"CamA", "1.00米"}, {"未知设备", "10.00米"}});
        AppTestSupport.guestIsOfferedMembership(list, "蓝牙检测到2个蓝牙设备");
    }

    @Test
    public void bleListMemberDialogFollowsTheUsersLevel() throws Exception {
        // Each openList call builds a new list activity, so the helper sees the dialog for each
        // membership state in turn.
        AppTestSupport.memberDialogFollowsTheUsersLevel(server, "13800000008", () -> openList("CamA:1.00"));
    }

    @Test
    public void noDeviceAndBluetoothOffScreensNavigate() {
        // Wi-Fi state picks the radar button's target: MainActivity when on, UnOpenWifiActivity
        // when off.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        NoBleDeviceActivity none = Robolectric.buildActivity(NoBleDeviceActivity.class).setup().get();
        assertOpens(none.findViewById(R.id.ib_radar), MainActivity.class.getName());
        assertOpens(none.findViewById(R.id.ib_person), PersonCenterActivity.class.getName());
        assertOpens(none.findViewById(R.id.tv_face_search), GuidActivity.class.getName());
        // With FIRSTCOMIN at 1, face search opens FaceSearchActivity instead of GuidActivity.
        prefs().edit().putInt("FIRSTCOMIN", 1).commit();
        assertOpens(none.findViewById(R.id.tv_face_search), FaceSearchActivity.class.getName());
        wm.setWifiEnabled(false);
        assertOpens(none.findViewById(R.id.ib_radar), UnOpenWifiActivity.class.getName());
        // Wi-Fi is still off here, so ib_radar opens UnOpenWifiActivity until it is switched back
        // on.
        UnOpenBleActivity off = Robolectric.buildActivity(UnOpenBleActivity.class).setup().get();
        assertFalse(off.isFinishing());
        assertOpens(off.findViewById(R.id.ib_radar), UnOpenWifiActivity.class.getName());
        assertOpens(off.findViewById(R.id.ib_person), PersonCenterActivity.class.getName());
        assertOpens(off.findViewById(R.id.tv_open_bluetooth), Settings.ACTION_BLUETOOTH_SETTINGS);
        assertOpens(off.findViewById(R.id.tv_cozy_tip), ReminderActivity.class.getName());
        wm.setWifiEnabled(true);
        assertOpens(off.findViewById(R.id.ib_radar), MainActivity.class.getName());
    }

    /**
     * Builds the list screen with "name:metres" strings under "blelist", the extra the check
     * screen fills.
     */
    private BleListActivity openList(String... items) {
        Intent intent = new Intent(app, BleListActivity.class)
                .putStringArrayListExtra("blelist", new ArrayList<>(Arrays.asList(items)));
        return Robolectric.buildActivity(BleListActivity.class, intent).setup().get();
    }

    /**
     * waitFor with an always-true condition idles the main looper once, so receivers have handled
     * the broadcast before the caller reads the screen.
     */
    private void bluetoothReport(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppTestSupport.waitFor(() -> true, 1000);
    }

    /**
     * Matches the component's class name when the intent has one, else its action; taking the
     * intent off the queue leaves later asserts only later starts.
     */
    private static void assertOpens(View view, String what) {
        view.performClick();
        Intent intent = nextStarted();
        assertNotNull(what, intent);
        assertEquals(what, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
    }

    @Test
    public void bleCheckListsARepeatedlyReportedDeviceOnceAndReleasesItsReceiverAtTheEnd() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<BleSearchActivity> controller = Robolectric.buildActivity(BleSearchActivity.class).setup();
        controller.get().findViewById(R.id.tv_search_bluetooth).performClick();
        // The callbacks are already registered right after the click; the same device is reported
        // twice and must yield one item.
        BluetoothDevice ble = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(ble).setName("CamA");
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (int i = 0; i < 2; i++) {
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(ble, null, -59, SystemClock.elapsedRealtimeNanos()));
            }
        }
        Intent[] list = new Intent[1];
        AppTestSupport.waitFor(() -> (list[0] = findStarted(BleListActivity.class.getName())) != null, 40000);
        assertEquals(Arrays.asList("CamA:1.00"), new ArrayList<>(list[0].getStringArrayListExtra("blelist")));
        // After destroy, no receiver for ACTION_FOUND remains registered with the application.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }
}
