package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.TransparentScreen;
import com.cyvifen.android.utils.Utils;

import layout.LayoutResources;
import logging.AppLogger;
import app.manufacturer.ManufacturerFeaturesManager;

/**
 * Transparent activity that brings up the system VPN permission dialog and tracks its own
 * lifecycle in static fields for the service to poll.
 */
public class PopUpFromService extends HiddenActivity {
    /**
     * Declaration order matters, because isVpnDialogPending compares ordinals: CREATED through
     * PAUSED count as "showing".
     */
    public enum LifecycleState {
        UNDEFINED,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }
    public static LifecycleState lifecycleState = LifecycleState.UNDEFINED;
    public static long stateChangeTime = 0;
    public static volatile int intentWaitCount = 0;
    public static long lastStartAttempt = 0;
    public static long lastVpnCheckTime;
    public static long permitRetriesLeft = 3;

    int dialogRequestCode = 1;

    private void goHome() {
        AppLogger.log("PopUpFromService", "GoHome");
        finish();
        CyviFenApplication.instance.goToHomeScreen();
    }

    /**
     * Restores three permission retries and clears the intent wait count.
     */
    static void restartCounters() {
        if (NsVpnClient.isDebugEnabled()) {
            AppLogger.log("PopUpFromService", "RestartCounters");
        }
        intentWaitCount = 0;
        permitRetriesLeft = 3;
    }

    static void setState(LifecycleState state) {
        lifecycleState = state;
        stateChangeTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns false while app detection is inactive or suspended, whatever the state.
     */
    public static boolean isVpnDialogPending() {
	
	if (!AppsDetector.active || AppsDetector.suspended) {
	  return false;
	}
	
        // A state older than 10 s is treated as stale: the state and counters are reset, and the
        // dialog is reported as needed.
        if (elapsedSinceStateChange() > DateUtils.SECOND_IN_MILLIS * 10) {
            setState(LifecycleState.UNDEFINED);
            restartCounters();
            return true;
        }
        // After two or more waits for an intent, the wait is given up only once 4 s have passed
        // since the last state change.
        if (intentWaitCount >= 2) {
            AppLogger.log("PopUpFromService", "intent not received yet-" + intentWaitCount);
            if (elapsedSinceStateChange() > DateUtils.SECOND_IN_MILLIS * 4) {
                setState(LifecycleState.UNDEFINED);
                restartCounters();
                return true;
            }
            return false;
        }
        // True only for UNDEFINED, STOPPED and DESTROYED.
        return (lifecycleState.ordinal() < LifecycleState.CREATED.ordinal())
            || (lifecycleState.ordinal() > LifecycleState.PAUSED.ordinal());
    }

    public static long elapsedSinceStateChange() {
        return SystemClock.elapsedRealtime() - stateChangeTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Marks the dialog active before the result is handled, whatever the result.
            NsVpnService.setDialogActive(true);
            if (resultCode == Activity.RESULT_OK) {
                NsVpnService.permissionGranted = true;
                goHome();
                ManufacturerFeaturesManager.instance.onStateChanged(true);
                AppLogger.log("PopUpFromService",
                    "user gave permission to use VPN fd");

            } else if (resultCode == Activity.RESULT_CANCELED
                && !NsVpnService.stopRequested) {
                AppLogger.log("PopUpFromService",
                    "activity of permit VPN cancled by user or by other screen");
                // Post-decrement with a start of 3 retries at 3, 2 and 1. The counter then stays
                // at -1 until restartCounters.
                if (permitRetriesLeft-- > 0) {
                    checkAndStartVpnDialog();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            goHome();
            AppLogger.log("PopUpFromService",
                "user pressed BACK");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppLogger.log("PopUpFromService", "onCreate");
            // Counters are reset before the state becomes CREATED and the dialog is attempted.
            handleNewIntent();
            TransparentScreen.lastShownTime = SystemClock.elapsedRealtime();
            setState(LifecycleState.CREATED);
            checkAndStartVpnDialog();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.log("PopUpFromService", "onDestroy");
        setState(LifecycleState.DESTROYED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent();
        AppLogger.log("PopUpFromService", "onNewIntent");
        checkAndStartVpnDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setState(LifecycleState.PAUSED);
        AppLogger.log("PopUpFromService", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setState(LifecycleState.RESUMED);
        AppLogger.log("PopUpFromService", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        setState(LifecycleState.STARTED);
        AppLogger.log("PopUpFromService", "OnStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.log("PopUpFromService", "onStop");
        setState(LifecycleState.STOPPED);
        // Once stopped, the popup finishes and resets its counters, so a later launch starts
        // fresh.
        finish();
        restartCounters();
        NetServiceHelper.interruptNetThread();
    }

    void handleNewIntent() {
        AppLogger.log("PopUpFromService", "gotNewIntent");
        restartCounters();
    }

    synchronized void checkAndStartVpnDialog() {
        try {
            if (!LayoutResources.isAvailable(LayoutResources.Item.VPN_DIALOG)) {
                return;
            }
            long curTime = SystemClock.elapsedRealtime();
            // Throttles starts to one per 500 ms. With a last attempt at 1000, a call at 1400
            // skips the start and a call at 1600 goes ahead.
            if (lastStartAttempt + 500 < curTime) {
                lastVpnCheckTime = lastStartAttempt = curTime;

                AppLogger.log("PopUpFromService",
                    "check if need to start vpn dialog");
                if (NsVpnService.prepareIntent == null) {
                    NsVpnService.updatePrepareIntent(NsVpnService.appContext);
                }
                if (NsVpnService.prepareIntent == null) {
                    AppLogger.log("PopUpFromService",
                        "no need to start vpn dialog. finishing PopUpFromService");
                    finish();
                    return;
                }

                AppLogger.log("PopUpFromService",
                    "starting vpn dialog");
                Utils.startActivityForResultSafe(this, NsVpnService.prepareIntent, dialogRequestCode);

                SystemClock.sleep(1);
            }
            // Runs even when the start was throttled, so the dialog stays flagged as active.
            NsVpnService.setDialogActive(true);
        } catch (Exception ignored) {
        }
    }
}
