package com.cyvifen.android.installation_flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DynamicScreenBuilder;
import com.cyvifen.android.netsvpn.HaganatHasara;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import java.util.HashSet;
import java.util.Set;

import logging.AppLogger;

/**
 * The installation screens, built by DynamicScreenBuilder, one step after another: the pre-VPN
 * explanation, the uninstall-protection choice, the auto-installation explanation; the last step
 * marks the app installed and opens the web site.
 */
public class InstallationFlow extends HiddenActivity {
    private static final String TAG = "InstallationFlow";

    /** while false, overlays count as allowed */
    public static volatile boolean overlayCheckEnabled = true;
    /** actions ("OVERLAY", ...) that this installation does not need */
    public static final Set<String> noNeededActions = new HashSet<>();
    /** cached disclaimer answers for accessibility and admin; null until read */
    public static Boolean accessibilityAccepted, adminAccepted;
    /** show the loader when the web site opens next */
    public static volatile boolean showLoader;

    static final int STEP_PRE_VPN = 0, STEP_PROTECTION = 1, STEP_AUTO_INSTALLATION = 2, STEP_DONE = 3;

    private static InstallationFlow activityRef;
    DynamicScreenBuilder builder;
    int step;

    /**
     * @param force  1 runs the installation even when the app is installed
     * @param origin the screen it was started from (-2: the launcher)
     */
    public static void startInstallation(int force, Activity activity, int origin) {
        AppLogger.log(TAG, "startInstallation - force: " + force + ", origin: " + origin);
        if (force == 1)
            PrefsStore.getInstance().putBoolean("Installed", false);
        Intent intent = new Intent(activity, InstallationFlow.class).putExtra("origin", origin);
        Utils.startActivitySimple(activity, intent);
    }

    /** Records an action of the installation ("<code>_<screen>_<action>"). */
    public static void sendInstallEvent(String action) {
        Utils.logEvent(TAG, "install event " + action, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = this;
        builder = new DynamicScreenBuilder(this);
        showStep(STEP_PRE_VPN);
    }

    void showStep(int newStep) {
        step = newStep;
        switch (step) {
            case STEP_PRE_VPN:
                builder.showPreVpnScreen();
                builder.addMainButton(R.string.button_continue, v -> {
                    // the VPN service asks for the consent that this screen announces
                    NsVpnService.start(this);
                    showStep(STEP_PROTECTION);
                });
                break;
            case STEP_PROTECTION:
                builder.showUninstallProtectionScreen();
                builder.addMainButton(R.string.button_continue, v -> {
                    RadioGroup group = findViewById(R.id.radio_group);
                    HaganatHasara.setAgreed(group.getCheckedRadioButtonId() == R.id.agree);
                    showStep(STEP_AUTO_INSTALLATION);
                });
                break;
            case STEP_AUTO_INSTALLATION:
                builder.showAutoInstallationScreen(v -> {
                    PrefsStore.getInstance().putBoolean("AutoInstallation", true);
                    showStep(STEP_DONE);
                }, v -> {
                    PrefsStore.getInstance().putBoolean("AutoInstallation", false);
                    showStep(STEP_DONE);
                });
                break;
            default:
                PrefsStore.getInstance().putBoolean("Installed", true);
                PrefsStore.getInstance().putBoolean("NeedsInstallation", false);
                sendInstallEvent(step + "_install_done");
                NsVpnClient.openWebSite(this);
                finish();
        }
    }

    public void showAlert(int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
    }

    public void clearActivityRef() {
        if (activityRef == this)
            activityRef = null;
    }

    @Override
    protected void onDestroy() {
        clearActivityRef();
        super.onDestroy();
    }
}
