package app.manufacturer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.custom_rom.manufacturers.lg.LgManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungManager;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApiJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import filterserver.FilterServer;
import plugin.CommandRunner;
import plugin.PackageRegistry;
import rom.SamsungRomManager;

/**
 * ManufacturerFeaturesManager.createInstance/getInstance and the jobs of the chosen manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ManufacturerJobTest {
    private static final String MANAGER = "com.example.samsung.manager";
    private Application app;
    private FilterServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerApiJobTest.startFilterServer();
        for (String field : new String[]{"instance", "protectedRemovalPackages", "defaultProtectedPackages", "unprotectPackages"}) {
            ReflectionHelpers.setStaticField(ManufacturerFeaturesManager.class, field, null);
        }
        PrefsStore.removeKeys("PACKAGES_TO_PROTECT_REMOVAL", "PACKAGES_TO_UNPROTECT", "samsung_manager_enabled", "samsung_manager_package",
                "samsung_plugin_page", "xiaomi_manager_enabled", "manager_features_enabled", "protect_removal_packages", "manager_required_version", "manager_update_level", "FAP_SafeMode", "SafeModeActive", "FeaturesEnabled", "account_active");
        CommandRunner.instance.refresh();
        ShadowSystemProperties.override("ro.miui.ui.version.name", "");
        ShadowBuild.setManufacturer("google");
    }

    @After
    public void tearDown() {
        server.stop();
        // Later test classes get a manager chosen for their own device.
        ReflectionHelpers.setStaticField(ManufacturerFeaturesManager.class, "instance", null);
    }

    private static void setting(String name, String value) {
        PrefsStore.getInstance().putString(name, value);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static Class<?> chosen(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        ManufacturerFeaturesManager.createInstance();
        return ManufacturerFeaturesManager.getInstance().getClass();
    }

    @Test
    public void managerIsChosenByManufacturerAndSettings() {
        assertSame(ManufacturerFeaturesManager.class, chosen("google"));
        // Samsung needs its manager enabled by the server or installed.
        assertSame(ManufacturerFeaturesManager.class, chosen("samsung"));
        setting("samsung_manager_enabled", "1");
        assertSame(SamsungManager.class, chosen("Samsung"));
        // The LG MDM library stand-in is present, so the manufacturer decides.
        assertSame(LgManager.class, chosen("lge"));
        // Xiaomi needs MIUI and its manager enabled.
        setting("xiaomi_manager_enabled", "1");
        assertSame(ManufacturerFeaturesManager.class, chosen("xiaomi"));
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        assertSame(SamsungRomManager.class, chosen("xiaomi"));
        assertEquals("SamsungRomManager", ManufacturerFeaturesManager.getInstanceName());
        // Disabled features outrank every manufacturer.
        PrefsStore.getInstance().putBoolean("FeaturesEnabled", false);
        assertSame(ManufacturerFeaturesManager.class, chosen("samsung"));
    }

    @Test
    public void packageIsProtectedAndUnprotectedThroughPrefsAndServerList() {
        String own = app.getPackageName();
        ManufacturerFeaturesManager.setPackageProtected("com.example.a", true);
        assertTrue(PrefsStore.getStringSet("PACKAGES_TO_PROTECT_REMOVAL", null).contains("com.example.a"));
        // After a restart the set is read back from prefs, with this app as a default.
        ReflectionHelpers.setStaticField(ManufacturerFeaturesManager.class, "protectedRemovalPackages", null);
        assertTrue(ManufacturerFeaturesManager.isPackageProtected("com.example.a", false));
        assertTrue(ManufacturerFeaturesManager.isPackageProtected(own, false));

        ManufacturerFeaturesManager.setPackageProtected("com.example.a", false);
        assertFalse(ManufacturerFeaturesManager.isPackageProtected("com.example.a", false));
        assertTrue(PrefsStore.getStringSet("PACKAGES_TO_UNPROTECT", null).contains("com.example.a"));

        // The server list protects its packages; a later list drops the ones it no longer names,
        // but never the defaults or registered manager packages.
        PackageRegistry.getInstance().register("com.example.registered", ManufacturerFeaturesManager.getInstance());
        ManufacturerFeaturesManager.setPackageProtected("com.example.registered", true);
        setting("protect_removal_packages", "com.example.b;;com.example.c");
        ManufacturerFeaturesManager.updateProtectedByEntry();
        assertTrue(ManufacturerFeaturesManager.isPackageProtected("com.example.b", false));
        assertTrue(ManufacturerFeaturesManager.isPackageProtected("com.example.c", false));
        setting("protect_removal_packages", "com.example.c");
        ManufacturerFeaturesManager.updateProtectedByEntry();
        assertFalse(ManufacturerFeaturesManager.isPackageProtected("com.example.b", false));
        assertTrue(ManufacturerFeaturesManager.isPackageProtected("com.example.c", false));
        assertTrue(ManufacturerFeaturesManager.isPackageProtected("com.example.registered", false));
        assertTrue(ManufacturerFeaturesManager.isPackageProtected(own, false));
        assertTrue(PrefsStore.getStringSet("PACKAGES_TO_UNPROTECT", null).contains("com.example.b"));
        assertFalse(PrefsStore.getStringSet("PACKAGES_TO_PROTECT_REMOVAL", null).contains("com.example.b"));
        // An account that the server has not said is active unprotects everything for callers that require one.
        assertFalse(ManufacturerFeaturesManager.isPackageProtected(own, true));
    }

    @Test
    public void protectionFlagIsStoredUnderItsKeyAndReadBackAfterRestart() {
        ManufacturerFeaturesManager.safeModeFlag.setEnabled(false);
        assertEquals(1, PrefsStore.getInt("FAP_SafeMode", -1));
        ManufacturerFeaturesManager.ProtectionFlag restarted = new ManufacturerFeaturesManager.ProtectionFlag("SafeMode");
        assertFalse(restarted.isEnabled());
        assertTrue(restarted.isDisabled());
        assertEquals("0", restarted.getValueString());

        // With no active manager, applying features resets every flag to enabled, stored value 0.
        ManufacturerFeaturesManager.getInstance().applyAllFeatures();
        assertEquals(0, PrefsStore.getInt("FAP_SafeMode", -1));
        ManufacturerFeaturesManager.ProtectionFlag reset = new ManufacturerFeaturesManager.ProtectionFlag("SafeMode");
        assertTrue(reset.isEnabled());
        assertEquals("1", reset.getValueString());
        // the safe-mode prevention that the server asks for acts while its flag is enabled
        AdminActivity.SafeModeHelper.pendingSafeMode = true;
        AdminActivity.SafeModeHelper.refreshSafeModePrevention();
        AdminActivity.SafeModeHelper.pendingSafeMode = null;
        assertTrue(PrefsStore.getBoolean("SafeModeActive", false));
    }

    @Test
    public void pluginInstallReachesItsAction() throws Exception {
        setting("samsung_manager_enabled", "1");
        setting("samsung_manager_package", MANAGER);
        setting("manager_features_enabled", "1");
        install(CommandRunner.instance.getPackageName(), 1);
        CommandRunner.instance.refresh();
        assertSame(SamsungManager.class, chosen("samsung"));
        assertTrue(PackageRegistry.getInstance().getPackages().contains(MANAGER));
        // the new instance asks for its missing manager at once
        List<Intent> sent = broadcasts("ACTION_INSTALL_PLUGIN_PACKAGE");
        assertEquals(1, sent.size());
        assertEquals(MANAGER, sent.get(0).getStringExtra("PACKAGE_EXTRA_NAME"));

        ManufacturerFeaturesManager.getInstance().activateCapabilitiesIfNeeded(false);
        assertEquals(2, broadcasts("ACTION_INSTALL_PLUGIN_PACKAGE").size());

        // An installed manager older than the required version is updated.
        install(MANAGER, 3);
        setting("manager_required_version", "5");
        setting("manager_update_level", "1");
        ManufacturerFeaturesManager.applyManagerSetting();
        assertTrue(broadcasts("ACTION_UPDATE_PLUGIN_PACKAGE").isEmpty());
        // ... once the server says that the account is active
        server.putSetting("account_active", "1");
        CyviFenApplication.accountStatus.refresh();
        ServerApiJobTest.await(CyviFenApplication.accountStatus::isActive);
        ManufacturerFeaturesManager.applyManagerSetting();
        assertEquals(MANAGER, broadcasts("ACTION_UPDATE_PLUGIN_PACKAGE").get(0).getStringExtra("PACKAGE_EXTRA_NAME"));
    }

    @Test
    public void pageUrlOpensThePageInsteadOfTheAction() {
        setting("samsung_manager_enabled", "1");
        setting("samsung_manager_package", MANAGER);
        setting("manager_features_enabled", "1");
        setting("samsung_plugin_page", "http://127.0.0.1/plugin");
        chosen("samsung");
        ManufacturerFeaturesManager.getInstance().activateCapabilitiesIfNeeded(false);
        assertTrue(broadcasts("ACTION_INSTALL_PLUGIN_PACKAGE").isEmpty());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1/plugin", page.getStringExtra("client_single_page"));
        assertEquals("1", ((Map) page.getSerializableExtra("URL_PARAMS")).get("close_web_page"));
    }

    @Test
    public void stoppingAPackageGoesToTheActiveManagerOnly() {
        setting("samsung_manager_enabled", "1");
        setting("samsung_manager_package", MANAGER);
        install(MANAGER, 1);
        chosen("samsung");
        ManufacturerFeaturesManager.stopPackageIfManagerActive(app.getPackageName());
        ManufacturerFeaturesManager.stopPackageIfManagerActive(MANAGER);
        assertTrue(broadcasts(MANAGER + ".ACTION_COMMAND").isEmpty());
        ManufacturerFeaturesManager.stopPackageIfManagerActive("com.example.game");
        List<Intent> sent = broadcasts(MANAGER + ".ACTION_COMMAND");
        assertEquals(1, sent.size());
        assertEquals("STOP_PACKAGES", sent.get(0).getStringExtra("command"));
        assertEquals("com.example.game", sent.get(0).getStringArrayListExtra("packages").get(0));
    }
}
