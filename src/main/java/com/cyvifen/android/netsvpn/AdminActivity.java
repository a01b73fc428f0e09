package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppInfoHelper;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.TimeUtils;
import com.cyvifen.android.interProcessCommunication.InterProcessBoolean;
import com.cyvifen.android.network.NetworkChecker;
import com.cyvifen.android.utils.Utils;

import commands.BaseCommand;
import config.AppConfig;
import config.PrefKeys;
import logging.AppLogger;
import app.manufacturer.ManufacturerFeaturesManager;
import app.protection.OverlayPermission;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AdminActivity extends HiddenActivity {

    private static final String TAG = "AdminActivity";

    static int adminRequestCode = 10;
    private static Activity currentActivity;
    private static Intent adminIntent;


    public static void releasePermanentBlock() {
        try {
            if (PermanentBlock.isActive()) {
                AppLogger.debug(TAG, "releasing permanent block screen because was told to do so");
                PermanentBlock.setPermanentBlock(false, false, false, false, null);
            }
        } catch (Exception ignored) {
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Intent getAdminIntent() {
        if (adminIntent == null)
            adminIntent = new Intent(CyviFenApplication.appContext, AdminActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return adminIntent;
    }

    public static void startAdminCascade() {
        try {
            final Activity activity = getCurrentActivity();
            if (activity == null) {
                AppLogger.info(TAG, "startAdminCascade - sending set admin intent");
                Utils.startActivitySimple(CyviFenApplication.appContext, getAdminIntent());
            } else {
                AppLogger.info(TAG, "startAdminCascade - sending system admin intent");
                launchAdminIntent(activity);
            }
        } catch (Throwable e) {
            AppLogger.info(TAG, "startAdminCascade " + e);
        }
    }

    private static void launchAdminIntent(Activity activity) {
        Utils.startActivityForResultSafe(activity, SetAdmin.getAddAdminIntent(), adminRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == adminRequestCode) {
            if (!CyviFenApplication.isVpnOn() && resultCode == RESULT_CANCELED && !AdminPolicyHelper.isPasswordGenerated()) {
                launchAdminIntent(getCurrentActivity());
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentActivity = this;
        launchAdminIntent(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentActivity = null;
    }


    public abstract static class PermanentBlock {
        private static boolean active;
        private static boolean rebootDemand;
        private static boolean lockScreenFlag;
        private static boolean reportedFlag;
        public static List exemptPackages = new ArrayList<>();

        public static void loadExemptPackages() {
            final String exemptString = AppConfig.getInstance().getString(PrefKeys.EXEMPT_PACKAGES);
            exemptPackages = Arrays.asList(exemptString.split(";"));
        }

        public static boolean isActive() {
            return active;
        }

        public static boolean isActiveWithRebootDemand() {
            return active && rebootDemand;
        }

        public static boolean isActiveWithLockScreen() {
            return active && lockScreenFlag;
        }

        static boolean isBlockEnforced() {
            return reportedFlag || isActiveWithRebootDemand() && !OverlayPermission.checkOverlayPermission();
        }

        public static boolean isExempt(String packageName) {
            return exemptPackages.contains(packageName);
        }

        public static synchronized void setPermanentBlock(boolean activate, boolean rebootDemand, boolean reportedFlag, boolean lockScreenFlag, Intent suspectIntent) {
            applyPermanentBlock(activate, rebootDemand, reportedFlag, false, lockScreenFlag, suspectIntent);
        }

        public static synchronized void applyPermanentBlock(boolean activate, boolean rebootDemand, boolean reportedFlag, boolean skipVpn, boolean lockScreenFlag, Intent suspectIntent) {
            try {
                final boolean wasActive = active;
                active = !CyviFenApplication.isVpnOn() && activate;
                setRebootDemand(active && rebootDemand);
                setLockScreenFlag(active && lockScreenFlag);
                setReportedFlag(reportedFlag);

                final long newValue = active ? SystemClock.elapsedRealtime() : 0;
                PrefsStore.getInstance().putLong("PermanentBlock.IsActive", newValue);

                if (active) {
                    if (!skipVpn && isBlockEnforced())
                        VpnController.enforceBlock();

                    if (!MyAccessibilityService.isActive)
                        BlockerPopupService.launchBlockerService(suspectIntent);

                    if (rebootDemand) {
                        NsVpnCenter.onRebootDemand();
                        CyviFenApplication.appContext.onRebootDemand();
                    }
                } else {
                    // turn block screen off
                    int errorCode = -1;
                    if (wasActive)
                        errorCode = lockScreenFlag ? 2 : rebootDemand ? 9 : 10; // 10 means 'block was removed' and not reboot request

                    BlockerPopupService.dismissPage(errorCode, null);
                }

                AppLogger.debug(TAG, "setting permanent block to " + (active ? "ON" : "OFF") +
                        ", reboot demand - " + (PermanentBlock.rebootDemand ? "ON" : "OFF") + ", intent=" + suspectIntent);
            } catch (Exception ignored) {
            }
        }

        static void setRebootDemand(boolean demand) {
            try {
                rebootDemand = demand;
            } catch (Exception ignored) {
            }
        }

        static void setLockScreenFlag(boolean flag) {
            try {
                lockScreenFlag = flag;
            } catch (Exception ignored) {
            }
        }

        private static void setReportedFlag(boolean reported) {
            reportedFlag = reported && active;
        }
    }


    public static class ReleaseBlockCommand extends BaseCommand {
        public ReleaseBlockCommand(String data) {
            super(data, "rl");
        }

        ReleaseBlockCommand() {
            this("0");
        }

        @Override
        public void onResponse() {
            try {
                if (request.success) {
                    if (request.getResponseField("rl").equals("1"))
                        releasePermanentBlock();
                }
            } catch (Exception ignored) {
            }
        }
    }


    public abstract static class SafeModeHelper {
        static String currentPassword = "";
        private static InterProcessBoolean safeModeSetting;
        public static boolean safeModeNeeded;
        public static Boolean pendingSafeMode;

        static AppInfoHelper.SettingWatcher safeModeListener;

        static void setCurrentPassword(String password) {
            try {
                currentPassword = password;
                PrefsStore.getInstance().putString("UserCurrentPassword", AdminActivity.SafeModeHelper.currentPassword);
            } catch (Exception ignored) {
            }
        }

        private static void initSafeModeSetting() {
            safeModeSetting = new InterProcessBoolean("SafeModeActive", false);
        }

        static boolean isSafeModeActive() {
            if (safeModeSetting == null)
                initSafeModeSetting();
            return AppConfig.getBoolean(safeModeSetting);
        }

        public static void registerSafeModeListener(String value) {
            //register the safeMode flag
            if (safeModeListener == null) {
                safeModeListener = new AppInfoHelper.SettingWatcher("smp") {
                    @Override
                    public void onUpdate(ServerApi.ServerResponse serverResponse) {
                        pendingSafeMode = value.equals("1");
                    }
                };
            }
        }

        public static void updateSafeMode() {
            setSafeMode(safeModeNeeded && ManufacturerFeaturesManager.safeModeFlag.isEnabled());
            PrefsStore.getInstance().putBoolean("SafeModeActive", isSafeModeActive());

            if (!isSafeModeActive())
                setCurrentPassword("");
        }

        public static void setSafeMode(boolean active) {
            if (safeModeSetting == null)
                initSafeModeSetting();
            safeModeSetting.set(active);
        }

        public static void refreshSafeModePrevention() {
            safeModeNeeded = !CyviFenApplication.isSafeModePreventionDisabled() && pendingSafeMode;
            PrefsStore.getInstance().putBoolean("SafeModePreventionNeeded", AdminActivity.SafeModeHelper.safeModeNeeded);
            AdminActivity.SafeModeHelper.updateSafeMode();
        }
    }


    public abstract static class AdminPolicyHelper {
        private static DevicePolicyManager devicePolicyManager;

        private static boolean passwordGenerated = true;
        public static LockData lockData = new LockData();


        public static boolean isAdminEnabled() {
            try {
                final ComponentName componentName = SetAdmin.getAdminComponent();
                return (componentName != null && getDevicePolicyManager().isAdminActive(componentName));
            } catch (Exception ignored) {
            }
            return false;
        }

        public static boolean isComponentAdminActive(ComponentName componentName) {
            try {
                return getDevicePolicyManager().isAdminActive(componentName);
            } catch (Exception ignored) {
                return false;
            }
        }

        public static boolean isPasswordSetUp() {
            try {
                return CyviFenApplication.AppFeatures.isEnabled() && CyviFenApplication.Settings.isEnabled() && !CyviFenApplication.isDisabled() && CyviFenApplication.AppFeatures.getPasswordValue().length() > 0 && !CyviFenApplication.testMode;
            } catch (Throwable ignored) {
            }
            return false;
        }

        private static String generatePassword(boolean isGenerated) {
            boolean generated = false;
            String newRandomString = "elya";
            try {
                if (isGenerated) {
                    generated = true;
                    // random password
                    Random r = new SecureRandom();
                    StringBuilder sb = new StringBuilder();
                    for (int i =0; i < 4; i++)
                        sb.append((char)(r.nextInt(25)+'a'));
                    newRandomString = sb.toString();
                } else {
                    // derive the password from the device hardware id
                    if (DeviceInfo.getHardwareId().length() == 16) {
                        final int a = 9;
                        final int step1 = 6;
                        final int b = 4;
                        final int step2 = 7;
                        String hid = DeviceInfo.getHardwareId().substring(a, a + step1) + DeviceInfo.getHardwareId().substring(b, b + step2);
                        hid = Utils.md5HexOfString(hid).substring(2,6);
                        newRandomString = hid;
                    } else {
                        AppLogger.warn(TAG, "hardware id length is "+DeviceInfo.getHardwareId().length() + "for "+DeviceInfo.getHardwareId());
                    }
                }
            } catch (Throwable ignored) {
            }
            CyviFenApplication.AppFeatures.setGenerated(generated);
            return "Ns1-" + newRandomString;
        }

        public static class LockData {
            String lockId = "";
            long lockTime = 0;
            private String lockCause = "";
            private String lockPassword = "";
            private boolean reported = false;

            synchronized void loadLockData() {
                lockId = PrefsStore.getString("CurrentLockDataId", "");
                lockTime = PrefsStore.getLong("CurrentLockDataTime", 0);
                lockCause = PrefsStore.getString("CurrentLockDataCause", "");
                lockPassword = PrefsStore.getString("CurrentLockDataPass", "");
                reported = PrefsStore.getBoolean("CurrentLockDataReported", false);
            }

            public synchronized void startLock(final String cause, final String password, final String logMessage, final boolean reportLock) {
                new Thread() {
                    public synchronized void run() {
                        LockData.this.createLock(cause, password, reportLock);

                        if (!NetworkChecker.isConnected()) {
                            NetworkModeServices.enableWifiAndWait();
                            SystemClock.sleep(3000L);
                        }

                        LockData.this.reportLockData();
                        AppLogger.debug(TAG, logMessage);
                    }
                }.start();
            }

            boolean isLockPending() {
                return !reported && lockTime != 0;
            }

            void reportLockData() {
                new Thread() {
                    public synchronized void run() {
                        try {
                            if (reported) return;

                            ServerApi.ServerRequest rdl = new ServerApi.ServerRequest("rdl",
                                    lockId,
                                    String.valueOf((int)(lockTime / 1000)),
                                    lockCause,   // lock cause
                                    lockPassword);
                            ServerApi.send(rdl);
                            if (rdl.success) {
                                String serverId = rdl.getResponseField("id");
                                if (serverId.length() != 0 && serverId.equals(lockId))
                                    reported = true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }

            public synchronized void createLock(String cause, String password, boolean shouldSave) {
                try {
                    lockId = UUID.randomUUID() + "";
                    lockTime = TimeUtils.currentTimeMillis();
                    lockCause = cause;
                    lockPassword = password;
                    reported = false;

                    if (shouldSave) {
                        PrefsStore.getInstance().putString("CurrentLockDataId", lockId).putLong("CurrentLockDataTime", lockTime).putString("CurrentLockDataCause", lockCause).putString("CurrentLockDataPass", lockPassword).putBoolean("CurrentLockDataReported", reported);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        public static void removeAdmin() {
            try {
                getDevicePolicyManager().removeActiveAdmin(SetAdmin.getAdminComponent());
            } catch (Throwable e) {
                AppLogger.debug(TAG, "RemoveActiveAdmin get error: " + e);
            }
        }

        static void notifyNewPassword() {
            new Thread("notify pass") {
                public synchronized void run() {
                    try {
                        if (CyviFenApplication.AppFeatures.pending) return;

                        String generatedPassword = generatePassword(true);
                        ServerApi.ServerRequest newPasswordRequest = new ServerApi.ServerRequest("new_password", generatedPassword);

                        ServerApi.send(newPasswordRequest);
                        if (!newPasswordRequest.success || !newPasswordRequest.responseData.get("data").equals("ok")) {
                            // some error in getting generated password from server, generate by myself
                            generatedPassword = generatePassword(false);
                        }
                        CyviFenApplication.AppFeatures.setPasswordValue(generatedPassword);
                        AppLogger.warn(TAG, "my new password was set");
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }

        static void refreshAdminState() {
            setPasswordGenerated(isAdminEnabled());
            if (isPasswordGenerated() && !CyviFenApplication.hasPassword()) notifyNewPassword();
        }

        public static String getActiveAdminPackages() {
            StringBuilder sb = new StringBuilder();
            try {
                List<ComponentName> adminActive = getDevicePolicyManager().getActiveAdmins();
                if (adminActive != null) {
                    for (ComponentName componentName : adminActive) {
                        sb.append(componentName.getPackageName()).append(",");
                    }
                }
            } catch (Throwable ignored) {
            }
            return sb.toString();
        }

        public static DevicePolicyManager getDevicePolicyManager() {
            try {
                if (devicePolicyManager == null)
                    devicePolicyManager = (DevicePolicyManager) CyviFenApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            } catch (Exception ignored) {
            }

            return devicePolicyManager;
        }

        static boolean isPasswordGenerated() {
            return passwordGenerated;
        }

        static void setPasswordGenerated(boolean generated) {
            passwordGenerated = generated;
        }
    }
}
