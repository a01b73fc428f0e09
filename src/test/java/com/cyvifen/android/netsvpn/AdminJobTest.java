package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.permission.PermissionRequester;
import app.protection.DeveloperOptionsGuard;
import app.protection.OverlayPermission;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.apps.BlockerPopupService;
import filterserver.FilterServer;

@RunWith(RobolectricTestRunner.class)
public class AdminJobTest {
    private static final String HW = ServerApiJobTest.HW;
    private Application app;
    private FilterServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerApiJobTest.startFilterServer();
        clearKeptState();
    }

    /** PrefsStore keeps one store for the whole run: leave no permission flags or password behind. */
    private static void clearKeptState() {
        PrefsStore.removeKeys(PermissionRequester.locationKey, PermissionRequester.photosKey,
                PermissionRequester.notificationKey, "UserPassword", "RebootDemand");
    }

    @After
    public void tearDown() {
        server.stop();
        clearKeptState();
        NsVpnService.runningInstance = null;
        NetServiceHelper.vpnService = null;
        DeveloperOptionsGuard.setAdbPreventionActive(false);
        AdminActivity.PermanentBlock.setPermanentBlock(false, false, false, false, null);
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static void assertAddAdmin(Intent intent) {
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(SetAdmin.MyAdmin.class.getName(), admin.getClassName());
    }

    @Test
    public void adminCascadeAsksUntilTheAdminIsActive() throws Exception {
        AdminActivity.startAdminCascade();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class, started).create();
        AdminActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertAddAdmin(request.intent);
        assertFalse(AdminActivity.AdminPolicyHelper.isAdminEnabled());

        // the admin was turned off: a refusal asks again
        new SetAdmin.MyAdmin().onDisabled(app, new Intent());
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        request = shadow.getNextStartedActivityForResult();
        assertAddAdmin(request.intent);
        assertFalse(activity.isFinishing());

        // accepted: the admin is active, the password is made once and the server has it
        String password = ServerApiJobTest.enableAdmin(server);
        assertEquals(password, CyviFenApplication.AppFeatures.getPasswordValue());
        new SetAdmin.MyAdmin().onEnabled(app, new Intent());
        Thread.sleep(300);
        assertEquals(1, server.requests("new_password").size());
        assertTrue(AdminActivity.AdminPolicyHelper.isAdminEnabled());
        assertNull(SetAdmin.buildAdminIntent());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertTrue(AdminActivity.AdminPolicyHelper.getActiveAdminPackages().contains(app.getPackageName() + ","));

        AdminActivity.AdminPolicyHelper.removeAdmin();
        assertFalse(AdminActivity.AdminPolicyHelper.isAdminEnabled());
        controller.destroy();
        assertNull(AdminActivity.getCurrentActivity());
    }

    @Test
    public void permanentBlockStartsBlockServiceAndItsCommandReleasesIt() {
        // no permanent block while the VPN runs
        NsVpnService.runningInstance = Robolectric.buildService(NsVpnService.class).get();
        AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
        assertFalse(AdminActivity.PermanentBlock.isActive());
        NsVpnService.runningInstance = null;

        shadowOf(app).clearStartedServices();
        AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
        assertTrue(AdminActivity.PermanentBlock.isActive());
        assertTrue(PrefsStore.getLong("PermanentBlock.IsActive", 0) > 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BlockerPopupService.class.getName(), service.getComponent().getClassName());

        // the server keeps the block: the command changes nothing
        AdminActivity.ReleaseBlockCommand keep = new AdminActivity.ReleaseBlockCommand();
        keep.execute();
        assertTrue(keep.request.success);
        assertTrue(AdminActivity.PermanentBlock.isActive());

        server.put("rl", "1");
        new AdminActivity.ReleaseBlockCommand().execute();
        assertFalse(AdminActivity.PermanentBlock.isActive());
        assertEquals(0, PrefsStore.getLong("PermanentBlock.IsActive", -1));
        assertEquals(2, server.requests("rl").size());

        // a reboot demand holds the traffic on the vpn until the block is released
        AdminActivity.PermanentBlock.setPermanentBlock(true, true, false, false, null);
        assertTrue(AdminActivity.PermanentBlock.isActiveWithRebootDemand());
        assertTrue(PrefsStore.getBoolean("RebootDemand", false));
        assertTrue(VpnController.isBlocking());
        AdminActivity.releasePermanentBlock();
        assertFalse(VpnController.isBlocking());
    }

    @Test
    public void developerOptionsLockAndAdbOpensTheBlockPopup() throws Exception {
        DeveloperOptionsGuard guard = DeveloperOptionsGuard.getInstance();
        // while the prevention is off, developer options that are on are not taken for off
        DeveloperOptionsGuard.developerEverDisabled = false;
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        guard.refreshDeveloperState();
        assertFalse(DeveloperOptionsGuard.developerEverDisabled);

        DeveloperOptionsGuard.setAdbPreventionActive(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        guard.refreshDeveloperState();
        assertFalse(DeveloperOptionsGuard.developerActive);
        assertTrue(DeveloperOptionsGuard.developerEverDisabled);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        guard.refreshDeveloperState();
        assertTrue(DeveloperOptionsGuard.developerActive);
        ServerApiJobTest.await(() -> server.requests("rdl").size() == 1);
        assertEquals("CausedeveloperEnabled", server.requests("rdl").get(0).get("v3"));
        // still on: no second lock
        guard.refreshDeveloperState();
        Thread.sleep(300);
        assertEquals(1, server.requests("rdl").size());

        // ADB turned on with the password that enabling the admin made: one block popup per off-then-on cycle
        ServerApiJobTest.enableAdmin(server);
        shadowOf(app).clearNextStartedActivities();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        guard.refreshDeveloperState();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockerPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("adb", popup.getStringExtra("Cause"));
        guard.refreshDeveloperState();
        assertNull(shadowOf(app).getNextStartedActivity());
        ServerApiJobTest.await(() -> server.requests("rdl").size() == 2);
        assertEquals("CauseAdbEnabled", server.requests("rdl").get(1).get("v3"));
    }

    // the running app: the server's adb_protection reaches the watcher registered at start, and the
    // VPN service's tick runs the developer-options and permission checks
    @Test
    public void serverSettingAndServiceTickRunTheDeviceChecks() throws Exception {
        server.putSetting("adb_protection", "1");
        CyviFenApplication.features.refresh();
        ServerApiJobTest.await(() -> DeveloperOptionsGuard.adbPreventionActive);
        PrefsStore.getInstance().putString("UserPassword", "Ns1-abcd");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        NsVpnService service = Robolectric.buildService(NsVpnService.class).create().get();
        NetServiceHelper.vpnService = service;
        service.onTick();
        shadowOf(app).clearNextStartedActivities();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        service.onTick();
        assertEquals("adb", shadowOf(app).getNextStartedActivity().getStringExtra("Cause"));
        ServerApiJobTest.await(() -> server.requests("rdl").stream().anyMatch(rdl -> "CauseAdbEnabled".equals(rdl.get("v3"))));
        ServerApiJobTest.await(() -> "1".equals(server.deviceValue(HW, "permission.location")));
    }

    @Test
    public void overlayScreenOpensOnlyWhenThePermissionIsMissing() {
        NsVpnService.runningInstance = Robolectric.buildService(NsVpnService.class).get();
        ShadowSettings.setCanDrawOverlays(true);
        OverlayPermission.showOverlayPromptIfNeeded();
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        OverlayPermission.showOverlayPromptIfNeeded();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertFalse(OverlayPermission.overlayCheckPassed);
    }

    @Test
    public void missingStorageAccessOpensItsSettingsOncePerWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(app).clearNextStartedActivities();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        PermissionRequester.getPermissionsIfNeeded(activity, true, false);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());

        // within 5 s the check is not repeated
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        PermissionRequester.getPermissionsIfNeeded(next, true, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(next.isFinishing());
    }

    @Test
    public void permissionChangeIsReportedOnce() throws Exception {
        PermissionRequester.checkLocationPermission();
        ServerApiJobTest.await(() -> "0".equals(server.deviceValue(HW, "permission.location")));
        PermissionRequester.checkLocationPermission();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionRequester.checkLocationPermission();
        ServerApiJobTest.await(() -> "1".equals(server.deviceValue(HW, "permission.location")));
        Thread.sleep(300);
        List<Map<String, String>> sent = server.requests("update_permission");
        assertEquals(2, sent.size());
    }
}
