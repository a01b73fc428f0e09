package com.cyvifen.android.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerApiJobTest;
import com.cyvifen.android.netsvpn.WebSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import blockpage.BlockQueue;
import filterserver.FilterServer;
import con.netspark.mobile.R;
import screenfilter.ScreenFilterManager;

/**
 * block pages from BlockerPopupService.launchBlockerService, as overlay windows.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockPagesJobTest {
    private Application app;
    private ServiceController<BlockerPopupService> service;
    private int startId = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device has an Android id; the page's support strip shows the hardware id made from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        BlockQueue.getInstance().clear();
        BlockerPopupService.setCurrentBlocker(null);
        BlockerPopupService.temporaryAllowances.clear();
        service = Robolectric.buildService(BlockerPopupService.class).create();
    }

    @After
    public void tearDown() {
        BlockerPopupService.dismissPage(-1, null);
        service.destroy();
    }

    private static Intent page(int type, String pkg) {
        return new Intent(RuntimeEnvironment.getApplication(), BlockerPopupService.class)
                .putExtra("BlockType", type).putExtra("BlockedPackage", pkg);
    }

    /** Delivers the service start that the code asked for, as the system would. */
    private View deliverStart() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no block page service was started", started);
        service.withIntent(started).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return window();
    }

    private View show(Intent intent) {
        BlockerPopupService.launchBlockerService(intent);
        return deliverStart();
    }

    private View window() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends TextView> T withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void regularBlockShowsItsWindowAndClosing() {
        View page = show(page(0, "com.example.game"));

        assertNotNull(page);
        assertEquals(app.getString(R.string.app_block_text), text(page, R.id.block_page_main_text));
        assertEquals(app.getString(R.string.block_cause_default_subtext), text(page, R.id.block_page_secondary_text));
        assertNotNull(withText(page, "com.example.game"));
        assertNotNull(withText(page, app.getString(R.string.button_options)));

        click(page.findViewById(R.id.blocker_close_button));
        assertNull(window());
        assertEquals(0, BlockQueue.getInstance().size());
    }

    @Test
    public void permanentBlockFromAdminStatusShowsAdminPage() {
        AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
        View page = deliverStart();

        assertEquals(String.format(app.getString(R.string.cancel_admin_main_txt), CyviFenApplication.AppInfo.getAppName()),
                text(page, R.id.block_page_main_text));
        assertEquals(BlockerPopupService.BlockState.PERMANENT, BlockerPopupService.blockState);
        assertNull("a permanent page has no options", withText(page, app.getString(R.string.button_options)));

        AdminActivity.PermanentBlock.setPermanentBlock(false, false, false, false, null);
        assertNull(window());
    }

    @Test
    public void filterScreenPageShowsDurationAndDisablesFilterWithPassword() {
        CyviFenApplication.AppFeatures.setPasswordValue("4321");
        show(page(13, "").putExtra("blockDuration", 29.6));
        // an app page waits behind it
        View page = show(page(0, "com.example.game"));

        assertEquals(String.format(app.getString(R.string.filter_screen_block_page), 30), text(page, R.id.block_page_secondary_text));
        View panel = page.findViewById(R.id.screen_filtration_disable_panel_id);
        assertEquals(View.GONE, panel.getVisibility());

        click(page.findViewById(R.id.screen_filtration_show_disable_panel_button_id));
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(panel.findViewById(R.id.screen_filtration_disable_60_id));
        EditText password = panel.findViewById(R.id.my_edit_text_id);
        Button pause = withText(panel, app.getString(R.string.screen_filtration_disable_button));

        password.setText("1111");
        click(pause);
        assertNotNull(withText(panel, "Sorry! Wrong password. Please retype."));
        assertTrue(ScreenFilterManager.isActive());

        password.setText("4321");
        click(pause);
        assertFalse(ScreenFilterManager.isActive());
        // the waiting page is asked for once, and comes
        assertEquals(app.getString(R.string.app_block_text), text(deliverStart(), R.id.block_page_main_text));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertTrue(ScreenFilterManager.isActive());
    }

    @Test
    public void mediaPagePasswordAllowsThePackageForAMinute() {
        CyviFenApplication.AppFeatures.setPasswordValue("4321");
        View page = show(page(8, "com.example.player").putExtra("ExtraBlockedPath", "/sdcard/Movies/a.mp4"));

        assertNotNull(withText(page, "/sdcard/Movies/a.mp4"));
        click(withText(page, app.getString(R.string.block_cause_media_block_button_open_with_password)));
        EditText password = page.findViewById(R.id.my_edit_text_id);
        Button allow = withText(page, app.getString(R.string.block_cause_media_block_passwod_feed_button));

        click(allow);
        assertNotNull(withText(page, "Password is empty. Please retype."));
        password.setText("0000");
        click(allow);
        assertNotNull(withText(page, "Sorry! Wrong password. Please retype."));
        assertFalse(BlockerPopupService.isTemporarilyAllowed("com.example.player"));

        password.setText("4321");
        click(allow);
        assertNull(window());
        assertTrue(BlockerPopupService.isTemporarilyAllowed("com.example.player"));
        assertFalse(BlockerPopupService.isTemporarilyAllowed("com.example.other"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(BlockerPopupService.isTemporarilyAllowed("com.example.player"));
    }

    @Test
    public void passwordPageShowsWrongAndEmptyHints() throws Exception {
        // the password is the one that enabling the device admin sent to the filter server
        FilterServer server = ServerApiJobTest.startFilterServer();
        String password = ServerApiJobTest.enableAdmin(server);
        server.stop();
        View page = show(page(6, ""));
        EditText input = page.findViewById(R.id.block_page__password_input);
        View send = page.findViewById(R.id.block_page__password_button);

        click(send);
        assertEquals(app.getString(R.string.block_page_pass_reenter), input.getHint().toString());
        input.setText("9");
        click(send);
        assertEquals(app.getString(R.string.block_page_pass_wrong), input.getHint().toString());
        assertEquals("", input.getText().toString());

        input.setText(password);
        click(send);
        assertNull(window());
    }

    @Test
    public void loaderPageOpensTheSiteAndGoesWhenItHasLoaded() {
        View page = show(page(11, "").putExtra("loaderOnly", true).putExtra("BlockUrl", "http://127.0.0.1/blocked"));

        assertEquals(app.getString(R.string.loading_block_page_small_text), text(page, R.id.block_page_secondary_text));
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(WebSite.class.getName(), site.getComponent().getClassName());
        assertEquals("http://127.0.0.1/blocked", site.getStringExtra(WebSite.class + ".url"));
        assertEquals(11, site.getIntExtra("BlockType", -1));
        assertTrue(site.getBooleanExtra("WITH_LOADRE", false));

        BlockerPopupService.onWebSitePageFinished(true, 11);
        assertNull(window());
    }

    @Test
    public void requestOfAnotherTypeLeavesTheShownPageWhole() {
        // app detection runs
        Thread detector = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException stopped) {
            }
        });
        detector.start();
        AppsDetector.detectorThread = detector;
        try {
            show(page(10, ""));
            show(page(0, "com.example.game"));
            assertEquals(BlockerPopupService.BlockState.PERMANENT, BlockerPopupService.blockState);
            assertEquals(10, BlockerPopupService.getCurrentBlocker().getIntent().getIntExtra("BlockType", -1));
        } finally {
            detector.interrupt();
            AppsDetector.detectorThread = null;
        }
    }

    @Test
    public void dismissedPageBringsUpTheNextQueuedOne() {
        show(page(10, ""));
        // A lower-priority request waits behind the shown page.
        View page = show(page(0, "com.example.game"));
        assertEquals(2, BlockQueue.getInstance().size());
        assertEquals(BlockerPopupService.BlockState.PERMANENT, BlockerPopupService.blockState);

        assertFalse("the window stays for the next page", BlockerPopupService.dismissPage(10, null));
        page = deliverStart();
        assertEquals(app.getString(R.string.app_block_text), text(page, R.id.block_page_main_text));
        assertEquals(1, BlockQueue.getInstance().size());

        assertTrue(BlockerPopupService.dismissPage(0, "com.example.game"));
        assertNull(window());
    }
}
