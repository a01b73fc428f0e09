/*
 * Picks one manager object suited to the running device, keeps it as a shared singleton, and wraps
 * it in static helpers for the rest of the app. createInstance checks a fixed order of conditions
 * to choose the subclass; most static helpers then go through getInstance and act only while that
 * manager reports itself active. Two package sets are loaded once into static fields and saved to
 * preferences on each change: packages whose removal is guarded, and packages taken off that
 * guard. Protection flags keep their state in preferences, and applyAllFeatures runs the four
 * apply hooks on a background thread under a lock.
 */
package app.manufacturer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lge.mdm.LGMDMManager;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForDialog;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.security.certificate.CertificateInstaller;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import logging.AppLogger;
import notifications.NotificationChannels;
import notifications.Notifications;
import download.Downloader;
import customrom.CustomRomManager;
import rom.SamsungRomManager;
import config.AppConfig;
import config.PrefKeys;
import config.PrefKeys.SettingKey;
import plugin.CommandRunner;
import plugin.ManagerListener;
import plugin.PackageRegistry;
import runner.RunTasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base manager with no device powers: isSupported and isActive return false, and the apply, stop
 * and activation hooks are empty, so static helpers that test isManagerActive do nothing while
 * this base class is the instance.
 */
public class ManufacturerFeaturesManager implements ManagerListener {
   /**
    * Each flag reads its saved state from preferences when this class is initialized, under the
    * key "FAP_" plus the name given here.
    */
   public static final ManufacturerFeaturesManager.ProtectionFlag adbDebuggingFlag = new ManufacturerFeaturesManager.ProtectionFlag("AdbDebugging");
   public static final ManufacturerFeaturesManager.ProtectionFlag adminRemovalFlag = new ManufacturerFeaturesManager.ProtectionFlag("AdminRmoval");
   /**
    * Cached set of packages taken off removal protection, filled from preferences on first use by
    * getUnprotectPackages.
    */
   private static Set unprotectPackages = null;
   /**
    * Shared manager set only by createInstance; it stays null until getInstance or createInstance
    * first runs.
    */
   public static ManufacturerFeaturesManager instance = null;
   public static final ManufacturerFeaturesManager.ProtectionFlag multiUserFlag = new ManufacturerFeaturesManager.ProtectionFlag("MultiUser");
   public static final ManufacturerFeaturesManager.ProtectionFlag developerOptionsFlag = new ManufacturerFeaturesManager.ProtectionFlag("DeveloperOptions");
   /**
    * Packages that are always protected. Built once by loadProtectedPackages and never saved.
    */
   private static Set defaultProtectedPackages = null;
   /**
    * Working protected set: the defaults plus the stored entries. Every change is written back
    * whole under PACKAGES_TO_PROTECT_REMOVAL.
    */
   private static Set protectedRemovalPackages = null;
   public static final ManufacturerFeaturesManager.ProtectionFlag safeModeFlag = new ManufacturerFeaturesManager.ProtectionFlag("SafeMode");
   /**
    * Remote support is on while its server setting is; remote control also needs an active
    * manager. With both on, the developer options guard does not act.
    */
   public static final ManufacturerFeaturesManager.RemoteFeature remoteSupport = new ManufacturerFeaturesManager.RemoteFeature(PrefKeys.REMOTE_SUPPORT_ENABLED, false);
   public static final ManufacturerFeaturesManager.RemoteFeature remoteControl = new ManufacturerFeaturesManager.RemoteFeature(PrefKeys.REMOTE_CONTROL_ENABLED, true);
   /**
    * Maps a network key to the time it was added. Read and changed only inside runLock by
    * addMissingNetworks and removeStaleEntries, so each key is announced and added once.
    */
   public HashMap lastNotifiedTimes;
   /**
    * Makes overlapping addMissingNetworks threads run one after another, including their sleeps.
    */
   Object runLock;
   /**
    * True only for managers built with the four-setting constructor; it gates
    * installManagerIfNeeded in createInstance and activateCapabilitiesIfNeeded.
    */
   private final boolean autoActivate;
   /**
    * Keeps two applyAllFeatures background runs from interleaving their apply hooks.
    */
   private final Object applyLock;
   /**
    * Config keys for the manager: capability switch, package name, plugin download URL and install
    * page URL. With packageSetting null, getManagerPackage returns the "----" sentinel.
    */
   private final SettingKey capabilitySetting;
   private final SettingKey packageSetting;
   private final SettingKey pluginSetting;
   private final SettingKey urlSetting;

   /**
    * Used for the plain base instance: all setting keys are null, so the manager counts as missing
    * and is never installed or auto-activated.
    */
   private ManufacturerFeaturesManager() {
      this.lastNotifiedTimes = new HashMap();
      this.runLock = new Object();
      this.applyLock = new Object();
      this.capabilitySetting = null;
      this.packageSetting = null;
      this.pluginSetting = null;
      this.autoActivate = false;
      this.urlSetting = null;
   }

   public ManufacturerFeaturesManager(SettingKey capabilitySetting, SettingKey packageSetting, SettingKey pluginSetting, SettingKey urlSetting) {
      this.lastNotifiedTimes = new HashMap();
      this.runLock = new Object();
      this.applyLock = new Object();
      this.capabilitySetting = capabilitySetting;
      this.packageSetting = packageSetting;
      this.pluginSetting = pluginSetting;
      this.autoActivate = true;
      this.urlSetting = urlSetting;
   }

   /**
    * Reads MANAGER_UPDATE_LEVEL as an integer and passes it to isUpdateNeeded; the result is
    * dropped. A value that is not numeric throws NumberFormatException to the caller.
    */
   public static void applyManagerSetting() {
      getInstance().isUpdateNeeded(Integer.parseInt(AppConfig.getInstance().getString(PrefKeys.MANAGER_UPDATE_LEVEL)));
   }

   /**
    * True only when the manager is active, the device passes isLgDevice or isSamsung, the status
    * code is in 1..4140 and the connection began under 30 minutes ago (1,800,000 ms on the
    * elapsedRealtime clock). Any exception yields false.
    */
   public static boolean isRecentlyConnected() {
      boolean recent = false;

      try {
         if (getInstance().isManagerActive() && (isLgDevice() || isSamsung())) {
            int statusCode = CyviFenApplication.connectionStatus.getCode();
            boolean validCode;
            if (statusCode > 0 && statusCode < 4141) {
               validCode = true;
            } else {
               validCode = false;
            }

            // elapsedRealtime keeps counting in deep sleep and is not moved by wall-clock changes,
            // so connectedAt must come from the same clock.
            if (SystemClock.elapsedRealtime() - CyviFenApplication.connectedAt < 1800000L && validCode) {
               recent = true;
            }
         }
      } catch (Exception ignored) {
      }

      return recent;
   }

   public static Set getUnprotectPackages() {
      if (unprotectPackages == null) {
         unprotectPackages = PrefsStore.getStringSet("PACKAGES_TO_UNPROTECT", new HashSet());
         // The copy is discarded; the stored set itself stays in use
         new HashSet(unprotectPackages);
      }

      return unprotectPackages;
   }

   /**
    * Creates the instance lazily. There is no lock, so two threads could both call createInstance.
    */
   public static ManufacturerFeaturesManager getInstance() {
      if (instance == null) {
         createInstance();
      }

      return instance;
   }

   /**
    * Gives the chosen subclass name for logs, or "not_init" before any instance exists; it never
    * creates one.
    */
   public static String getInstanceName() {
      ManufacturerFeaturesManager current = instance;
      return current == null ? "not_init" : current.getClass().getSimpleName();
   }

   /**
    * Triggers the one-time load, then returns the live set itself, so callers' add and remove
    * calls change the shared state directly.
    */
   protected static Set getProtectedPackages() {
      loadProtectedPackages();
      return protectedRemovalPackages;
   }

   /**
    * Returns null when no manager package is configured. Otherwise, for package "a.b" it builds
    * ComponentName("a.b", "a.b.sec.SetAdmin$MyAdmin").
    */
   public static ComponentName getAdminComponent() {
      ManufacturerFeaturesManager manager = getInstance();
      if (manager.isManagerMissing()) {
         return null;
      } else {
         String managerPackage = manager.getManagerPackage();
         return new ComponentName(managerPackage, managerPackage + ".sec.SetAdmin$MyAdmin");
      }
   }

   /**
    * With requireActiveAccount true, an inactive account makes every package unprotected. With
    * false, only membership in the protected set counts.
    */
   public static boolean isPackageProtected(String packageName, boolean requireActiveAccount) {
      boolean result;
      if (!CyviFenApplication.accountStatus.isActive() && requireActiveAccount) {
         result = false;
      } else {
         result = false;
         if (getProtectedPackages().contains(packageName)) {
            result = true;
         }
      }

      return result;
   }

   /**
    * The "----" sentinel comes only from a null packageSetting, so this is true exactly for
    * managers built without settings.
    */
   private boolean isManagerMissing() {
      return this.getManagerPackage().equals("----");
   }

   /**
    * Needs both the manufacturer string and the LGMDMManager class to be present at runtime.
    */
   public static boolean isLgDevice() {
      boolean result;
      if (Build.MANUFACTURER.equalsIgnoreCase("lge") && isLgMdmAvailable()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Also requires the current instance to be an LgManager whose plugin is active; getInstance may
    * create the singleton here.
    */
   public static boolean isLgManagerActive() {
      boolean result;
      if (isLgDevice() && getInstance() instanceof LgManager && LgManager.isPluginActive()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Build.MANUFACTURER is lower-cased but the argument is not, so callers must pass a lower-case
    * name; "LGE" would never match.
    */
   public static boolean isManufacturer(String manufacturer) {
      boolean result;
      if (Build.MANUFACTURER.toLowerCase().equals(manufacturer)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isOppo() {
      return Build.MANUFACTURER.equalsIgnoreCase("oppo");
   }

   public static boolean isCustomRom() {
      return CustomRomManager.isRunningOnCustomRom();
   }

   public static boolean isGoogle() {
      return Build.MANUFACTURER.equalsIgnoreCase("google");
   }

   public static boolean isSamsung() {
      return Build.MANUFACTURER.equalsIgnoreCase("samsung");
   }

   public static boolean isXiaomi() {
      return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
   }

   /**
    * Runs only when features are disabled and the first instance is built. It refreshes account
    * status, then gives each of the four manager types its onInit call, even though none of them
    * becomes the instance.
    */
   private static void initFeatureManagers() {
      CyviFenApplication.accountStatus.refresh();
      (new CustomRomManager()).onInit();
      (new SamsungManager()).onInit();
      (new LgManager()).onInit();
      (new SamsungRomManager()).onInit();
   }

   /**
    * Expects getUnprotectPackages to have loaded the set first. An empty set removes the key
    * rather than storing an empty set.
    */
   public static void saveUnprotectPackages() {
      if (unprotectPackages.size() > 0) {
         PrefsStore.getInstance().putStringSet("PACKAGES_TO_UNPROTECT", unprotectPackages);
      } else {
         PrefsStore.getInstance().remove("PACKAGES_TO_UNPROTECT");
      }

   }

   /**
    * Sets all five flags to value 0 and saves each. applyAllFeatures does this when the manager is
    * not active.
    */
   public static void resetProtectionFlags() {
      adminRemovalFlag.setEnabled(true);
      developerOptionsFlag.setEnabled(true);
      adbDebuggingFlag.setEnabled(true);
      multiUserFlag.setEnabled(true);
      safeModeFlag.setEnabled(true);
   }

   /**
    * Order decides the winner: the disabled-features check, then custom ROM, then supported
    * SamsungManager, then isLgDevice, then the Xiaomi path that needs both device support and
    * either the enable switch or an installed manager package. Otherwise the base class is used.
    * All throwables are swallowed, so a failure can leave instance unchanged or null.
    */
   public static void createInstance() {
      try {
         if (CyviFenApplication.isFeaturesDisabled()) {
            boolean firstInstance;
            if (instance == null) {
               firstInstance = true;
            } else {
               firstInstance = false;
            }

            // A new base instance replaces any earlier one. initFeatureManagers runs only if none
            // existed before.
            instance = new ManufacturerFeaturesManager();
            if (firstInstance) {
               initFeatureManagers();
            }
         } else if (isCustomRom()) {
            instance = new CustomRomManager();
         } else if (isSamsung() && (new SamsungManager()).isSupported()) {
            instance = new SamsungManager();
         } else if (isLgDevice()) {
            instance = new LgManager();
         } else if (isXiaomi() && SamsungRomManager.isSupportedDevice() && (AppConfig.isEnabled(PrefKeys.XIAOMI_MANAGER_ENABLED) || Utils.isPackageInstalled(AppConfig.getInstance().getString(PrefKeys.XIAOMI_MANAGER_PACKAGE)))) {
            instance = new SamsungRomManager();
         } else {
            instance = new ManufacturerFeaturesManager();
         }

         try {
            String instanceName = getInstanceName();
            StringBuilder message = new StringBuilder();
            message.append("new instance of ManufacturerFeaturesManager is ");
            message.append(instanceName);
            AppLogger.info("ManufacturerFeaturesMan", message.toString());
            Utils.CrashReporter.setCrashlyticsKey("manufacturarName", instanceName);
         } catch (Throwable ignored) {
         }

         ManufacturerFeaturesManager current = instance;
         // Only managers built with settings try installing their manager package; the base
         // instance skips this.
         if (current.autoActivate) {
            current.installManagerIfNeeded();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Each set is built only while its field is null, so later changes to the stored preference are
    * not re-read during this process.
    */
   private static void loadProtectedPackages() {
      if (defaultProtectedPackages == null) {
         defaultProtectedPackages = new HashSet();
         defaultProtectedPackages.add(CyviFenApplication.getAppPackageName());
         ManufacturerFeaturesManager manager = getInstance();
         // The manager package joins the defaults only for a plugin-using SamsungManager, an
         // active LG manager, or any Xiaomi device.
         if (isSamsung() && SamsungManager.usesPlugin(manager) || isLgManagerActive() || isXiaomi()) {
            defaultProtectedPackages.add(manager.getManagerPackage());
         }
      }

      if (protectedRemovalPackages == null) {
         protectedRemovalPackages = new HashSet();
         protectedRemovalPackages.addAll(defaultProtectedPackages);
         Set storedPackages = PrefsStore.getStringSet("PACKAGES_TO_PROTECT_REMOVAL", new HashSet());
         protectedRemovalPackages.addAll(storedPackages);
      }

   }

   /**
    * Skips empty names, this app, the manager package and the command runner's package, so none of
    * them is ever force-stopped through this path. Errors are logged, not thrown.
    */
   public static void stopPackageIfManagerActive(String packageName) {
      try {
         if (getInstance().isManagerActive()) {
            if (!Utils.isEmptyString(packageName) && !packageName.equals(CyviFenApplication.getAppPackageName()) && !packageName.equals(getInstance().getManagerPackage()) && !packageName.equals(CommandRunner.instance.getPackageName())) {
               getInstance().stopPackagesHook(Collections.singletonList(packageName));
            }
         }
      } catch (Throwable e) {
         AppLogger.log("ManufacturerFeaturesMan", "on ManufacturerFeaturesManager stopAppIfManagerActive: got error " + e);
      }

   }

   /**
    * The list is changed in place, so callers must pass a mutable list.
    */
   public static void stopPackages(List packages) {
      // Chrome is moved to the end so it is stopped last
      if (packages.contains("com.android.chrome")) {
         packages.remove("com.android.chrome");
         packages.add(packages.size(), "com.android.chrome");
      }

      getInstance().stopPackagesHook(packages);
   }

   /**
    * Tells an active manager about app events, one command each.
    */
   public static void sendEvents(List events) {
      try {
         if (getInstance().isManagerActive()) {
            for (Object event : events) {
               SendCommands.send(String.valueOf(event), null);
            }
         }
      } catch (Throwable e) {
         AppLogger.log("ManufacturerFeaturesMan", "sendEvents: got error " + e);
      }
   }

   /**
    * Each single addition rewrites the whole stored set.
    */
   private static void addUnprotectPackage(String packageName) {
      getUnprotectPackages().add(packageName);
      saveUnprotectPackages();
   }

   private static void addUnprotectPackages(Collection packages) {
      if (packages != null) {
         getUnprotectPackages().addAll(packages);
         saveUnprotectPackages();
      }

   }

   /**
    * Syncs the protected set with the server's ";"-separated entry in two passes. First, any
    * package that is not a default, not registered in PackageRegistry and not listed by the server
    * is unprotected. Then every non-empty listed package is protected. Example: set {app, a, b},
    * entry "b;c", a not registered gives {app, b, c}, and a is put on the unprotect list.
    */
   public static void updateProtectedByEntry() {
      String serverEntry = AppConfig.getInstance().getString(PrefKeys.PROTECT_REMOVAL_PACKAGES);
      Collection protectedPackages = getProtectedPackages();
      StringBuilder message = new StringBuilder();
      message.append("updatePkgToProtectRemovalByEntry - protected apps list before: ");
      message.append(protectedPackages);
      message.append(", get from server: ");
      message.append(serverEntry);
      AppLogger.log("ManufacturerFeaturesMan", message.toString());
      Collection changedPackages = new HashSet();

      try {
         for (String packageName : (Collection<String>) protectedPackages) {
            if (!defaultProtectedPackages.contains(packageName) && !PackageRegistry.getInstance().getPackages().contains(packageName) && !Utils.containsToken(serverEntry, packageName, ";")) {
               changedPackages.add(packageName);
            }
         }

         if (!changedPackages.isEmpty()) {
            updateProtectedPackages(changedPackages, false);
            changedPackages.clear();
         }
      } catch (Throwable e) {
         message = new StringBuilder();
         message.append("updatePkgToProtectRemovalByEntry - Error in removing (");
         message.append(changedPackages);
         message.append("): ");
         message.append(e);
         AppLogger.log("ManufacturerFeaturesMan", message.toString());
      }

      // An empty entry stops here after the removal pass, so removals still happen.
      if (serverEntry.isEmpty()) {
         return;
      }

      String[] serverPackages = serverEntry.split(";");

      try {
         int length = serverPackages.length;

         for (int index = 0; index < length; ++index) {
            String packageName = serverPackages[index];
            if (!Utils.isEmptyString(packageName)) {
               changedPackages.add(packageName);
            }
         }

         if (!changedPackages.isEmpty()) {
            updateProtectedPackages(changedPackages, true);
         }
      } catch (Throwable e) {
         message = new StringBuilder();
         message.append("updatePkgToProtectRemovalByEntry - Error in adding (");
         message.append(changedPackages);
         message.append("): ");
         message.append(e);
         AppLogger.log("ManufacturerFeaturesMan", message.toString());
      }

      message = new StringBuilder();
      message.append("updatePkgToProtectRemovalByEntry - protected apps list after: ");
      // protectedPackages is the same live set, so this log shows the contents after both passes.
      message.append(protectedPackages);
      AppLogger.log("ManufacturerFeaturesMan", message.toString());
   }

   /**
    * Unprotecting also records the name on the unprotect list. The saved set includes the
    * defaults, since the whole live set is written.
    */
   public static void setPackageProtected(String packageName, boolean isProtected) {
      if (!Utils.isEmptyString(packageName)) {
         if (isProtected) {
            getProtectedPackages().add(packageName);
         } else {
            addUnprotectPackage(packageName);
            getProtectedPackages().remove(packageName);
         }

         PrefsStore.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemovalPackages);
      }
   }

   /**
    * Bulk form of setPackageProtected; it assumes protectedRemovalPackages is already loaded.
    */
   private static void updateProtectedPackages(Collection packages, boolean isProtected) {
      if (isProtected) {
         protectedRemovalPackages.addAll(packages);
      } else {
         addUnprotectPackages(packages);
         protectedRemovalPackages.removeAll(packages);
      }

      PrefsStore.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemovalPackages);
   }

   /**
    * Tests for the LG MDM class at runtime: its absence throws NoClassDefFoundError and yields
    * false, while other errors propagate.
    */
   private static boolean isLgMdmAvailable() {
      try {
         LGMDMManager.getInstance();
         return true;
      } catch (NoClassDefFoundError e) {
         return false;
      }
   }

   /**
    * Adds networks from the map on a background thread; the caller does not wait. A key counts as
    * saved when savedIds has "nssid" plus the key, so keys must match that form.
    */
   protected void addMissingNetworks(HashMap networks) {
      ArrayList addedIds = new ArrayList();

      try {
         (new Thread() {
            @Override
            public void run() {
               synchronized(ManufacturerFeaturesManager.this.runLock) {
                  ArrayList savedIds = Utils.getConfiguredNetworkIds();
                  ManufacturerFeaturesManager.this.removeStaleEntries(networks, savedIds);
                  long now = System.currentTimeMillis();

                  for (Map.Entry entry : (Set<Map.Entry>) networks.entrySet()) {
                     addedIds.add("nssid" + (String) entry.getKey());
                     // A network is added only if it is not saved and was never noted in
                     // lastNotifiedTimes, so a network the user later deletes is not added again
                     // while its key stays in the map.
                     if (!savedIds.contains("nssid" + (String) entry.getKey()) && !ManufacturerFeaturesManager.this.lastNotifiedTimes.containsKey(entry.getKey())) {
                        ManufacturerFeaturesManager.this.lastNotifiedTimes.put((String) entry.getKey(), now);
                        Notifications.show(false, false, true, NotificationChannels.NETWORK);
                        Utils.addWifiNetwork((String) entry.getKey(), (String) entry.getValue());
                        // The one-minute pause after each added network and the final 30-second
                        // pause run while holding runLock, delaying any other call waiting on it.
                        SystemClock.sleep(60000L);
                     }
                  }

                  SystemClock.sleep(30000L);
               }
            }
         }).start();
      } catch (Exception e) {
         AppLogger.log("ManufacturerFeaturesMan", "There is a problem in the Thread" + e);
      }
   }

   protected void onInit() {
   }

   /**
    * Returns -1 both when the package is not installed and when its info lookup fails.
    */
   public final int getManagerVersionCode() {
      if (!this.isManagerInstalled()) {
         return -1;
      } else {
         int versionCode;
         try {
            versionCode = Utils.getPackageInfo(this.getManagerPackage()).versionCode;
         } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
         }

         return versionCode;
      }
   }

   public String getManagerVersionString() {
      return PrefsStore.getString("ManufacturerVersionString", "");
   }

   public final String getManagerPackage() {
      String managerPackage;
      if (this.packageSetting == null) {
         managerPackage = "----";
      } else {
         managerPackage = AppConfig.getInstance().getString(this.packageSetting);
      }

      return managerPackage;
   }

   /**
    * The start command goes out only if the manager package is installed at the time of the call.
    */
   public void sendManagerStartCommand() {
      if (this.isManagerInstalled()) {
         SendCommands.send(CommandRunner.getStartCommand(), null);
      }
   }

   /**
    * Registers this object with PackageRegistry for the manager package before the install starts,
    * then tries to start the manager.
    */
   public void installManagerIfNeeded() {
      if (!this.isManagerInstalled()) {
         PackageRegistry.getInstance().register(this.getManagerPackage(), this);
         this.installPlugin(false);
         this.sendManagerStartCommand();
      }
   }

   public void showCertificateDialog(Activity activity, int requestCode) {
      this.showCertificateDialogWithList(activity, requestCode, null);
   }

   public void showCertificateDialogWithList(Activity activity, int requestCode, ArrayList list) {
      CertificateInstaller.showInstallDialog(activity, requestCode);
   }

   public boolean isFileAllowed(File file) {
      return true;
   }

   /**
    * For a plain install it returns early if the package is already present; an update always
    * proceeds. An install page URL wins over every other path, then a task action if the worker is
    * active and the capability is on, then a store-build toast, then a direct download. All
    * exceptions are swallowed.
    */
   protected void installPlugin(boolean isUpdate) {
      try {
         String managerPackage = this.getManagerPackage();
         if (this.isManagerMissing()) {
            return;
         }

         boolean capabilityEnabled = AppConfig.isEnabled(this.capabilitySetting);
         boolean installed = this.isManagerInstalled();
         if (!isUpdate) {
            if (installed) {
               return;
            }
         }

         String pluginUrl = AppConfig.getInstance().getString(this.pluginSetting);
         String pageUrl = AppConfig.getInstance().getString(this.urlSetting);
         HashMap params;
         // close_web_page=1 goes with the page request; the page gets the package, plugin URL and
         // both flags.
         if (!TextUtils.isEmpty(pageUrl)) {
            params = new HashMap(1);
            params.put("close_web_page", "1");
            WebSite.ServerScreen.openPageWithParams(pageUrl, managerPackage, pluginUrl, capabilityEnabled, installed, null, false, params, null);
            return;
         }

         if (Worker.isActive() && capabilityEnabled) {
            params = new HashMap();
            String action;
            if (isUpdate) {
               action = "ACTION_UPDATE_PLUGIN_PACKAGE";
            } else {
               action = "ACTION_INSTALL_PLUGIN_PACKAGE";
            }

            params.put("PACKAGE_EXTRA_NAME", managerPackage);
            Manager.sendAction(action, params);
         } else {
            if (CyviFenApplication.isPlayStoreBuild()) {
               Utils.showToastResId(R.string.open_google_play_to_install_plugin, CyviFenApplication.appContext);
               return;
            }

            int downloadType;
            if (isUpdate) {
               downloadType = Downloader.TYPE_UPDATE_PLUGIN;
            } else {
               downloadType = Downloader.TYPE_INSTALL_PLUGIN;
            }

            Downloader.download(pluginUrl, downloadType, false, "", managerPackage, false, false);
         }

      } catch (Exception ignored) {
      }
   }

   protected void onActivated() {
   }

   protected final boolean isManagerInstalled() {
      return Utils.isPackageInstalled(this.getManagerPackage());
   }

   /**
    * Runs only for managers built with settings. shouldActivate decides; onActivated is a hook for
    * subclasses, and errors are only traced.
    */
   public void activateCapabilitiesIfNeeded(boolean requireConnection) {
      if (this.autoActivate) {
         try {
            AppLogger.trace("features manager", "ActivateManagerCapabilitiesIfNeeded starting");
            if (this.shouldActivate(requireConnection, false)) {
               this.onActivated();
            }
         } catch (Throwable e) {
            AppLogger.trace("features manager", "ActivateManagerCapabilitiesIfNeeded " + e);
         }

      }
   }

   public synchronized void onStateChanged(boolean state) {
   }

   /**
    * Root handling runs first on the caller's thread and its failure is only logged. The apply
    * steps then run on a new thread in the order firewall, protections, policies, restrictions, so
    * this method returns before they finish.
    */
   public synchronized void applyAllFeatures() {
      AppLogger.trace("features manager", "on Apply All Features");

      try {
         RunTasks.treatRoot();
      } catch (Throwable e) {
         AppLogger.info("ManufacturerFeaturesMan", "fail to call to  RunTasks.treatRoot: " + e);
      }

      if (!this.isManagerActive()) {
         AppLogger.log("ManufacturerFeaturesMan", "NOT ManagerActive");
         resetProtectionFlags();
      } else {
         (new Thread() {
            @Override
            public void run() {
               try {
                  synchronized(ManufacturerFeaturesManager.this.applyLock) {
                     AppLogger.trace("features manager", "applying all features");
                     ManufacturerFeaturesManager.this.applyFirewall();
                     ManufacturerFeaturesManager.this.applyProtections();
                     ManufacturerFeaturesManager.this.applyPolicies();
                     ManufacturerFeaturesManager.this.applyRestrictions();
                     AppLogger.trace("features manager", "finished applying all features");
                  }
               } catch (Throwable e) {
                  AppLogger.trace("features manager", "ApplyAllFeatures " + e);
               }

            }
         }).start();
      }
   }

   public void refreshState() {
      CommandRunner.instance.refresh();
   }

   public void applyProtections() {
   }

   public void applyRestrictions() {
   }

   public boolean isRemovalBlocked() {
      return false;
   }

   public void applyFirewall() {
   }

   public void applyPolicies() {
   }

   /**
    * Returns 0 when manager features are off or the account is inactive. A failure in that check
    * is swallowed and falls through to parsing MANAGER_REQUIRED_VERSION, which throws if it is not
    * numeric.
    */
   protected int getRequiredVersion() {
      try {
         if (!AppConfig.isEnabled(PrefKeys.MANAGER_FEATURES_ENABLED) || !CyviFenApplication.accountStatus.isActive()) {
            return 0;
         }
      } catch (Throwable ignored) {
      }

      return Integer.parseInt(AppConfig.getInstance().getString(PrefKeys.MANAGER_REQUIRED_VERSION));
   }

   public boolean isUpdateNeeded(int level) {
      return false;
   }

   /**
    * Example: capability on, account active and extraCapability null gives true. With an
    * extraCapability, its own switch decides.
    */
   public boolean isCapabilityAllowed(SettingKey capability, SettingKey extraCapability) {
      try {
         if (!AppConfig.isEnabled(capability) || !CyviFenApplication.accountStatus.isActive()) {
            return false;
         }
      } catch (Throwable ignored) {
      }

      return extraCapability == null ? true : AppConfig.isEnabled(extraCapability);
   }

   /**
    * With requireConnection false, the connection state is ignored. The second parameter is not
    * read. Since base isSupported returns false, the base class never activates.
    */
   public boolean shouldActivate(boolean requireConnection, boolean unused) {
      boolean connected = CyviFenApplication.connectionStatus.isConnected();
      boolean result = false;
      if (!connected && requireConnection) {
         return false;
      }

      try {
         if (!CyviFenApplication.isFeaturesDisabled() && !CustomRomManager.isRunningOnCustomRom() && AppConfig.isEnabled(PrefKeys.MANAGER_FEATURES_ENABLED) && this.isSupported()) {
            result = true;
         }
      } catch (Throwable ignored) {
      }

      return result;
   }

   /**
    * Equal to isActive with ACTIVE_ANY_WAY; the base isActive returns false for every mode.
    */
   public boolean isManagerActive() {
      return this.isActive(ManufacturerFeaturesManager.ActiveMode.ACTIVE_ANY_WAY);
   }

   public void onProgress(int progress) {
   }

   public boolean isActive(ManufacturerFeaturesManager.ActiveMode mode) {
      return false;
   }

   public void startGps(int mode) {
      AppLogger.log("ManufacturerFeaturesMan", "startGPS");
   }

   public boolean isSupported() {
      return false;
   }

   protected void stopPackagesHook(List packages) {
   }

   protected void rebootAfterVpnRevoke() {
      try {
         // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
         // context.
         Utils.startActivitySimple(CyviFenApplication.appContext, (new Intent(CyviFenApplication.appContext.getApplicationContext(), NeedToDoRebootAfterVpnRevoke.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Throwable ignored) {
      }

   }

   public void stopGps() {
      AppLogger.log("ManufacturerFeaturesMan", "stopGPSIfNeeded");
   }

   public boolean isPermissionAllowed(String permission) {
      return true;
   }

   /**
    * Only a request for this app's own package shows a permission prompt; other packages are only
    * logged. A list holding non-String items fails in toArray, and that error is logged.
    */
   public void applyRuntimePermissions(String packageName, boolean request, List permissions) {
      AppLogger.log("ManufacturerFeaturesMan", "applyRuntimePermissions");
      if (request && packageName.equals(CyviFenApplication.getAppPackageName())) {
         try {
            BackgroundForDialog.PermissionRequest.request((String[]) permissions.toArray(new String[0]));
         } catch (Throwable e) {
            AppLogger.log("ManufacturerFeaturesMan", e.toString());
         }
      }

   }

   public boolean needsReboot() {
      return false;
   }

   public void onVpnStart() {
   }

   public void onTimeUpdate(String name, long time) {
   }

   /**
    * Runs only when fewer saved network IDs exist than noted keys. It then drops the noted keys
    * that are still present in the networks map, so those keys can be handled again on the next
    * pass.
    */
   public void removeStaleEntries(HashMap networks, ArrayList savedIds) {
      if (savedIds.size() < this.lastNotifiedTimes.size()) {
         List staleKeys = new ArrayList();

         for (Map.Entry entry : (Set<Map.Entry>) this.lastNotifiedTimes.entrySet()) {
            if (networks.containsKey(entry.getKey())) {
               staleKeys.add((String) entry.getKey());
            }
         }

         for (String key : (List<String>) staleKeys) {
            this.lastNotifiedTimes.remove(key);
         }
      }

   }

   public static enum ActiveMode {
      ACTIVE_ON_APP,
      ACTIVE_ON_PLUGIN,
      ACTIVE_ANY_WAY;
   }

   /**
    * setting is the server switch; needsManager adds the requirement that the manager is active.
    */
   public static class RemoteFeature {
      private final SettingKey setting;
      private final boolean needsManager;

      RemoteFeature(SettingKey setting, boolean needsManager) {
         this.setting = setting;
         this.needsManager = needsManager;
      }

      /**
       * Can create the singleton through getInstance when needsManager is true and no instance
       * exists yet.
       */
      public boolean isActive() {
         return AppConfig.isEnabled(this.setting) && (!this.needsManager || getInstance().isManagerActive());
      }
   }

   /**
    * Tri-state protection switch that writes every change straight to preferences and is reloaded
    * once when constructed.
    */
   public static class ProtectionFlag {
      // Stored state: 0 = true, 1 = false, -1 = unknown
      private int value = -1;
      String name;

      ProtectionFlag(String name) {
         this.name = name;
         this.loadValue();
      }

      private int getValue() {
         return this.value;
      }

      private void saveValue() {
         PrefsStore.getInstance().putInt("FAP_" + this.name, this.value);
      }

      /**
       * Only value 0 counts as enabled.
       */
      public boolean isEnabled() {
         boolean result;
         if (this.value == 0) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      /**
       * Unknown (-1) counts as disabled, as does 1, so isDisabled is always the opposite of
       * isEnabled.
       */
      public boolean isDisabled() {
         boolean result;
         if (this.value != 0) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      /**
       * Outputs the stored value inverted: 0 gives "1", 1 gives "0", -1 gives "-1", and any other
       * value gives "1".
       */
      public String getValueString() {
         int current = this.getValue();
         int result = -1;
         if (current != -1) {
            int latest = this.getValue();
            result = 1;
            if (latest == 1) {
               result = 0;
            }
         }

         return String.valueOf(result);
      }

      public synchronized void setValue(int newValue) {
         this.value = newValue;
         this.saveValue();
      }

      /**
       * The Boolean.TRUE and Boolean.FALSE constants map to 0 and 1. Null, other objects or a
       * failed cast save -1.
       */
      public void setValueFromObject(Object state) {
         try {
            Boolean flag = (Boolean) state;
            if (flag == Boolean.TRUE) {
               this.setValue(0);
            } else if (flag == Boolean.FALSE) {
               this.setValue(1);
            } else {
               this.setValue(-1);
            }
         } catch (Throwable e) {
            this.setValue(-1);
         }
      }

      /**
       * Saves 0 for true and 1 for false; a failure while saving is ignored.
       */
      public void setEnabled(boolean enabled) {
         try {
            if (enabled) {
               this.setValue(0);
            } else {
               this.setValue(1);
            }
         } catch (Throwable ignored) {
         }

      }

      /**
       * Missing preferences or a read error leave the flag unknown (-1).
       */
      void loadValue() {
         try {
            this.value = PrefsStore.getInt("FAP_" + this.name, -1);
         } catch (Throwable e) {
            this.value = -1;
         }

      }
   }
}
