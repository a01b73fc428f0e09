package com.cyvifen.android.netsvpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvifen.android.utils.Utils;

import app.permission.ActivityTracker;

import commands.CommandHandler;
import commands.CommandQueue;
import logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: sets up preferences and the state holders that the rest of the app reads,
 * and runs the tasks that wait for setup (runWhenReady) once it is done.
 */
public class CyviFenApplication extends Application {
    private static final String TAG = "CyviFenApplication";

    public static CyviFenApplication instance;
    public static CyviFenApplication appContext;
    public static int appVersionCode;
    public static long startElapsedRealtime;
    public static volatile boolean messagingEnabled = true;
    /** the app must not run at all (set by the "DontRun" preference) */
    public static volatile boolean dontRun;
    public static volatile boolean userPermitted = true;
    public static volatile boolean installInProgress;
    public static volatile boolean monitorMode;
    public static volatile boolean accessibilityMode;
    public static volatile boolean testMode;
    /** the last pause left the app for the package installer */
    public static volatile boolean pausedForPackageInstaller;
    public static volatile long lastFirewallCheck;
    public static volatile long connectedAt;

    public static final CommandQueue commandQueue = new CommandQueue();
    public static final CommandHandler commandHandler = new CommandHandler();
    public static final Features features = new Features();
    public static final AccountStatus accountStatus = new AccountStatus();
    public static final ConnectionStatus connectionStatus = new ConnectionStatus();
    public static final AppState appState = new AppState();

    private static boolean firstRun;
    private volatile boolean ready;
    private final List<Runnable> waiting = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        startElapsedRealtime = SystemClock.elapsedRealtime();
        try {
            appVersionCode = (int) Utils.getPackageInfo(this).getLongVersionCode();
        } catch (Throwable ignored) {
        }
        messagingEnabled = appVersionCode <= 19999;
        PrefsStore.init(this);
        // server settings are kept from the first server answer on
        config.AppConfig.getInstance();
        app.protection.DeveloperOptionsGuard.registerAdbListener("");
        AdminActivity.SafeModeHelper.registerSafeModeListener("");
        initAfterPreferences();
        FcmRegistrar.getInstance();
        ActivityTracker.register(this);
        setReady();
    }

    /** Reads the state kept in preferences; PrefsStore.init also calls it once the store exists. */
    public void initAfterPreferences() {
        dontRun = PrefsStore.getBoolean("DontRun", false);
        userPermitted = PrefsStore.getBoolean("UserPermitted", true);
        monitorMode = PrefsStore.getBoolean("MonitorMode", false);
        accessibilityMode = PrefsStore.getBoolean("AccessibilityMode", false);
        testMode = PrefsStore.getBoolean("TestMode", false);
        AppFeatures.pending = PrefsStore.getBoolean("FeaturesPending", false);
        DisclaimerSettings.load();
    }

    private void setReady() {
        List<Runnable> tasks;
        synchronized (waiting) {
            ready = true;
            tasks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable task : tasks) new Handler(Looper.getMainLooper()).post(task);
    }

    /** Runs task on the main thread once setup is done: at once when it already is. */
    public void runWhenReady(String tag, Runnable task) {
        synchronized (waiting) {
            if (!ready) {
                AppLogger.log(TAG, tag + " waits for setup");
                waiting.add(task);
                return;
            }
        }
        task.run();
    }

    /** Work that must be done before the app's screens run; safe to call again. */
    public void prepare() {
        PrefsStore.init(this);
        DisclaimerSettings.load();
    }

    public void prepareForPopup() {
        prepare();
    }

    /** The user agreed to the disclaimers: remembered, so the app runs from now on. */
    public void onUserAgreed() {
        DisclaimerSettings.setUserAgreed(true);
    }

    /** The user declined the disclaimers: the app does not run and goes back to the home screen. */
    public void onDisclaimerDeclined() {
        DisclaimerSettings.setUserAgreed(false);
        NsVpnClient.finishInstance();
        goToHomeScreen();
    }

    public void goToHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.startActivitySimple(this, home);
    }

    public void stopVpn() {
        NsVpnService.stopRequested = true;
        stopService(new Intent(this, NsVpnService.class));
    }

    /** The device must be rebooted (after a permanent block asks for it). */
    public void onRebootDemand() {
        AppLogger.warn(TAG, "reboot demanded");
        PrefsStore.getInstance().putBoolean("RebootDemand", true);
    }

    public static CyviFenApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    public static String getBrand() {
        return getAppPackageName();
    }

    public static void setFirstRun(boolean isFirstRun) {
        firstRun = isFirstRun;
    }

    /** Installed but asked to run the installation again (after an update that needs it). */
    public static boolean needsInstallation() {
        return PrefsStore.getBoolean("NeedsInstallation", false);
    }

    public static boolean isSetToDontRun() {
        return dontRun;
    }

    public static void setRegistrationNeeded(Boolean needed, boolean commit) {
        PrefsStore.getInstance().putBoolean("RegistrationNeeded", needed);
        if (commit) PrefsStore.getInstance().commitBoolean("RegistrationNeeded", needed);
    }

    public static boolean isVpnOn() {
        return NsVpnService.runningInstance != null;
    }

    public static boolean isDeviceAdmin() {
        return AdminActivity.AdminPolicyHelper.isAdminEnabled();
    }

    public static boolean isProtected() {
        return AppFeatures.isProtectionActive();
    }

    public static boolean hasPassword() {
        return AppFeatures.getPasswordValue().length() > 0;
    }

    public static boolean isDisabled() {
        return PrefsStore.getBoolean("StopAppBySelf", false);
    }

    public static boolean isFeaturesDisabled() {
        return !AppFeatures.isEnabled();
    }

    public static boolean isAdbAllowed() {
        return PrefsStore.getBoolean("AdbAllowed", false);
    }

    public static boolean isSafeModePreventionDisabled() {
        return !PrefsStore.getBoolean("SafeModePrevention", true);
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /** Built for the Play store (installed by it). */
    public static boolean isPlayStoreBuild() {
        try {
            return "com.android.vending".equals(instance.getPackageManager().getInstallerPackageName(instance.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The app's name as the user sees it. */
    public static class AppInfo {
        public static int lastApplicationVersion;

        public static String getAppName() {
            return instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
        }
    }

    public static class AppDetails {
        /** The device as the installation screens name it: manufacturer and model. */
        public static String getDeviceInfo() {
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }
    }

    /** The account's features as the server set them: protection and its password. */
    public static class AppFeatures {
        /** features received but not applied yet */
        public static volatile boolean pending;

        public static boolean isEnabled() {
            return PrefsStore.getBoolean("FeaturesEnabled", true);
        }

        public static boolean isProtectionActive() {
            return isEnabled() && PrefsStore.getBoolean("ProtectionActive", true);
        }

        public static boolean isRegistrationAllowed() {
            return PrefsStore.getBoolean("RegistrationAllowed", true);
        }

        public static String getPasswordValue() {
            return PrefsStore.getString("UserPassword", "");
        }

        public static void setPasswordValue(String password) {
            PrefsStore.getInstance().putString("UserPassword", password);
        }

        /** Whether the password was generated by the app (not chosen by the user). */
        public static void setGenerated(boolean generated) {
            PrefsStore.getInstance().putBoolean("PasswordGenerated", generated);
        }

        public static void apply() {
            pending = false;
            PrefsStore.getInstance().putBoolean("FeaturesPending", false);
        }
    }

    public static class Settings {
        public static boolean isEnabled() {
            return PrefsStore.getBoolean("SettingsEnabled", true);
        }
    }

    public static class AppState {
        public static boolean isEnabled() {
            return !isDisabled() && !dontRun;
        }

        public static long getStartTime() {
            return startElapsedRealtime;
        }

        public boolean isActive() {
            return isEnabled() && InstallState.isInstalled();
        }
    }

    public static class InstallState {
        public static boolean isInstalled() {
            return PrefsStore.getBoolean("Installed", false);
        }
    }

    public static class ServiceState {
        public static boolean isActive() {
            return isVpnOn();
        }
    }

    public static class Features {
        public boolean isEnabled() {
            return AppFeatures.isEnabled();
        }

        public boolean isParentApp() {
            return PrefsStore.getBoolean("ParentApp", false);
        }

        /** Asks the server for the account's settings again. */
        public void refresh() {
            commandQueue.addCommand("get_settings", "0", 0);
        }
    }

    public static class AccountStatus {
        public boolean isActive() {
            return config.AppConfig.isEnabled(config.PrefKeys.ACCOUNT_ACTIVE);
        }

        public void refresh() {
            features.refresh();
        }
    }

    public static class ConnectionStatus {
        public int getCode() {
            return PrefsStore.getInt("ConnectionCode", 0);
        }

        public boolean isConnected() {
            return isVpnOn() && connectedAt > 0;
        }
    }
}
