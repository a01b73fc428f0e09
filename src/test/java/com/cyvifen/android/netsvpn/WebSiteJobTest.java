package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvifen.android.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import con.netspark.mobile.R;
import download.Downloader;
import filterserver.FilterServer;

@RunWith(RobolectricTestRunner.class)
public class WebSiteJobTest {
    private static final String HW = ServerApiJobTest.HW;
    private FilterServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ServerApiJobTest.startFilterServer();
        app = RuntimeEnvironment.getApplication();
        // the device admin is active
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(SetAdmin.getAdminComponent());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebSite open(Intent intent) {
        ActivityController<WebSite> controller = Robolectric.buildActivity(WebSite.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static ShadowWebView web(WebSite site) {
        return shadowOf((WebView) site.findViewById(R.id.webview));
    }

    // the launcher path opens the site with the login url and its device parameters
    @Test
    public void launcherOpensWebSiteWithComposedUrl() {
        NsVpnClient.openWebSite(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebSite.class.getName(), started.getComponent().getClassName());
        WebSite site = open(started);

        String url = web(site).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/?a=login_form"));
        assertTrue(url, url.contains("&hardware_id=" + HW));
        assertTrue(url, url.contains("&distributor=examplevendor&app_version=41.41&lang="));
        assertTrue(url, url.endsWith("&k=" + Utils.md5HexOfString(HW + "41.41" + "SALT_PLACEHOLDER")));
        assertEquals(View.VISIBLE, site.findViewById(R.id.splash_screen_layout).getVisibility());
        // the menu reminder names the device's menu key
        assertEquals(app.getString(R.string.use_settings_button_for_menu), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrefsStore.getInt("TimesPopedMenuReminder", 0));
    }

    // a day value alone sends week_time_use=0; auto-login posts the password unless debugging
    @Test
    public void urlCompositionRules() {
        Intent withDay = WebSite.newIntentSimple(app, 0).putExtra("day_time_use", 30L);
        String url = web(open(withDay)).getLastLoadedUrl();
        assertTrue(url, url.contains("&day_time_use=30&week_time_use=0&hardware_id="));

        PrefsStore.getInstance().putString("ADMIN_APP_ID", "77").putString("ADMIN_APP_PASSWORD", "s3cret");
        Intent login = WebSite.newIntent(app, 0, "?a=next_page", true);
        open(login);
        assertTrue(WebSite.loadedUrl, WebSite.loadedUrl.contains("_dashboard/main&client_login=1"));
        assertTrue(WebSite.loadedUrl, WebSite.loadedUrl.contains("&next=%3Fa%3Dnext_page&id=77"));
        assertFalse(WebSite.loadedUrl, WebSite.loadedUrl.contains("s3cret"));

        open(WebSite.newIntent(app, 0, "?a=next_page", true).putExtra("is_debug", true));
        assertTrue(WebSite.loadedUrl, WebSite.loadedUrl.endsWith("&p=s3cret"));
    }

    // the block notifications menu item reaches its screen, which opens the server page
    @Test
    public void menuActionReachesItsTarget() {
        WebSite site = open(WebSite.newIntentSimple(app, 0));
        assertTrue(shadowOf(site).clickMenuItem(15));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowBlockNotifications.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(ShowBlockNotifications.class, next).setup();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("block_notifications", page.getStringExtra("client_single_page"));
        WebSite pageSite = open(page);
        assertTrue(web(pageSite).getLastLoadedUrl(), web(pageSite).getLastLoadedUrl()
                .startsWith(server.getBaseUrl() + "/?a=client_single_page/block_notifications&hardware_id=" + HW));
    }

    // a failed load shows the error view; a cache miss goes back instead; retry loads again
    @Test
    public void loadErrorShowsErrorView() {
        WebSite site = open(WebSite.newIntentSimple(app, 0));
        WebView webView = site.findViewById(R.id.webview);
        View error = site.findViewById(R.id.webview_error);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "net::ERR_CACHE_MISS", WebSite.loadedUrl);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(WebSite.pageLoadedOk);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", WebSite.loadedUrl);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertFalse(WebSite.pageLoadedOk);
        // the page that finishes after the error stays hidden
        client.onPageFinished(webView, WebSite.loadedUrl);
        assertEquals(View.GONE, webView.getVisibility());

        site.LoadAgain(error);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(web(site).getLastLoadedUrl().contains("login_form"));
    }

    // the bundled screen named by LOAD_LOCAL_HTML shows with its parameters filled in
    @Test
    public void bundledScreenShows() throws Exception {
        assertTrue(WebSite.ServerScreen.openLocalHtml("group_manage_whatsapp", new JSONObject().put("group", "family")));
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebSite site = open(intent);
        ShadowLooper.idleMainLooper();
        String html = web(site).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("params = {\"group\":\"family\"}"));
    }

    // server screens are downloaded and their resource paths pointed at the server
    @Test
    public void serverScreenIsDownloadedAndRewritten() throws Exception {
        server.put("page:client_single_page/promo_page", "<link href=\"/css/a.css\"><img src=\"img/b.png\">");
        Downloader.DownloadTask task = WebSite.ServerScreen.prepareScreen("promo");
        long end = System.currentTimeMillis() + 10000;
        while (!task.finished && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(task.success);
        String text = new String(Files.readAllBytes(task.file.toPath()), StandardCharsets.UTF_8);
        assertEquals("<link href=\"" + server.getBaseUrl() + "/css/a.css\"><img src=\"" + server.getBaseUrl() + "/img/b.png\">", text);
        assertFalse(WebSite.ServerScreen.isScreenStale("promo", 1));
    }

    // with debug on, item 9 shares the lines logged in this run and item 12 sends them to the server
    @Test
    public void debugLogItemsShareAndResendTheLog() throws Exception {
        NsVpnClient.setDebugValue(1);
        WebSite site = open(WebSite.newIntentSimple(app, 0));
        assertEquals("1", WebSite.buildMenuEnabled().get(9));
        shadowOf(site).clickMenuItem(9);
        ServerApiJobTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("onReceiveValue called"));
        shadowOf(site).clickMenuItem(12);
        ServerApiJobTest.await(() -> server.deviceValue(HW, "logs") != null);
        assertTrue(server.deviceValue(HW, "logs").startsWith(text));
        NsVpnClient.setDebugValue(0);
    }

    // close, before installation: the site closes and the VPN stops; a pause and resume leaves it resumed
    @Test
    public void closeMenuItemBeforeInstallationStopsTheVpn() throws Exception {
        PrefsStore.getInstance().putBoolean("Installed", false);
        NsVpnService.stopRequested = false;
        ActivityController<WebSite> controller = Robolectric.buildActivity(WebSite.class, WebSite.newIntentSimple(app, 0)).setup();
        controller.pause();
        Thread.sleep(5);
        controller.resume();
        assertTrue(WebSite.isResumedSincePause());

        assertTrue(shadowOf(controller.get()).clickMenuItem(2));
        assertTrue(controller.get().isFinishing());
        assertTrue(NsVpnService.stopRequested);
    }

    // without the device admin the site opens the admin setup instead of loading
    @Test
    public void withoutAdminTheSiteOpensAdminSetup() {
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(SetAdmin.getAdminComponent());
        WebSite site = open(WebSite.newIntentSimple(app, 0));
        assertTrue(site.isFinishing());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(null, web(site).getLastLoadedUrl());
    }

    // remove: before installation no password is asked; once protected, the uninstall screen shows
    @Test
    public void removeMenuItem() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(open(WebSite.newIntentSimple(app, 0))).clickMenuItem(1);
        Intent remove = shadowOf(app).getNextStartedActivity();
        assertEquals(Remove.ACTION_NO_PASSWORD_NEEDED, remove.getAction());
        Robolectric.buildActivity(Remove.class, remove).setup();
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(dpm.isAdminActive(SetAdmin.getAdminComponent()));

        shadowOf(dpm).setActiveAdmin(SetAdmin.getAdminComponent());
        PrefsStore.getInstance().putBoolean("Installed", true);
        CyviFenApplication.AppFeatures.setPasswordValue("Ns1-abcd");
        WebSite site = open(WebSite.newIntentSimple(app, 0));
        shadowOf(site).clickMenuItem(1);
        assertEquals("file:///android_asset/html/uninstall.html", web(site).getLastLoadedUrl());
        app.getAssets().open("html/uninstall.html").close();
        assertEquals(0, Remove.checkPassword(" "));
        assertEquals(-1, Remove.checkPassword("Ns1-abce"));
        assertEquals(1, Remove.checkPassword("Ns1-abcd"));
    }
}
