package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.interProcessCommunication.InterProcessBoolean;
import com.cyvifen.android.screens.DisclosureActivity;
import com.cyvifen.android.utils.Utils;

import java.lang.ref.WeakReference;

import logging.AppLogger;
import ownerflow.OwnerActivation;
import permissions.PermitState;

/**
 * Entry activity that decides whether to show disclaimers, redirect to the power-off screen, start
 * installation or open the web site. It always finishes itself once a branch has been taken.
 */
public class NsVpnClient extends HiddenActivity {
    final int permitRequestCode = 2;
    public static NsVpnClient instance = null;
    static boolean isResumed = true;

    private static InterProcessBoolean debugSession;
    public static boolean flagSet;

    /**
     * Blocks only while agreement is required and not yet given; when no agreement is required,
     * running is never blocked.
     */
    public static boolean isRunBlocked() {
        if (DisclaimerSettings.needsAgreement) { //if the user need to agree to disclaimers
            return !DisclaimerSettings.userAgreed; //if the user didn't agree yet block the option to run
        }
	return false;
    }

    private void showDisclaimers() { //show disclaimers to user
        try {
            AppLogger.logInfo("NsVpnClient", "showAndGetDataDisclaimers - start DisclosureActivity");
            Intent intentDisclosure = new Intent(this, DisclosureActivity.class);
            intentDisclosure.putExtra("userAgree", false);
            // The launch intent travels with the disclosure screen as "orig_intent".
            intentDisclosure.putExtra("orig_intent", getIntent());
            startActivity(intentDisclosure);
        } catch (Exception e) {
        }
    }

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Every exception is swallowed, so a failure here ends the flow silently instead of crashing
     * the caller.
     */
    public static void runApp(Activity activity, Intent intent) {
        try {
            final String actionString = intent.getAction();
            if (actionString != null && actionString.equals("re-runAppBySelf")) {
                AppLogger.log("NsVpnClient", "start after stopAppBySelf");
                // Clearing "StopAppBySelf" must happen before the check below; otherwise a
                // self-restart would be sent straight back to the power-off screen.
                PrefsStore.removeKeys("StopAppBySelf", "UNINSTALLATION_ACTIVATED_KEY", "GET_ALL_ACTIVITIES", "GET_ALL_RECEIVERS", "GET_ALL_SERVICES");
                try {
                    // Re-runs application setup after a self-stop; any Throwable is ignored so the
                    // launch continues.
                    CyviFenApplication.instance.onCreate();
                } catch (Throwable th) {
                }
            }
            ReferrerCatcher.handleReferrer(intent.getStringExtra("REFERRER_FROM_PLUGIN"));
            if (CyviFenApplication.dontRun) {
                AppLogger.logWarning("NsVpnClient", "set to DontRun");
                activity.finish();
            } else if (PrefsStore.getBoolean("StopAppBySelf", false)) {
                Intent intentPowerOff = new Intent(CyviFenApplication.instance, ApplicationPowerOff.class);
                intentPowerOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Utils.startActivitySimple(activity, intentPowerOff);
                activity.finish();
            } else {
                if (CyviFenApplication.userPermitted) {
                    if (CyviFenApplication.InstallState.isInstalled() && !CyviFenApplication.needsInstallation()) {
                        if (OwnerJs.isOnActivateOwnerProcess(false)) {
                            OwnerActivation.start(activity);
                        } else {
                            openWebSite(activity);
                        }
                    } else {
                        AppLogger.logWarning("NsVpnClient", "runApp - call to StartInstallation");
                        InstallationFlow.startInstallation(intent.getIntExtra("force_installation", 0), activity, -2);
                    }
                    // Pending features are applied only for permitted users, and only after the
                    // install or site flow has been started.
                    if (CyviFenApplication.AppFeatures.pending) {
                        CyviFenApplication.AppFeatures.apply();
                    }
                } else {
                    Utils.startActivitySimple(activity, new Intent(activity, UserNotPermitted.class));
                }
                // Reached by both the permitted and the not-permitted branch, so the activity
                // never stays open here.
                activity.finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the session on first use. initDebugSession writes the crash key as "0", and the key
     * is then overwritten with val.
     */
    public static void setDebugValue(int val) {
        if (debugSession == null) {
            initDebugSession();
        }
        debugSession.setValue(val);
        AppLogger.getInstance().setDebugLevel(val);
        Utils.CrashReporter.setCrashlyticsKeyInt("debugValue", val);
    }
	
    public static void openWebSite(Context context) {
        try {
            Utils.startActivitySimple(context, WebSite.newIntentSimple(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Throwable th) {
        }
    }

    public static int defaultDebugValue() {
        return 0;
    }

    /**
     * Falls back to 0 when there is no session, when the stored value is null, or when it is not
     * numeric (for example "abc").
     */
    public static int getDebugValue() {
        try {
            if (debugSession == null) {
                return defaultDebugValue();
            }
            String value = debugSession.getValue();
            if (value != null) {
                return Integer.parseInt(value);
            }
            return defaultDebugValue();
        } catch (NumberFormatException e) {
            return defaultDebugValue();
        }
    }

    static void initDebugSession() {
        String defaultValue = String.valueOf(defaultDebugValue());
        Utils.CrashReporter.setCrashlyticsKey("debugValue", defaultValue);
        debugSession = new InterProcessBoolean("DEBUG", defaultValue);
    }

    /**
     * Only positive values enable debug; a stored -1 counts as disabled.
     */
    public static boolean isDebugEnabled() {
        return getDebugValue() > 0;
    }

    public static boolean isDebugValueTwo() {
        return getDebugValue() == 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	// Only the permit request opens the web site. The activity finishes whatever the request code
	// or result.
	if (requestCode == permitRequestCode) {
          if (resultCode == Activity.RESULT_OK) {
            PermitState.update( true, true);
          }
	  openWebSite(this);
	}
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            Intent intent = getIntent();
            try {
                // A present but empty "ac_c" clears the stored account; an absent extra leaves it
                // as it was.
                if (intent.hasExtra("ac_c")) {
                    String accountName = intent.getStringExtra("ac_c");
                    if (!TextUtils.isEmpty(accountName)) {
                        PrefsStore.getInstance().putString("ac_c", accountName);
                    } else {
                        PrefsStore.getInstance().remove("ac_c");
                    }
                }
            } catch (Exception e) {
                AppLogger.logInfo("NsVpnClient", "onCreate acc got error: " + e);
            }
        } catch (Exception e2) {
            AppLogger.logInfo("NsVpnClient", "Error in dialog: " + e2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kills the whole process, but only when the application is set to not run.
        if (CyviFenApplication.dontRun) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume so code reached during resume already sees it as
        // true.
        isResumed = true;
        super.onResume();
        // Deferred until the application reports it is ready, so checkAndRun never runs against
        // unfinished setup.
        CyviFenApplication.instance.runWhenReady("NsVpnClient", () -> checkAndRun());
    }

    private void checkAndRun() {
        if (isRunBlocked()) {
            if (!CyviFenApplication.isSetToDontRun()) {
                showDisclaimers();
            } else {
                AppLogger.logWarning("NsVpnClient", "set to DontRun");
                finish();
            }
        } else {
            runApp(this, getIntent());
        }
    }

    public static class RunAppTask extends AsyncTask {
        /**
         * A weak reference, so a pending task does not keep the activity alive; get() returns null
         * once the activity has been collected.
         */
        WeakReference activityRef;

        public RunAppTask(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Expects at least one Intent in params. A failed prepare is only logged, and the intent
         * is still returned so runApp runs anyway.
         */
        protected Intent runInBackground(Intent... params) {
            try {
                CyviFenApplication.instance.prepare();
            } catch (Exception e) {
                AppLogger.logInfo("NsVpnClient", "MyAsyncTask - doInBackground got error: " + e);
            }
            return params[0];
        }

        protected void handleResult(Intent result) {
            NsVpnClient.runApp((Activity) this.activityRef.get(), result);
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return runInBackground((Intent[])objArr);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Intent) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                NsVpnClient activity = NsVpnClient.instance;
            } catch (Throwable th) {
            }
            super.onPreExecute();
        }
    }
}
