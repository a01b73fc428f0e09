package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.screens.DisclosureActivity;

import con.netspark.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** the launch path, the disclaimers, the installation screens and the power-off screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PrefsStore initialises once per process; each test starts it on this test's files.
        ReflectionHelpers.setStaticField(PrefsStore.class, "initialized", false);
        PrefsStore.init(app);
    }

    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(NsVpnClient.class, launcher).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherPicksTheScreenThatTheStateSelects() {
        // no agreement yet: the disclaimers
        assertEquals(DisclosureActivity.class.getName(), component(launch()));

        DisclaimerSettings.setUserAgreed(true);
        assertEquals(InstallationFlow.class.getName(), component(launch()));

        PrefsStore.getInstance().putBoolean("Installed", true);
        assertEquals(WebSite.class.getName(), component(launch()));

        CyviFenApplication.userPermitted = false;
        assertEquals(UserNotPermitted.class.getName(), component(launch()));

        PrefsStore.getInstance().putBoolean("StopAppBySelf", true);
        assertEquals(ApplicationPowerOff.class.getName(), component(launch()));
    }

    @Test
    public void disclaimersShownInTurnAndAgreementRunsTheApp() {
        Intent intent = new Intent(app, DisclosureActivity.class).putExtra("orig_intent", new Intent(app, NsVpnClient.class));
        DisclosureActivity screen = Robolectric.buildActivity(DisclosureActivity.class, intent).setup().get();
        TextView title = screen.findViewById(R.id.disclaimer_title);
        assertEquals(app.getString(R.string.disclaimer_acc_title), title.getText().toString());

        // refusing the accessibility disclaimer moves on without accepting it
        screen.findViewById(R.id.btnDisagree).performClick();
        assertEquals(app.getString(R.string.disclaimer_admin_title), ((TextView) screen.findViewById(R.id.disclaimer_title)).getText().toString());
        screen.findViewById(R.id.btnAgree).performClick();
        TextView body = screen.findViewById(R.id.disclaimer_body);
        assertTrue(body.getText().toString().contains("filter server"));
        screen.findViewById(R.id.btnAgree).performClick();

        assertTrue(DisclaimerSettings.userAgreed);
        assertFalse(DisclosureManager.isAccessibilityAccepted());
        assertTrue(DisclosureManager.isAdminAccepted());
        assertEquals(InstallationFlow.class.getName(), component(shadowOf(app).getNextStartedActivity()));
    }

    // the language switch shows the disclaimer in Hebrew (values-iw for iw_IL), right to left, and back in English
    @Test
    public void languageSwitchTogglesHebrew() {
        ActivityController<DisclosureActivity> screen = Robolectric.buildActivity(DisclosureActivity.class).setup();
        screen.get().findViewById(R.id.languageSwitcher).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("שימוש בנגישות", text(screen, R.id.disclaimer_title));
        assertTrue(text(screen, R.id.disclaimer_body).contains("בשירות הנגישות"));
        assertEquals("אני מסכים", text(screen, R.id.btnAgree));
        assertEquals("אני לא מסכים", text(screen, R.id.btnDisagree));
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.get().findViewById(R.id.disclaimer_layout_id).getLayoutDirection());
        screen.get().findViewById(R.id.languageSwitcher).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Use of Accessibility", text(screen, R.id.disclaimer_title));
        assertEquals("I agree", text(screen, R.id.btnAgree));
        assertEquals(View.LAYOUT_DIRECTION_LTR, screen.get().findViewById(R.id.disclaimer_layout_id).getLayoutDirection());
    }

    private static String text(ActivityController<DisclosureActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void decliningThePrivacyDisclaimerEndsTheApp() {
        Intent intent = new Intent(app, DisclosureActivity.class).putExtra("orig_intent", new Intent(app, NsVpnClient.class));
        DisclosureActivity screen = Robolectric.buildActivity(DisclosureActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnAgree).performClick();
        screen.findViewById(R.id.btnAgree).performClick();
        screen.findViewById(R.id.btnDisagree).performClick();
        assertFalse(DisclaimerSettings.userAgreed);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void installationScreensLeadToTheWebSite() {
        InstallationFlow flow = Robolectric.buildActivity(InstallationFlow.class).setup().get();
        TextView title = flow.findViewById(R.id.dynamic_screen_title_text);
        assertEquals(app.getString(R.string.sc_install_pre_vpn_text1), title.getText().toString());

        flow.findViewById(R.id.main_button).performClick();
        assertEquals(NsVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        RadioGroup choice = flow.findViewById(R.id.radio_group);
        assertEquals(R.id.agree, choice.getCheckedRadioButtonId());
        choice.check(R.id.dont_agree);
        flow.findViewById(R.id.main_button).performClick();
        assertFalse(HaganatHasara.isAgreed());

        title = flow.findViewById(R.id.dynamic_screen_title_text);
        assertTrue(title.getText().toString().endsWith(CyviFenApplication.AppDetails.getDeviceInfo()));
        Button confirm = findButton(flow.findViewById(R.id.main_layout), app.getString(R.string.auto_installation_explain_continue));
        confirm.performClick();

        assertTrue(CyviFenApplication.InstallState.isInstalled());
        assertTrue(flow.isFinishing());
        assertEquals(WebSite.class.getName(), component(shadowOf(app).getNextStartedActivity()));
    }

    private static Button findButton(android.view.View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void powerOffRestoresTheComponentsAndRestartsTheApp() {
        PackageManager pm = app.getPackageManager();
        ComponentName site = new ComponentName(app, WebSite.class);
        ApplicationPowerOff.setAllComponentsState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app, false,
                ApplicationPowerOff.ComponentType.ACTIVITIES);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(site));

        ActivityController<ApplicationPowerOff> screen = Robolectric.buildActivity(ApplicationPowerOff.class).setup();
        screen.get().findViewById(R.id.power_off_ok).performClick();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(site));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("re-runAppBySelf", restart.getAction());
        assertTrue(screen.get().isFinishing());
    }
}
