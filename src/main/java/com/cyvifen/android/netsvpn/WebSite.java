/*
 * Hosts a WebView that shows the service's web pages and the options menu for the app. composeUrl
 * builds the start URL from intent extras (deep-link query, single page, auto-login or login form,
 * usage minutes, device parameters), and loadPage loads it. Errors switch the view to an error
 * layout and broadcast the user status. The menu comes from two maps keyed by the same integer
 * ids, one of "1"/"0" visibility flags and one of titles, and handleMenuAction runs the chosen id
 * for this and other activities. Static fields hold the current instance, its views and timing
 * state for static helpers. The nested ServerScreen downloads, rewrites and shows HTML screens,
 * either in the current WebView or in a new instance started with the LOAD_LOCAL_HTML action.
 */
package com.cyvifen.android.netsvpn;

import config.AppConfig;
import config.PrefKeys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.TimeUtils;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungHelper;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessBoolean;
import com.cyvifen.android.interProcessCommunication.MessengerService;
import com.cyvifen.android.screens.BackgroundForUpgradeApp;
import com.cyvifen.android.screens.FrontOfInstallationAutomation;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import logging.AppLogger;
import download.Downloader;
import server.HashUtil;
import customrom.CustomRomDialog;
import customrom.CustomRomLauncher;
import customrom.CustomRomManager;
import app.manufacturer.ManufacturerFeaturesManager;
import plugin.CommandRunner;
import consent.ConsentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WebSite extends HiddenActivity {
    /**
     * Shared by the static helpers and the page listener. It is reassigned on every onCreate and
     * looked up again in onResume if it is null.
     */
    private static WebView webView;
    /**
     * URL taken from the launch extras. composeUrl uses it as is when it is non-empty and then
     * resets it to "", so only the first load after onCreate uses it and later loads rebuild the
     * URL from the intent.
     */
    public static String startUrl = "";
    /**
     * The URL that loadPage last handed to the WebView, after any dest_server substitution.
     */
    public static String loadedUrl = "";
    /**
     * Action of the current intent. setIntentAndAction turns a null action into "", so the equals
     * checks on it cannot throw.
     */
    private String action;
    private Intent intent;
    /**
     * Set only by composeUrl, for a non-debug auto-login. While it is non-null, loadPage and
     * reload POST it instead of doing a plain GET.
     */
    private String postData;
    public static boolean dontAddParams;

    public static long lastPauseTime;
    /**
     * Wall-clock millis. It starts at -1, so isResumedSincePause stays false until onCreate sets
     * it.
     */
    public static long lastResumeTime = -1;
    /**
     * When set, the next onResume reloads the page. loadFiltrationPage clears it on every load.
     */
    public static boolean reloadOnResume = false;
    /**
     * Cleared by onReceivedError and set again by onResume through sendUserStatus(true, true).
     * onPause copies it into wasPageOk.
     */
    public static boolean pageLoadedOk = true;
    /**
     * How many times the menu hint toast has been shown, persisted under "TimesPopedMenuReminder".
     * onCreate stops showing the toast at 3.
     */
    public static int menuReminderCount;


    /**
     * Set by onReceivedError and cleared at the start of loadPage and reload. While it is set,
     * onPageLoaded leaves the WebView hidden and the back key opens the menu.
     */
    private boolean hasError = false;
    /**
     * Kept in step with the window attach callbacks. onBackPressed opens the menu in place of the
     * back key only while the window is attached.
     */
    public boolean attached = false;
    private boolean firstLoad = true;
    private static LinearLayout errorLayout;
    /**
     * A URL for reload to load once, in place of reloading the current page. It is cleared as soon
     * as it is used.
     */
    private String pendingUrl = null;

    /**
     * The most recently created activity. Static code uses it as a Context or UI host:
     * startDownload, tryShowScreen's UI-thread post, and menu case 16.
     */
    public static WebSite instance;
    private static View progressBar;
    /**
     * Shown by loadPage and hidden by the page listener when loading finishes or fails.
     */
    private static View splashLayout;

    /**
     * elapsedRealtime of the last updateActionTime call, read by isActionStale.
     */
    public static long lastActionTime;

    // Developer options: menu ids in debugIds run the Runnable at the same index of extraActions
    private static final Runnable[] extraActions = null;
    /**
     * While either array is null, the default menu branch skips the lookup and both menu maps add
     * no debug entries.
     */
    public static final int[] debugIds = null;

    public static Menu optionsMenu = null;

    /**
     * Set by the remove menu action and consumed by the next back press that moves through
     * history. While it is set, back navigates instead of opening the menu.
     */
    public static boolean exitOnBack = false;

    /**
     * Set by closeActivity for a WebSite and cleared by setIntentAndAction. When it is set,
     * onResume reloads the launch intent.
     */
    private static boolean wasFinished;

    /**
     * Copy of pageLoadedOk taken in onPause, or in onResume after a failed load. If it is false,
     * onBackPressed treats back navigation as unavailable.
     */
    boolean wasPageOk = true;


    /**
     * Enables menu item 16. It needs the configured latest version to be above this build's
     * version and an upgrade to be due.
     */
    public static boolean canUpgradeApp() {
        return !WebSite.isOldVersion() && BackgroundForUpgradeApp.isUpgradeDue(1);
    }

    /**
     * Runs menu id id for any activity. It returns true when the item is consumed, and false for
     * unknown ids, for id 12, and when an exception is thrown. While the app state is not active,
     * the finally block sends an install event tagged with actionEnum. For example, id 2 sends
     * "1120_men_close", and ids that set no tag send "_men".
     */
    public static boolean handleMenuAction(int id, final Activity activity) {
        // Read once, so the branch choices and the final install event all use the same state even
        // if it changes during the action.
        boolean sendInstallerEvent = !CyviFenApplication.appState.isActive();
        String actionEnum = "_men";
        try {
            switch (id) {
                // Remove. While inactive, it opens the Remove screen with request code -2. When
                // features are disabled, it starts removal directly. Otherwise it shows the
                // uninstall page in the shared WebView on the UI thread.
                case 1: {
                    exitOnBack = true;
                    if (sendInstallerEvent) {
                        actionEnum = 1110 + "_men" + "_remove";
                        Intent intent = new Intent(activity, Remove.class);
                        // The Remove screen is told no password is needed when the app is
                        // inactive, no password is set, or the detector has not fired.
                        if (!CyviFenApplication.appState.isActive() ||
                                !CyviFenApplication.hasPassword() ||
                                !AppsDetector.detector.isDetected()) {
                            intent.setAction("ACTION_NO_PASSWORD_NEEDED");
                        }
                        Utils.startActivityWithRequest(activity, intent, -2);
                    } else if (!CyviFenApplication.features.isEnabled()) {
                        Remove.startRemoval(activity);
                    } else {
                        try {
                            activity.runOnUiThread(() -> showUninstallScreen());
                        } catch (Throwable ignored) {
                        }
                    }
                    return true;
                }
                // Close. While inactive, it drops the installation flow's activity reference
                // before finishing, then stops the VPN and re-arms the installation loader and
                // automation. While active, it only closes the activity and keeps the VPN client
                // running.
                case 2: {
                    if (sendInstallerEvent) {
                        try {
                            actionEnum = 1120 + "_men" + "_close";
                            if (activity instanceof InstallationFlow)
                                ((InstallationFlow) activity).clearActivityRef();
                            try {
                                activity.finish();
                            } catch (Throwable ignored) {

                            }

                            CyviFenApplication.instance.stopVpn();
                            InstallationFlow.showLoader = true;
                            FrontOfInstallationAutomation.setActive(true);

                        } catch (Exception ignored) {

                        }
                    } else
                        closeActivity(activity, false); // do not stop the client
                    return true;
                }
                // Offers the custom ROM dialog only while no custom ROM is available. Otherwise it
                // just finishes the caller.
                case 3: {
                    if (!CustomRomManager.isCustomRomAvailable()) {
                        CustomRomDialog.show(activity);
                    } else {
                        activity.finish();
                    }
                    return true;
                }
                case 4: // reload web page
                    // reloadWebSite casts the activity to WebSite, so other callers are ignored
                    // here.
                    if ((activity instanceof WebSite)) {
                        try {
                            activity.runOnUiThread(() -> reloadWebSite(activity));
                        } catch (Throwable ignored) {
                        }
                    }
                    return true;


                case 5: {
                    // If the admin policy is already enabled, it only shows the admin message. If
                    // neither the policy nor device admin is on, it opens the admin screen.
                    if (AdminActivity.AdminPolicyHelper.isAdminEnabled()) {
                        Toast.makeText(activity, SetAdmin.getAdminMessage(), Toast.LENGTH_LONG).show();
                    } else if (!CyviFenApplication.isDeviceAdmin()) {
                        Intent intent = new Intent(activity, AdminActivity.class);
                        Utils.startActivitySimple(activity, intent);
                    }
                    return true;
                }
                case 6: {
                    ManufacturerFeaturesManager.getInstance().showCertificateDialog(activity, 1);
                    return true;
                }
                case 7: {
                    try {
                        // An empty package name means there is no manufacturer manager, so nothing
                        // happens. An installed manager only triggers a feature refresh, and a
                        // missing one is installed if the manager says it should activate.
                        String packageName = getManagerPackageName();
                        if (!Utils.isEmptyString(packageName)) {
                            if (Utils.isPackageInstalled(packageName)) {
                                CyviFenApplication.features.refresh();
                            } else if (ManufacturerFeaturesManager.getInstance().shouldActivate(true, true)) {
                                // check if manufacturer app can be downloaded
                                Worker.install(packageName, activity);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                case 8: {
                    // While active, it records the action time, which keeps isActionStale false
                    // for the next 10 seconds.
                    if (sendInstallerEvent) {
                        actionEnum = 1150 + "_men" + "_NFC";
                    } else {
                        updateActionTime();
                    }
                    updateSettings(activity);
                    return true;
                }
                case 9: {
                    Manager.sendAction("SHARE_LOGS_ACTION", null, false);
                    return true;
                }
                case 12:
                    // The logs are resent, but false is returned, so the item is not reported as
                    // consumed.
                    Manager.sendAction("RESEND_LOGS_ACTION", null, false);
                    return false;

                // Ids 13 and 14 are consumed with no action. Their menu flags are always "0".
                case 13:
                    return true;
                case 14:
                    return true;
                case 15: {
                    Utils.startActivitySimple(activity, new Intent(activity, ShowBlockNotifications.class));
                    return true;
                }
                case 16: {
                    // When there is no newer version, it only closes the menu. This goes through
                    // the static instance, so a WebSite must have been created.
                    if (isOldVersion()) {
                        instance.closeOptionsMenu();
                    } else {
                        Manager.sendCommand("update_application", null);
                        Toast.makeText(activity, R.string.notifiy_update_version, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                case 17: {
                    Utils.noopSetFlag(true);
                    return true;
                }
                case 18: {
                    Utils.startActivitySimple(activity, new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.help-center.example/")));
                    return true;
                }


                // Ids with no case are matched against debugIds. A match runs the Runnable at the
                // same index on a new thread.
                default:
                    // check if this is one of the action id's in the array
                    if (debugIds != null && extraActions != null) {
                        for (int i = 0; i < debugIds.length; i++) {
                            if (id == debugIds[i] && extraActions.length >= i && extraActions[i] != null) {
                                new Thread(extraActions[i]).start();
                                return true;
                            }
                        }
                    }
                    if (sendInstallerEvent) {
                        actionEnum = 1140 + "_men" + "_DEFAULT";
                    }
                    return false;

            }
        } catch (Exception ex) {
            // Failures inside any case end here with false. The finally block below still sends
            // the install event.
            return false;
        } finally {
            if (sendInstallerEvent) {
                InstallationFlow.sendInstallEvent(actionEnum);
            }
        }
    }

    public static Intent newIntentSimple(Context context, int flag) {
        // Builds an intent with no auto-login, so no login or usage extras are added.
        return newIntentNoLogin(context, flag, false);
    }

    public static Intent newIntent(Context context, int flag, String nextAction, boolean noLoginExtraData) {
        return newIntent(context, flag, nextAction, noLoginExtraData, null);
    }

    public static Intent newIntent(Context context, int flag, String nextAction, boolean noLoginExtraData, String serverGroup) {
        // FLAG_ACTIVITY_NO_HISTORY is added to the caller's flags whenever Utils.isUseFlagEnabled
        // returns true.
        Intent intent = new Intent(context, WebSite.class).setFlags(flag | (Utils.isUseFlagEnabled() ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0));
        if (nextAction != null) {
            // composeUrl needs "auto_login" together with IS_PARENT_APP, ADMIN_APP_ID and
            // ADMIN_APP_PASSWORD. If either stored credential is missing, it throws and falls back
            // to an empty URL.
            intent.putExtra("auto_login", nextAction);

            String password = PrefsStore.getString("ADMIN_APP_PASSWORD", null);
            String id = PrefsStore.getString("ADMIN_APP_ID", null);
            boolean isParentApp = CyviFenApplication.features.isParentApp();
            intent.putExtra("IS_PARENT_APP", isParentApp);
            if (password != null) {
                intent.putExtra("ADMIN_APP_PASSWORD", password);
            }
            if (id != null) {
                intent.putExtra("ADMIN_APP_ID", id);
            }

            // Usage is sent in whole minutes. For example, a weekTimeMillis of 7,200,000 becomes
            // 120 and a dayTimeMillis of 59,999 becomes 0. With no usage data, both are 0.
            if (!noLoginExtraData) {
                long weekMinutes = 0;
                long dayMinutes = 0;
                if (AppsDetector.usage != null) {
                    weekMinutes = (int) (AppsDetector.usage.times.weekTimeMillis / (1000 * 60));
                    dayMinutes = (int) (AppsDetector.usage.times.dayTimeMillis / (1000 * 60));
                }

                intent.putExtra("day_time_use", dayMinutes);
                intent.putExtra("week_time_use", weekMinutes);

            }

        }
        if (!TextUtils.isEmpty(serverGroup)) {
            // loadPage only applies dest_server when debugging is enabled.
            intent.putExtra("dest_server", serverGroup);
        }
        return intent;
    }

    public static Intent newIntentNoLogin(Context context, int flag, boolean noLoginExtraData) {
        return newIntent(context, flag, null, noLoginExtraData);
    }


    /**
     * Picks the URL source in this order: a non-empty urlStr, a deep-link "a" parameter, a
     * client_single_page extra, then the auto-login dashboard, and finally the login form.
     * Deep-link and single-page results return early with the URL_PARAMS entries and
     * HashUtil.joinParams(null). The other sources go on to the second stage, which appends
     * auto-login or device parameters. Any failure in the first stage returns urlStr unchanged.
     */
    private String composeUrl(final String urlStr) {
        String url;
        boolean hasTimesExtras = false;
        String timeExtras = "";
        boolean hasAutoLogin = false;
        String id = null;
        String password = null;
        try {
            // Reset on every call, so a password posted by an earlier auto-login is not posted
            // again with a later URL.
            postData = null;

            long dayTimeMinutes = intent.getLongExtra("day_time_use", -1);
            long weekTimeMinutes = intent.getLongExtra("week_time_use", -1);
            // -1 marks a missing extra. For example, day 30 and week -1 still send both values,
            // with week sent as 0.
            hasTimesExtras = dayTimeMinutes >= 0 || weekTimeMinutes >= 0;

            if (hasTimesExtras) {
                dayTimeMinutes = Math.max(dayTimeMinutes, 0);
                weekTimeMinutes = Math.max(weekTimeMinutes, 0);
                timeExtras = HashUtil.keyValue("day_time_use", String.valueOf(dayTimeMinutes)) +
                        HashUtil.keyValue("week_time_use", String.valueOf(weekTimeMinutes));
            }

            if (!Utils.isEmptyString(urlStr)) {
                url = urlStr;
            } else {
                String singlePage = intent.getStringExtra("client_single_page");
                StringBuilder additionalUrlParams = new StringBuilder();
                try {
                    // Values are cast to String. A non-String value throws here, and the error is
                    // logged; the entries already appended stay in the URL.
                    HashMap hashMap = (HashMap) intent.getSerializableExtra("URL_PARAMS");
                    if (hashMap != null) {
                        for (String key : (Set<String>) hashMap.keySet()) {
                            additionalUrlParams.append(HashUtil.keyValue(key, (String) hashMap.get(key)));
                        }
                    }
                } catch (Throwable ex) {
                    AppLogger.log("WebSite", "AdditionalUrlParams " + ex);
                }
                Uri uri = intent.getData();
                // A deep-link query parameter "a" takes precedence over the single-page and login
                // extras.
                String a = uri != null ? uri.getQueryParameter("a") : null;
                boolean isPage = true;
                if (a != null) {
                    // unknown targets keep the given url
                    url = urlStr;
                    if (a.equals("apps_store/draw_app")) {
                        // draw_app needs package_name. Without it, the URL stays as the input.
                        String packageName = uri.getQueryParameter("package_name");
                        if (packageName != null) {
                            url = HashUtil.buildPath("apps_store", "draw_app", "package_name", packageName);
                        }
                    } else if (a.equals("apps_store/main")) {
                        url = HashUtil.buildPath("apps_store", "main");
                    }
                } else if (singlePage != null) {
                    if (singlePage.equals("apps_store")) {
                        String appToOpen = "main";
                        if (intent.hasExtra("package_name")) {
                            // A package name is folded into the page segment, so buildPath
                            // receives "draw_app&package_name=<pkg>" as a single value.
                            appToOpen = "draw_app&package_name=" + intent.getStringExtra("package_name");
                        }
                        url = HashUtil.buildPath("apps_store", appToOpen);
                    } else {
                        url = HashUtil.buildPath("client_single_page", singlePage);
                    }
                } else {
                    // Login URLs are not pages, so they skip the early return and continue to the
                    // parameter stage below.
                    isPage = false;
                    hasAutoLogin = intent.hasExtra("auto_login");
                    if (!hasAutoLogin) {
                        url = HashUtil.buildPath("login_form", null);
                    } else if (!(intent.hasExtra("IS_PARENT_APP") && intent.hasExtra("ADMIN_APP_ID") && intent.hasExtra("ADMIN_APP_PASSWORD")))
                        throw new Exception("WebSite-ComposeUrl: need to do auoto login but missing data");
                    else {
                        id = intent.getStringExtra("ADMIN_APP_ID");
                        password = intent.getStringExtra("ADMIN_APP_PASSWORD");
                        String accountType;
                        boolean isParentApp = intent.getBooleanExtra("IS_PARENT_APP", false);
                        // Parent apps log in to "admin_dashboard" with ty=admin. All other apps
                        // use "device_dashboard" with ty=device.
                        if (isParentApp) {
                            accountType = "admin";
                        } else {
                            accountType = "device";
                        }

                        url = HashUtil.buildPath(accountType + "_dashboard", "main", "client_login", "1", "ty", accountType);
                    }
                }
                if (isPage) {
                    try {
                        return url + additionalUrlParams + HashUtil.joinParams(null);
                    } catch (Exception ex) {
                        startUrl = "";
                        return url;
                    }
                }
            }
        } catch (Exception ex) {
            startUrl = "";
            return urlStr;
        }

        try {
            // Auto-login appends next, the usage minutes and id, then returns without the device
            // parameters added below.
            if (hasAutoLogin) {
                url += HashUtil.keyValue("next", intent.getStringExtra("auto_login"));
                url += timeExtras;

                ArrayList<Utils.StringPair> params = new ArrayList<>();
                params.add(new Utils.StringPair("id", id));
                url += HashUtil.joinParams(params);

                // the password is posted unless debugging
                String pass = HashUtil.keyValue("p", password);
                boolean isDebug = intent.getBooleanExtra("is_debug", false);
                // With is_debug set, "p" is appended to the URL. Otherwise it is kept in postData,
                // and loadPage sends it as the POST body.
                if (isDebug)
                    url += pass;
                else
                    postData = pass;
                return url;
            }

            // Usage minutes are also appended for a given urlStr and the login form, but not for
            // page URLs.
            if (hasTimesExtras) {
                url += timeExtras;
            }

            // Device parameters are appended with a leading "&", so url must already contain a
            // query string from buildPath or urlStr.
            url += "&" + "hardware_id" + "=" + DeviceInfo.getHardwareId();
            url += "&" + "distributor" + "=" + "examplevendor";
            url += "&" + "app_version" + "=" + "41.41";
            url += "&" + "lang" + "=" + Utils.getLanguage();
            // k is the MD5 hex of the same hardware id and version appended above plus a fixed
            // suffix, so the receiver can check those two values.
            url += "&" + "k" + "=" + Utils.md5HexOfString(DeviceInfo.getHardwareId() + "41.41" + "SALT_PLACEHOLDER");
        } catch (Exception ex) {
            // keep the url composed so far
        }
        // Cleared so later loads rebuild the URL from the intent instead of reusing the launch
        // URL.
        startUrl = "";
        return url;
    }


    private void loadPage(final boolean clearCookies)
    {
        try {
            // Without device admin or the admin policy, and with features enabled, it opens admin
            // setup and closes instead of loading. onResume runs the same check.
            if (!CyviFenApplication.isDeviceAdmin() && !AdminActivity.AdminPolicyHelper.isAdminEnabled() && CyviFenApplication.features.isEnabled()) {
                openAdminSetup();
                finish();
            } else {

                setProgressBarVisibility(true);
                try {
                    // The error layout is hidden and the splash is shown before loading. The page
                    // listener hides the splash again when the load finishes or fails.
                    errorLayout.setVisibility(View.GONE);
                    splashLayout.setVisibility(View.VISIBLE);
                } catch (Throwable e) {
                    AppLogger.log("WebSite", "on WebSite GoToFiltrationWebPage 1: got error " + e);
                }
                hasError = false;

                // Attaches the listener and download handler, and optionally clears session
                // cookies. It must run before any load so the new listener sees this load.
                loadFiltrationPage(clearCookies);

                // LOAD_LOCAL_HTML shows a screen file instead of a URL. Without fileName, this
                // throws and the catch below logs it.
                if (action.equals("LOAD_LOCAL_HTML")) {
                    String fileName = intent.getStringExtra("fileName");
                    Log.d("mk_d : " + WebSite.class.getSimpleName(), "GoToFiltrationWebPage - fileName: " + fileName);
                    if (TextUtils.isEmpty(fileName))
                        throw new Exception("action is " + "LOAD_LOCAL_HTML" + ", but no fileName");

                    String param = intent.getStringExtra("param");
                    // This may wait about a second (10 × 100 ms) for a download before showing
                    // anything.
                    ServerScreen.showScreen(fileName, WebSite.webView, param);

                } else {
                    loadedUrl = composeUrl(startUrl);

                    if (NsVpnClient.isDebugEnabled() && intent.hasExtra("dest_server")) {
                        String destServer = intent.getStringExtra("dest_server");
                        if (!TextUtils.isEmpty(destServer)) {
                            loadedUrl = loadedUrl.replace("www", destServer);
                        }
                    }

                    if (intent.getBooleanExtra("is_debug", false)) {
                        Log.d("mk_d" + ": " + WebSite.class.getSimpleName(), "GoToFiltrationWebPage" + " - " + "Url" + ": " + loadedUrl);
                    }

                    webView.getSettings().setDomStorageEnabled(true);

                    if (postData != null) {
                        webView.postUrl(loadedUrl, postData.getBytes());
                    } else {
                        webView.loadUrl(loadedUrl);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("mk_d : " + WebSite.class.getSimpleName(), "GoToFiltrationWebPage" + " got error: " + Log.getStackTraceString(e));
            AppLogger.log("WebSite", "on WebSite GoToFiltrationWebPage: got error " + e);
        }
    }

    void openAdminSetup() {
        // Does nothing once device admin is granted. A null admin intent is also ignored.
        if (CyviFenApplication.isDeviceAdmin())
            return;
        try {
            Intent intent = SetAdmin.buildAdminIntent();
            if (intent != null)
                Utils.startActivitySimple(this, intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the pending auto-login when its next action names this request id. For example, "42"
     * matches "...device_request_id=42...". Later loads then use the login form.
     */
    public void removeAutoLogin(String extraAutoLogin) {
        if (intent != null && intent.hasExtra("auto_login")) {
            String nextAction = intent.getStringExtra("auto_login");
            if (nextAction != null) {
                if (nextAction.contains("device_request_id=" + extraAutoLogin))
                    intent.removeExtra("auto_login");
            }
        }
    }


    /**
     * Takes a View so it can serve as a layout click handler. It reloads without clearing cookies.
     */
    public void LoadAgain(View v) {
        loadPage(false);
    }

    public void reload()
    {
        // The error flag is cleared before reloading, so onPageLoaded shows the WebView if the
        // reload succeeds.
        hasError = false;
        if(pendingUrl != null)
        {
            final String url = pendingUrl;
            pendingUrl = null;
            // POSTs postData when it is set, so an auto-login retry sends the password body again.
            if(postData == null)
                webView.loadUrl(url);
            else
                webView.postUrl(url, postData.getBytes());
        }
        else {
            webView.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK applies consent. The removal screen started with code
        // -2 and other results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            try
            {
                ConsentManager.apply(true, true);
            }
            catch(Exception ex)
            {

            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back navigation is treated as unavailable after a failed page, or when
        // DEBUG_ALLOW_BACKGROUND is set.
        boolean canGoBack = wasPageOk && !AppConfig.isFlagSet(PrefKeys.DEBUG_ALLOW_BACKGROUND);
        // With no permanent menu key, the back key opens the menu instead. This happens while
        // attached, after an error or when back navigation is unavailable, unless a remove action
        // set exitOnBack.
        if(useBackButtonForMenu && attached && (hasError || !canGoBack) && !exitOnBack)
        {
            openOptionsMenuSafely();
            return;
        }


        if(webView != null) {
            // check if should go forward or back
            int steps = getBackSteps(webView);

            // steps to back
            if(steps != 0) {
                // After a failed page with exitOnBack set, it restarts a fresh WebSite in a new
                // task from the application context instead of moving through history.
                if ((!wasPageOk) && exitOnBack) {
                    finish();
                    Intent newIntent = WebSite.newIntentSimple(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK);
                    Utils.startActivitySimple(CyviFenApplication.instance.getApplicationContext(), newIntent);
                }
                else
                {
                    // steps is negative, so this moves back past entries that differ only in their
                    // t and k parameters.
                    webView.goBackOrForward(steps);
                }
                exitOnBack = false;
                return;
            }
        }

        // With no usable history step, the default back handling runs.
        super.onBackPressed();
    }

    private static int getBackSteps(WebView webView)
    {
        // Returns 0 or a negative offset. For example, with the current index at 3, entries 2 and
        // 1 match the current URL and entry 0 differs, so backIndex ends at 0 and steps is -3.
        int steps = 0;

        // get history
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIndex = history.getCurrentIndex();

        // skip entries that differ from the current page only by the "t" and "k" params
        int backIndex;
        // If every earlier entry matches, backIndex ends at -1. canGoBackOrForward then rejects
        // the offset and 0 is returned.
        for(backIndex = currentIndex - 1; backIndex >= 0; backIndex--)
        {
            if(!Utils.equalsIgnoringParams(webView.getOriginalUrl(), (history.getItemAtIndex(backIndex)).getOriginalUrl(), "t", "k"))
                break;
        }

        // check if supports back or forward
        if(webView.canGoBackOrForward(backIndex - currentIndex))
            steps = backIndex - currentIndex;

        return steps;
    }

    private void openOptionsMenuSafely() {
        // The Configuration returned by getResources is changed in place and must be restored
        // afterwards.
        Configuration config = getResources().getConfiguration();
        int current = config.screenLayout;
        // on screens above large, temporarily report a large screen while opening the menu
        if ((current & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // This replaces the whole screenLayout, including its non-size bits. The catch lets
            // the original value be restored even if opening fails.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            try {
                super.openOptionsMenu();
            } catch (Exception ex) {
            }
            config.screenLayout = current;
        } else {
            super.openOptionsMenu();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for MessengerService messages. onDestroy unregisters it.
        MessengerService.register(this);
        instance = this;

        try {
            // With lastPauseTime at 0, the first onResume finds more than a minute has passed and
            // loads with session cookies cleared.
            lastPauseTime = 0;
            lastResumeTime = System.currentTimeMillis();

            // Window features must be requested before setContentView below.
            requestWindowFeature(Window.FEATURE_PROGRESS);

            setIntentAndAction(getIntent());

            Bundle extras = intent.getExtras();

            setContentView(R.layout.custom_web);

            progressBar = findViewById(R.id.progressbar_Horizontal);
            splashLayout = findViewById(R.id.splash_screen_layout);

            webView = findViewById(R.id.webview);
            errorLayout = findViewById(R.id.webview_error);
            loadedUrl = "";

            startUrl = "";
            dontAddParams = false;
            // Local HTML launches skip the launch URL and the menu hint.
            if (!action.equals("LOAD_LOCAL_HTML")) {
                if (extras != null) {
                    // The key is String.valueOf(WebSite.class) + ".url", which is "class
                    // com.cyvifen.android.netsvpn.WebSite.url". Senders must build it the same
                    // way.
                    startUrl = extras.getString(String.valueOf(WebSite.class) + ".url");
                    dontAddParams = extras.getBoolean("DontAddParams");
                }


                try {
                    menuReminderCount = PrefsStore.getInt("TimesPopedMenuReminder", 0);
                    int resId = 0;
                    if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                        useBackButtonForMenu = true;
                        resId = R.string.use_back_button_for_menu;
                    } else {
                        useBackButtonForMenu = false;
                        resId = R.string.use_settings_button_for_menu;
                    }

                    // The hint is shown at most three times across launches. For example, a stored
                    // count of 2 shows it once more and stores 3.
                    if (menuReminderCount < 3) {
                        Toast.makeText(CyviFenApplication.instance, resId, Toast.LENGTH_LONG).show();
                        menuReminderCount++;
                        PrefsStore.getInstance().putInt("TimesPopedMenuReminder", menuReminderCount);
                    }


                } catch (Throwable e) {

                }
            }

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setCurrentScreen(this, this.getLocalClassName(), null /* class override */);

            // All setup failures are swallowed. If the views were not found, loadPage's own catch
            // logs the later errors.
            Skap.ConnectIfNeeded();
        } catch (Throwable ex) {

        }
    }


    private void setIntentAndAction(Intent newIntent) {
        // Clears wasFinished, so onResume reloads the launch intent only once after closeActivity.
        wasFinished = false;
        intent = newIntent;
        action = newIntent.getAction();
        if (action == null)
            action = "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the intent and action are replaced. The next onResume reloads only for
        // LOAD_LOCAL_HTML, reloadOnResume, or a pause longer than a minute.
        super.onNewIntent(intent);
        setIntentAndAction(intent);
    }

    private void sendUserStatus(boolean userInApp, boolean markPageOk) {
        // Broadcasts USER_IN_APP with the SEND_DATA action. With markPageOk, it also marks the
        // page as good, so the next pause sends no "left" status.
        try {
            Intent intent = new Intent();
            intent.putExtra("USER_IN_APP", userInApp);
            intent.setAction("com.android.activity.SEND_DATA");
            sendBroadcast(intent);
            if (markPageOk) {
                pageLoadedOk = true;
            }
        } catch (Throwable e) {
            AppLogger.log("WebSite", "On 'CreateIntentAndSend' " + e);
        }
    }

    public static boolean isResumedSincePause() {
        // Compares wall-clock times. It is false before the first onCreate, because lastResumeTime
        // starts at -1 and lastPauseTime at 0.
        return lastResumeTime > lastPauseTime;
    }

    // true when the configured version is not newer than this build
    public static boolean isOldVersion() {
        // For example, "4141" counts as old and "4142" does not. A missing or non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(AppConfig.getInstance().getString(PrefKeys.LATEST_VERSION_CODE)) <= 4141;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    public static boolean isActionStale() {
        // Uses elapsedRealtime, so wall-clock changes do not affect it. The action is stale when
        // more than 10,000 ms have passed since updateActionTime.
        return (SystemClock.elapsedRealtime() - lastActionTime) > 10 * 1000;
    }

    public static void updateActionTime() {
        lastActionTime = SystemClock.elapsedRealtime();
    }

    public static void updateSettings(Activity activity) {
        try {
            // Outside debug mode, the update is refused and the menu closed until AppConfig
            // reports ten minutes have passed.
            if (!NsVpnClient.isDebugEnabled() && !AppConfig.hasElapsed(10 * 1000 * 60)) {
                activity.closeOptionsMenu();
            } else {
                Manager.sendCommand("ACTION_UPDATE_ALL_SETTINGS", null);
                Toast.makeText(activity, R.string.notifiy_update_settings, Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes the activity and stops the VPN if asked. A null activity skips the close, but
     * stopClient still applies.
     */
    public static void closeActivity(Activity activity, boolean stopClient) {
        if (activity != null) {
            if (activity instanceof WebSite) {
                wasFinished = true;
            }
            try {
                // Activities that do not use back as their menu key get a back press first, then
                // finish.
                if (activity instanceof HiddenActivity && !((HiddenActivity) activity).useBackButtonForMenu) {
                    activity.onBackPressed();
                }
            } catch (Throwable ignored) {
            }
            try {
                activity.finish();
            } catch (Throwable ignored) {
            }
        }
        if (stopClient) {
            CyviFenApplication.instance.stopVpn();
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Invalidating on open makes onPrepareOptionsMenu rebuild the items from the current state
        // on every open.
        invalidateOptionsMenu();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Rebuilt from scratch. Ids whose flag is not "0" are added with their title, in
            // HashMap iteration order, since every item has order 0.
            menu.clear();
            HashMap enabled = buildMenuEnabled();
            HashMap titles = buildMenuTitles();
            for (Object entry : enabled.entrySet()) {
                Map.Entry pair = (Map.Entry) entry;
                if (!((String) pair.getValue()).equals("0"))
                    menu.add(0, (Integer) pair.getKey(), 0, (String) titles.get(pair.getKey()));
            }
        } catch (Exception ex) {
        }

        return super.onPrepareOptionsMenu(menu);

    }

    private HashMap buildMenuTitles() {
        // Title ids must match the handleMenuAction cases and the ids in buildMenuEnabled. Debug
        // ids get "Debug" plus their index.
        HashMap hashMap = null;
        try {
            hashMap = new HashMap();

            hashMap.put(13, "Debug");

            if (debugIds != null) {
                for (int i = 0; i < debugIds.length; i++) {
                    hashMap.put(debugIds[i], "Debug" + i);
                }
            }

            hashMap.put(14, "Recovery All Images");
            hashMap.put(3, this.getResources().getString(R.string.menu_item_activate_owner));
            hashMap.put(4, this.getResources().getString(R.string.menu_reload_site));

            hashMap.put(12, this.getResources().getString(R.string.menu_resend_logs));
            hashMap.put(9, this.getResources().getString(R.string.menu_share_logs));
            hashMap.put(8, this.getResources().getString(R.string.menu_update_settings));
            hashMap.put(7, this.getResources().getString(R.string.menu_download_knox_plugin));
            hashMap.put(5, this.getResources().getString(R.string.menu_enable_admin));
            hashMap.put(6, this.getResources().getString(R.string.menu_install_certificate));

            hashMap.put(1, this.getResources().getString(R.string.menu_remove));
            hashMap.put(2, this.getResources().getString(R.string.menu_close_menu));
            hashMap.put(15, this.getResources().getString(R.string.block_notification_string));
            hashMap.put(16, this.getResources().getString(R.string.menu_upgrade));

            hashMap.put(17, this.getResources().getString(R.string.menu_item_install_apps_store_shortcut));
            hashMap.put(18, this.getResources().getString(R.string.menu_item_help_center_rimon));

        } catch (Exception ex) {

        }
        return hashMap;
    }

    /**
     * Each menu id maps to "1" (shown) or "0" (hidden), mostly based on whether the app state is
     * active. If an exception is thrown partway, the entries added so far are returned.
     */
    public static HashMap buildMenuEnabled() {
        ManufacturerFeaturesManager manager = ManufacturerFeaturesManager.getInstance();
        final boolean active = CyviFenApplication.appState.isActive();
        HashMap hashMap = null;
        try {
            hashMap = new HashMap();
            hashMap.put(1, "1");
            hashMap.put(4, active ? "1" : "0");

            hashMap.put(2, "1");
            hashMap.put(6, active ? "1" : "0");
            hashMap.put(13, "0");
            if (debugIds != null) {
                for (int i = 0; i < debugIds.length; i++) {
                    hashMap.put(debugIds[i], "0");
                }
            }
            hashMap.put(14, "0");
            // Activate owner is shown only on a supported ROM with no custom ROM available yet and
            // no active manufacturer manager.
            hashMap.put(3, (active && CustomRomManager.isRomSupported() && !CustomRomManager.isCustomRomAvailable() && !manager.isManagerActive()) ? "1" : "0");
            hashMap.put(12, active && NsVpnClient.isDebugEnabled() ? "1" : "0");
            hashMap.put(9, NsVpnClient.isDebugEnabled() ? "1" : "0");
            // && binds tighter than ||, so the item shows when active, when debugging, or when ten
            // minutes have passed and the last action is stale.
            hashMap.put(8, (active || NsVpnClient.isDebugEnabled() || AppConfig.hasElapsed(10 * 1000 * 60) && isActionStale() ? "1" : "0"));

            hashMap.put(7, (active && shouldShowMenu() ? "1" : "0"));

            hashMap.put(5, (active && !CyviFenApplication.isDeviceAdmin() ? "1" : "0"));

            hashMap.put(15, active ? "1" : "0");
            hashMap.put(16, active && canUpgradeApp() ? "1" : "0");
            // The shortcut item needs the app active, the APPS_STORE_SHORTCUT flag set and the
            // command runner running.
            hashMap.put(17, (active && AppConfig.isFlagSet(PrefKeys.APPS_STORE_SHORTCUT) && CommandRunner.runner.isRunning() ? "1" : "0"));
            // The help center item is always hidden here, although handleMenuAction still handles
            // id 18.
            hashMap.put(18, "0");

        } catch (Exception ex) {
        }
        return hashMap;
    }

    public static boolean shouldShowMenu() {
        // check if should add the manager option, no manager if protected

        if (CyviFenApplication.isProtected())
            return false;

        String packageName = getManagerPackageName();
        // With a known manager package, the item shows while the manager is not installed or
        // features are disabled. Protected devices never show it.
        return ((packageName.length() > 0) && (
                !Utils.isPackageInstalled(packageName) || !CyviFenApplication.features.isEnabled())
        );
    }

    public static String getManagerPackageName() {
        ManufacturerFeaturesManager manager = ManufacturerFeaturesManager.getInstance();
        // Returns "" unless one of the two manager checks passes. Callers treat "" as having no
        // manager.
        return (SamsungHelper.isSamsungManaged(manager) || ManufacturerFeaturesManager.isLgManagerActive()) ? manager.getManagerPackage() : "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessengerService.unregister(this);
    }

    @Override
    protected void onPause() {
        // A failed page broadcasts USER_IN_APP false when leaving, matching the true sent in
        // onResume.
        if(!pageLoadedOk)
        {
            sendUserStatus(false, false);
        }
        super.onPause();
        lastPauseTime = System.currentTimeMillis();
        // Saved after super.onPause, together with the pause time, for the back handling and the
        // one-minute reload rule.
        wasPageOk = pageLoadedOk;
    }

    @Override
    protected void onResume() {
        boolean pageOk = pageLoadedOk;
        // After a failed load, it records the failure for back handling and sets pageLoadedOk
        // again through sendUserStatus(true, true).
        if (!pageOk) {
            wasPageOk = pageOk;
            sendUserStatus(true, true);
        }
        // After closeActivity, it goes back to the activity's launch intent rather than the last
        // one set.
        if (wasFinished) {
            setIntentAndAction(getIntent());
        }
        try {
            super.onResume();
            lastResumeTime = System.currentTimeMillis();
            if (webView == null) {
                webView = findViewById(R.id.webview);
            }
            if (!CyviFenApplication.isDeviceAdmin() && !AdminActivity.AdminPolicyHelper.isAdminEnabled() && CyviFenApplication.features.isEnabled()) {
                openAdminSetup();
                finish();
                return;
            }
            // During the owner activation process, it hands off to the custom ROM launcher and
            // closes.
            if (OwnerJs.isOnActivateOwnerProcess(false)) {
                CustomRomLauncher.launch(null);
                finish();
                return;
            }
            // reload the page with cleared session cookies after a minute in the background
            if (lastPauseTime + 60000 < System.currentTimeMillis()) {
                firstLoad = false;
                loadPage(true);
            } else if (reloadOnResume || action.equals("LOAD_LOCAL_HTML")) {
                loadPage(false);
            }
        } catch (Throwable e) {
            AppLogger.log("WebSite", "on WebSite onResume: got error " + e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;
        try {
            // The menu is closed whether the action succeeds or throws. A throw is reported as not
            // handled.
            retVal = handleMenuAction(item.getItemId(), this);
        } catch (Throwable ex) {
            closeOptionsMenu();
            return false;
        }
        closeOptionsMenu();

        return retVal;
    }

    private void loadFiltrationPage(boolean clearCookies) {
        try {
            String singlePage = intent.getStringExtra("client_single_page");
            // The apps store page makes the WebView visible before loading, instead of waiting for
            // onPageLoaded.
            if (singlePage != null && singlePage.equals("apps_store")) {
                webView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            AppLogger.logError("WebSite", "GoToFiltrationWebPage - " + " Error: " + e);
        }
        WebViewHelper.PageListener listener = new WebViewHelper.PageListener(this){
            @Override
            public void onPageLoaded(WebView view, String url) {
                // Each load result closes the splash.
                splashLayout.setVisibility(View.GONE);
                // With WITH_LOADRE, listeners are sent [1 for success or 0 for error, BlockType or
                // -1]. If the load failed, this activity also closes.
                if(intent.hasExtra("WITH_LOADRE")){
                    int blockType = intent.getIntExtra("BlockType", -1);
                    ArrayList al = new ArrayList(2);
                    al.add(hasError ? 0 : 1);
                    al.add(blockType);
                    MessengerService.send(MessengerService.MSG_WEB_PAGE_FINISHED, al, null);

                    if (hasError)
                    {
                        errorLayout.setVisibility(View.GONE);
                        finish();
                    }
                }
                // A failed load leaves the WebView hidden and keeps Remove.pendingRemoval for a
                // later successful load.
                if (hasError)
                    return;
                WebSite.webView.setVisibility(View.VISIBLE);
                // A pending removal exposes a JsObject as "javaObject" and passes a generated code
                // to the page's use_temporarily_code function.
                if (Remove.pendingRemoval) {
                    JsObject object = new JsObject(WebSite.instance);
                    webView.addJavascriptInterface(object, "javaObject");
                    webView.loadUrl("javascript:use_temporarily_code(" + BlockerPopupService.generateCode() + ");");
                }
                Remove.pendingRemoval = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebSite.webView.setVisibility(View.GONE);
                WebSite.progressBar.setVisibility(View.GONE);
                WebSite.splashLayout.setVisibility(View.GONE);
                // A cache miss is handled as a back press instead of an error, so hasError and
                // pageLoadedOk stay as they were.
                if (description.equals("net::ERR_CACHE_MISS")) {
                    WebSite.this.onBackPressed();
                    return;
                }
                pageLoadedOk = false;
                sendUserStatus(true, false);
                // The error layout and toast appear only while connected. hasError is set in
                // either case.
                if(WebViewHelper.isConnected(webView))
                {
                    errorLayout.setVisibility(View.VISIBLE);
                    AppLogger.log("WebSite","onReceivedError " + errorCode + (" ") + description + (" ") + failingUrl);
                    try {
                        Toast.makeText(CyviFenApplication.instance, description, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                }
                hasError = true;
            }
        };

        // Must run on every load, so the new listener, which reads this activity's intent and
        // hasError, replaces the previous one.
        WebViewHelper.setup(webView, listener, progressBar, this, errorLayout, splashLayout);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimetype, contentLength));

        if(clearCookies) {
            // Cookie clearing is asynchronous. The callback only logs whether it succeeded.
            CookieManager.getInstance().removeSessionCookies(value -> logReceiveValue(value));
        }
        // Any pending reloadOnResume request is satisfied by this load.
        reloadOnResume = false;

    }

    private static void startDownload(String url, String userAgent, String contentDisposition, String mimetype,
                                      long contentLength) {
        // Downloads are not fetched in-app. The URL goes to an ACTION_VIEW handler started from
        // the static instance, and the other arguments are ignored.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Utils.startActivitySimple(instance, intent);
    }

    private static void logReceiveValue(Boolean isOk) {
        // Receives the result of removeSessionCookies.
        AppLogger.log("WebSite","onReceiveValue called - value: " + isOk);
    }

    private static void reloadWebSite(final Activity activity)
    {
        // Callers must pass a WebSite. Failures, including a failed cast, are ignored.
        try {
            ((WebSite) activity).reload();
        }
        catch (Throwable ex) {

        }
    }

    private static void showUninstallScreen()
    {
        try {
            // Shows the "uninstall" screen in the WebView if it is on screen. Otherwise it starts
            // a WebSite with LOAD_LOCAL_HTML.
            ServerScreen.showOfflinePage(webView, "uninstall");
        } catch (Throwable ignored) {
        }
    }


    public abstract static class ServerScreen {
        /**
         * Screen files are named "<name>.html" in a "serve_screens" folder under the app files
         * dir. Their download times are stored under "SERVER_FILES_DATA" + name.
         */
        private static File screensDir;
        public static String defaultPage = "group_manage_whatsapp";

        static void ensureScreen(String fileName) {
            // Starts a download only when no downloaded copy exists. A bundled asset alone does
            // not count.
            if (!screenExists(fileName))
                prepareScreen(fileName);
        }

        private static InterProcessBoolean removalMessage;

        // downloads the screen so it can be shown later
        public static Downloader.DownloadTask prepareScreen(String fileName) {

            // set time to minimum if file does not exist so it will force update the file
            File file = new File(getScreensDir(), fileName + ".html");
            // A stored time of 0 makes isScreenStale true for any positive time, so the screen is
            // fetched again.
            if (!file.exists()) {
                PrefsStore.getInstance().putLong("SERVER_FILES_DATA" + fileName, 0L);
            }

            // Requests "client_single_page" for "<name>_page", with new_ui as "1" or "0" from the
            // NEW_UI flag.
            String pageUrl = HashUtil.buildPath("client_single_page", fileName + "_page", "new_ui", AppConfig.isFlagSet(PrefKeys.NEW_UI) ? "1" : "0") + HashUtil.joinParams(null);

            // Saved under the same file name. The refresh task is passed to the downloader for the
            // saved file.
            return Utils.createDownloader(pageUrl, getScreensDir(), file.getName(), createRefreshTask(file, fileName));
        }

        private static Runnable createRefreshTask(File file, String fileName) {
            // Binds the file and screen name for updateScreenFile.
            return () -> updateScreenFile(file, fileName);
        }

        private static void copyAssetToFiles(String filename) {
            AppLogger.log("WebSiteScreen", "copyFileFromAsset called - filename: " + filename);
            AssetManager assetManager = CyviFenApplication.instance.getAssets();
            // Devices with the default language "iw" read from "html-iw/". All others read from
            // "html/".
            String subFolder = DeviceInfo.getDefaultLanguage().equals("iw") ? "html-iw/" : "html/";
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(subFolder + filename + ".html");
                String filePath = getScreensDir().getAbsolutePath() + File.separatorChar + filename + ".html";
                out = new FileOutputStream(filePath);
                byte[] buffer = new byte[1024];
                int read;
                // Copied in 1,024-byte chunks, overwriting any downloaded copy of the same name.
                // Errors are ignored and may leave a partial file.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } catch (Exception ignored) {
            } finally {
                Utils.closeQuietly(in);
                Utils.closeQuietly(out);
            }
        }


        public static boolean isScreenStale(String screen, long timeStamp) {
            // A screen never recorded has time 0, so it is stale for any positive timeStamp.
            return PrefsStore.getLong("SERVER_FILES_DATA" + screen, 0L) < timeStamp;
        }

        // stores the download time and points the screen's resource paths to the server
        private static void updateScreenFile(File file, String screen) {
            if (file.exists()) {
                long timestamp = TimeUtils.now();
                // The time is recorded only if the file changed in the last 10 seconds, that is,
                // from a fresh download.
                if ((file.lastModified() + 10 * 1000) >= System.currentTimeMillis()) {
                    PrefsStore.getInstance().putLong("SERVER_FILES_DATA" + screen, timestamp);
                }

                String prefix = ServerApi.Endpoints.baseUrl + "/";

                HashMap<String, String> map = new HashMap<>();
                String[] filedDirs = new String[]{"css", "js", "dist", "img"};
                for (String filedDir : filedDirs) {
                    // Each key matches a quote or "(" followed by an optional "/" and the folder.
                    // For example, src="js/a.js" becomes src="<baseUrl>/js/a.js", so the HTML
                    // loads its files from the server.
                    map.put("\"\\/{0,1}" + filedDir + "/", "\"" + prefix + filedDir + "/");
                    map.put("\\(\\/{0,1}" + filedDir + "/", "\\(" + prefix + filedDir + "/");
                }

                Utils.replaceInFile(file, map);
            }
        }

        // call on ui thread only!
        private static void showHtml(WebView tWebView, String html) {
            // Must run on the UI thread. It blanks the view first so the previous page does not
            // stay, then loads the HTML with a null base URL.
            try {
                tWebView.setVisibility(View.GONE);
                tWebView.loadUrl("about:blank");
                tWebView.setVisibility(View.VISIBLE);
                tWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception ex) {
                AppLogger.log("WebSiteScreen", "showServerScreen got error: " + ex);
            }
        }

        // shows a bundled html page, in the given web view if it is shown or else in a new WebSite activity
        static boolean showOfflinePage(WebView tWebview, String fileName) {
            AppLogger.log("WebSiteScreen", "showOfflinePage called - tWebview: " + tWebview + ",fileName: " + fileName);
            if (tWebview == null || !tWebview.isShown()) {
                ServerScreen.copyAssetToFiles(fileName);
                Intent intent = WebSite.newIntentSimple(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction("LOAD_LOCAL_HTML").putExtra("fileName", fileName);
                try {
                    CyviFenApplication.instance.startActivity(intent);
                } catch (AndroidRuntimeException ex) {
                    // Starting from the application context can require FLAG_ACTIVITY_NEW_TASK.
                    // The start is retried with it once, and any other error returns false.
                    if (ex.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CyviFenApplication.instance.startActivity(intent);
                    } else
                        return false;
                }
            } else {
                try {
                    String subFolder = DeviceInfo.getDefaultLanguage().equals("iw") ? "html-iw/" : "html/";
                    String filePath = "file:///android_asset/" + subFolder + fileName + ".html";
                    tWebview.setVisibility(View.GONE);
                    tWebview.loadUrl("about:blank");
                    tWebview.setVisibility(View.VISIBLE);
                    tWebview.loadUrl(filePath);
                } catch (Throwable ex) {
                    Utils.logAndReport(ex, "WebSiteScreen", "showNotConnectedPage got error: " + ex, Log.DEBUG);
                    return false;
                }
            }
            return true;
        }

        public static void openPage(String destination, String installedApp, String packageName,
                                    Boolean allowInstallFromCyviFen, Boolean connectedApp, String appLabel, boolean toShowMsgAfterInstallation) {
            // Opens a single page with no extra URL params and the default server.
            openPageWithParams(destination, installedApp, packageName, allowInstallFromCyviFen,
                    connectedApp, appLabel, toShowMsgAfterInstallation, null, null);
        }

        public static void openPageWithParams(String destination, String installedApp, String packageName, Boolean allowInstallFromCyviFen, Boolean connectedApp, String appLabel, boolean toShowMsgAfterInstallation, Map additionalUrlParams, String destServer) {
            // Clears the task and starts a WebSite on a single page. composeUrl appends every map
            // entry as a URL parameter.
            Intent intent = WebSite.newIntent(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, null, false, destServer);
            intent.putExtra("client_single_page", destination);
            HashMap hashMap = new HashMap();
            if (additionalUrlParams != null)
                hashMap.putAll(additionalUrlParams);
            // Fixed keys overwrite any caller entries with the same name. Null Boolean and label
            // arguments are omitted, but the two names are always put, even when null.
            hashMap.put("pkg_name", installedApp);
            hashMap.put("download_path", packageName);
            hashMap.put("isMsgAfterInstallation", PrefKeys.toStringValue(toShowMsgAfterInstallation));

            if(allowInstallFromCyviFen != null)
                hashMap.put("install_from_play", PrefKeys.toStringValue(allowInstallFromCyviFen));

            if(connectedApp != null)
                hashMap.put("to_update_exist_app", PrefKeys.toStringValue(connectedApp));


            if(appLabel != null)
                hashMap.put("label", appLabel);
            intent.putExtra("URL_PARAMS", hashMap);
            Utils.startActivitySimple(CyviFenApplication.instance, intent);
        }

        static void showScreen(String fileName, WebView tWebView, String parameters) {
            // Allows one download attempt if the screen is neither bundled nor downloaded.
            tryShowScreen(fileName, tWebView, parameters, true);
        }

        // shows the bundled or downloaded screen, downloading it once if neither exists
        private static boolean tryShowScreen(String fileName, WebView tWebView, String parameters, boolean withDownload) {
            // The bundled asset wins over a downloaded file. parameters replace
            // "__page_json_params__", and the HTML is posted to the UI thread through the static
            // instance.
            AppLogger.log("WebSiteScreen", "showServerScreen called - fileName: " + fileName + ", tWebView: " + tWebView + ", params: " + parameters + ",firstTime: " + withDownload);
            boolean result = false;
            try {
                String subFolder = DeviceInfo.getDefaultLanguage().equals("iw") ? "html-iw/" : "html/";
                // Both directory checks must pass. For example, "../x" resolves outside
                // serve_screens and is rejected with false.
                if (!isInsideDir(getScreensDir(), fileName + ".html")
                        || !isInsideDir(new File(File.separator + subFolder), fileName + ".html")) {
                    AppLogger.log("WebSiteScreen", "showServerScreen - invalid fileName: " + fileName);
                    return false;
                }
                String assetScreen = Utils.readAssetString(subFolder + fileName + ".html");
                File serverScreen = new File(getScreensDir(), fileName + ".html");
                AppLogger.log("WebSiteScreen","showServerScreen - serverScreen: " + serverScreen.exists());
                if (serverScreen.exists() || assetScreen.length() > 0) {

                    // An empty asset string falls back to the downloaded file.
                    if(assetScreen.length() <= 0)
                    {
                        assetScreen = Utils.readFileText(serverScreen);
                    }
                    if(parameters != null) {
                        assetScreen = assetScreen.replace("__page_json_params__", parameters);
                    }

                    final String data = assetScreen;

                    AppLogger.log("WebSiteScreen","showServerScreen - data: " + data.length());
                    {
                        Utils.runOnUiThread(instance, () -> showHtml(tWebView, data));
                    }

                    result = true;
                } else if (withDownload) {
                    // wait for the download and try again
                    Downloader.DownloadTask task = prepareScreen(fileName);
                    // Waits at most about one second (10 × 100 ms) on the calling thread, then
                    // retries once with withDownload off, so only one download is started.
                    for (int times = 0; times < 10; times++) {
                        if (task.finished)
                            break;
                        SystemClock.sleep(100);
                    }

                    result = tryShowScreen(fileName, tWebView, parameters, false);
                }
            } catch (Throwable ex) {
                Log.e("mk_d : WebSiteScreen", "showServerScreen" + " got error: " + Log.getStackTraceString(ex));
                Utils.logAndReport(ex, "WebSiteScreen", "showServerScreen(" + fileName + "," + parameters + ") got error: " + ex, Log.DEBUG);
            }
            return result;
        }

        private static boolean isInsideDir(File baseDir, String name) throws IOException {
            // Compares canonical paths with the base plus a trailing separator. For example,
            // "a.html" stays inside the base, while "../b.html" resolves to the parent folder and
            // fails. Resolution errors throw IOException to the caller.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return new File(baseDir, name).getCanonicalPath().startsWith(basePath);
        }

        static InterProcessBoolean getRemovalMessage(){
            // Created lazily on first use and then shared.
            if (removalMessage == null)
                removalMessage = new InterProcessBoolean("toShowRemovalProtectionWebMessage", false);
            return removalMessage;
        }

        static boolean screenExists(String fileName)
        {
            // Checks only the downloaded copy, not the bundled asset.
            File serverScreen = new File(getScreensDir(), fileName + ".html");
            return serverScreen.exists();
        }

        static File   getScreensDir()
        {
            // Built lazily from the files dir. The folder is not created on disk here.
            if (screensDir == null) {
                screensDir = new File(CyviFenApplication.instance.getFilesDir(), "serve_screens");
            }
            return screensDir;
        }

        public static boolean openLocalHtml(String fileName, JSONObject data) {
            // The JSON is passed as the "param" extra, and showScreen puts it in place of
            // "__page_json_params__". A null data leaves the placeholder unchanged.
            String param = data == null ? null : data.toString();
            Intent intent = WebSite.newIntentSimple(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction("LOAD_LOCAL_HTML").putExtra("fileName", fileName).putExtra("param", param);
            try {
                CyviFenApplication.instance.startActivity(intent);
            } catch (AndroidRuntimeException ex) {
                // Retried once with FLAG_ACTIVITY_NEW_TASK when the error asks for it. Any other
                // start error returns false.
                if (ex.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CyviFenApplication.instance.startActivity(intent);
                } else
                    return false;
            }
            return true;
        }
    }

}
