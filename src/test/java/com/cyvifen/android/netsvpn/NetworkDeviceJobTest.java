package com.cyvifen.android.netsvpn;

import static com.cyvifen.android.netsvpn.ServerApiJobTest.HW;
import static com.cyvifen.android.netsvpn.ServerApiJobTest.await;
import static com.cyvifen.android.netsvpn.ServerApiJobTest.resetHardwareId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.cyvifen.android.accessibility.MyAccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;

import filterserver.FilterServer;
import model.NetworkStatus;

@RunWith(RobolectricTestRunner.class)
public class NetworkDeviceJobTest {
    private FilterServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ServerApiJobTest.startFilterServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void providersChanged(LocationManager locationManager, boolean gpsOn) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsProviderChangesAreReportedToServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        providersChanged(locationManager, true);
        await(() -> "1".equals(server.deviceValue(HW, "permission.location")));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.77);
        fix.setLongitude(35.21);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.77, DeviceInfo.getLocation().getLatitude(), 0.001);

        providersChanged(locationManager, false);
        await(() -> "0".equals(server.deviceValue(HW, "permission.location")));
        // no change, no new report
        int reports = server.requests("update_permission").size();
        providersChanged(locationManager, false);
        Thread.sleep(300);
        assertEquals(reports, server.requests("update_permission").size());
    }

    @Test
    public void deviceReportAndHardwareIdChangeReachServer() throws Exception {
        String report = DeviceInfo.getDeviceInfo();
        assertTrue(report.contains(HW));
        assertEquals("0000a1b2", DeviceInfo.getHardwareIdPrefix());
        assertEquals(HW, PrefsStore.getString("MY_HwID", "-"));
        assertTrue(server.requests("changeHardwareId").isEmpty());

        // another id was stored before: the change is reported until the server acknowledges it
        resetHardwareId();
        PrefsStore.getInstance().putString("MY_HwID", "00000000deadbeef");
        assertEquals(HW, DeviceInfo.getHardwareId());
        await(() -> !PrefsStore.contains("LAST_HwID"));
        assertEquals("1", server.deviceValue(HW, "hardware_id_changed"));
        assertEquals(HW, PrefsStore.getString("MY_HwID", "-"));

        // a change that the server had not acknowledged before a restart is reported after it
        int sent = server.requests("changeHardwareId").size();
        resetHardwareId();
        PrefsStore.getInstance().putString("LAST_HwID", "00000000deadbeef");
        assertEquals(HW, DeviceInfo.getHardwareId());
        await(() -> !PrefsStore.contains("LAST_HwID"));
        assertEquals(sent + 1, server.requests("changeHardwareId").size());

        // no Android id: the prefix is the unread id's "-"
        resetHardwareId();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("-", DeviceInfo.getHardwareIdPrefix());
    }

    @Test
    public void networkModeTurnsWifiOnAndOff() {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        wifiManager.setWifiEnabled(true);

        NetworkModeServices.disableWifi();
        assertFalse(wifiManager.isWifiEnabled());
        assertFalse(NetworkModeServices.currentNetworkStatus().wifiOn);

        NetworkStatus status = new NetworkStatus();
        status.set(true, false, false);
        NetworkModeServices.applyNetworkStatus(status);
        assertTrue(wifiManager.isWifiEnabled());

        NetworkModeServices.disableWifi();
        NetworkModeServices.enableWifiAndWait();
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void foregroundAppComesFromUsageEventsOrAccessibility() {
        UsageStatsManager usageStatsManager = app.getSystemService(UsageStatsManager.class);
        shadowOf(usageStatsManager).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage("com.example.game").setTimeStamp(System.currentTimeMillis() - 1000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        assertEquals("com.example.game", ForegroundAppHelper.getForegroundApp());
        assertEquals("", ForegroundAppHelper.getForegroundActivity());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MyAccessibilityService.class).flattenToString());
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        event.setClassName("com.android.settings.DeviceAdminAdd");
        service.onAccessibilityEvent(event);
        assertEquals("com.android.settings", ForegroundAppHelper.getForegroundApp());
        assertTrue(ForegroundAppHelper.isDeviceAdminScreen(ForegroundAppHelper.getForegroundActivity()));
    }
}
