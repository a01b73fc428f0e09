package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.permission.PermissionRequester;
import app.protection.DeveloperOptionsGuard;
import filterserver.FilterServer;
import server.HashUtil;
import server.ServerRequest;

@RunWith(RobolectricTestRunner.class)
public class ServerApiJobTest {
    static final String HW = "0000a1b2c3d4e5f6";
    private FilterServer server;

    @Before
    public void setUp() throws Exception {
        server = startFilterServer();
    }

    /** Starts the filter-server stand-in (holding each key=value given) for this device (hardware id HW) and points the app at it. */
    public static FilterServer startFilterServer(String... held) throws Exception {
        FilterServer server = FilterServer.start(0, held);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        resetHardwareId();
        // the admin helper caches the device-policy manager of an earlier test's application
        ReflectionHelpers.setStaticField(AdminActivity.AdminPolicyHelper.class, "devicePolicyManager", null);
        PrefsStore.getInstance().putString("server_base_url", server.getBaseUrl());
        // the app's start sent its push token to no server and retries (its sleeps move the host's clock): let it reach this one
        FcmRegistrar registrar = ReflectionHelpers.getStaticField(FcmRegistrar.class, "instance");
        await(() -> registrar == null || ReflectionHelpers.getField(registrar, "sendTask") == null);
        return server;
    }

    /** The user enables the device admin on a device without a password: the system tells the admin; returns the password that the stand-in received. */
    public static String enableAdmin(FilterServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsStore.removeKeys("UserPassword");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(SetAdmin.getAdminComponent());
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(SetAdmin.getAdminComponent()));
        ShadowLooper.idleMainLooper();
        await(CyviFenApplication::hasPassword);
        return server.deviceValue(HW, "password");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void resetHardwareId() throws Exception {
        Field hardwareId = DeviceInfo.class.getDeclaredField("hardwareId");
        hardwareId.setAccessible(true);
        hardwareId.set(null, "-");
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    @Test
    public void callersRequestsReachServerAndAnswersComeBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionRequester.checkLocationPermission();
        await(() -> "1".equals(server.deviceValue(HW, "permission.location")));

        // the block page's uninstall alert answers with the account's admin e-mail
        server.put("admin_email", "parent@example.com");
        assertEquals("parent@example.com", HashUtil.getInstance().send(new ServerRequest(1, "send_alert_about_attempt_to_uninstall_the_admin", "")));
        assertEquals("1", server.deviceValue(HW, "uninstall_alerts"));

        // lock data counts as reported only once the server echoes its id
        AdminActivity.AdminPolicyHelper.LockData lock = new AdminActivity.AdminPolicyHelper.LockData();
        lock.createLock("adb", "Ns1-abcd", false);
        assertTrue(lock.isLockPending());
        lock.reportLockData();
        await(() -> !lock.isLockPending());
        assertEquals(1, server.requests("rdl").size());
        assertEquals(lock.lockId, server.requests("rdl").get(0).get("v1"));
    }

    @Test
    public void settingsInAnyAnswerReachTheirWatchers() {
        DeveloperOptionsGuard.registerAdbListener("");
        AdminActivity.SafeModeHelper.registerSafeModeListener("");
        server.putSetting("adb_protection", "1");
        server.putSetting("smp", "1");
        ServerApi.send(new ServerApi.ServerRequest("resend_cmds"));
        assertTrue(DeveloperOptionsGuard.adbPreventionActive);
        assertTrue(AdminActivity.SafeModeHelper.pendingSafeMode);

        server.putSetting("adb_protection", "0");
        ServerApi.send(new ServerApi.ServerRequest("resend_cmds"));
        assertFalse(DeveloperOptionsGuard.adbPreventionActive);
    }

    @Test
    public void unreachableServerGivesCallersTheirErrorPath() {
        server.stop();
        assertEquals("", HashUtil.getInstance().send(new ServerRequest(0, "send_alert_about_attempt_to_uninstall_the_admin", "")));

        ServerApi.ServerRequest request = new ServerApi.ServerRequest("new_password", "Ns1-wxyz").withRetries("2");
        long start = SystemClock.elapsedRealtime();
        ServerApi.send(request);
        assertFalse(request.success);
        assertEquals("", request.getResponseField("data"));
        // two retries wait 1 s and 2 s
        assertTrue(SystemClock.elapsedRealtime() - start >= 3000);
    }

    @Test
    public void refusedRequestFailsAndIsNotRepeated() {
        // a device whose hardware id cannot be read is refused
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ServerApi.ServerRequest changed = new ServerApi.ServerRequest("changeHardwareId");
        ServerApi.sendRequest(changed);
        assertFalse(changed.success);
        assertEquals("", changed.getValue("ok"));

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        ServerApi.ServerRequest request = new ServerApi.ServerRequest("no_such_command").withRetries("2");
        ServerApi.send(request);
        assertFalse(request.success);
        assertEquals(1, server.requests("no_such_command").size());
    }
}
