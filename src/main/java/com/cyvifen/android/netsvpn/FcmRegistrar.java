/*
 * Gets a Firebase Cloud Messaging token and reports it to the server until the server acknowledges
 * it. getInstance lazily creates one instance. Its constructor checks for Play Services, reuses a
 * token stored under app version 4141, and otherwise requests a new token on a background thread.
 * setRegistrationId keeps a token in memory, stores it and its version in PrefsStore, and starts a
 * send thread unless that token was already sent or is being sent. registrationId and sendTask are
 * shared with those threads.
 */
package com.cyvifen.android.netsvpn;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvifen.android.utils.Utils;

import logging.AppLogger;

public class FcmRegistrar {
    private static FcmRegistrar instance;
    private FirebaseMessaging firebaseMessaging;
    /**
     * The send in progress, or null when there is none; read by SendRegIdThread and replaced by
     * sendRegIdToServer.
     */
    private ServerClient.SendTask sendTask = null;
    /**
     * Token held in memory; getRegistrationId returns it ahead of the stored one.
     */
    private String registrationId = null;

    private FcmRegistrar() {
        startRegistration();
    }

    /**
     * An empty result from getRegistrationId(false), meaning no stored token or one stored under
     * another version, triggers a new request. A stored token that differs from
     * registration_id_sent is sent again, and a matching one needs nothing.
     */
    private void startRegistration() {
        try {
            if (!checkPlayServices()) {
                Utils.logEvent("Fcm", "No valid Google Play Services APK found", 2);
                return;
            }
            this.firebaseMessaging = FirebaseMessaging.getInstance();
            String regid = getRegistrationId(false);
            if (Utils.isNullOrEmpty(regid)) {
                registerInBackground();
            } else if (!regid.equals(PrefsStore.getString("registration_id_sent", ""))) {
                setRegistrationId(regid);
            }
        } catch (Throwable e) {
            Utils.logError("Fcm", "Start get error: " + e, 2);
        }
    }

    /**
     * Result code 0 means success; an exception during the check counts as available, so
     * registration still goes ahead.
     */
    private boolean checkPlayServices() {
        int resultCode = -1;
        try {
            resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CyviFenApplication.instance);
            if (resultCode == 0) {
                return true;
            }
            AppLogger.log("Fcm", "No valid Google Play Services APK found (rc: " + resultCode + ")");
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static FcmRegistrar getInstance() {
        if (instance == null) {
            instance = new FcmRegistrar();
        }
        return instance;
    }

    /**
     * getToken is asynchronous: the thread only issues the request, and handleTask runs when the
     * task completes.
     */
    class RegisterThread extends Thread {
        RegisterThread(String str) {
            super(str);
        }

        @Override
        public void run() {
            try {
                if (FcmRegistrar.this.firebaseMessaging == null) {
                    FcmRegistrar.this.firebaseMessaging = FirebaseMessaging.getInstance();
                }
                FcmRegistrar.this.firebaseMessaging.getToken().addOnCompleteListener(RegisterThread.this::handleTask);
            } catch (Exception e) {
                Utils.logError("Fcm", "registerInBackground get error: " + e, 3);
            }
        }

        private void handleTask(Task<String> task) {
            try {
                // A successful but empty token is logged and discarded, and a failed task logs its
                // exception; only a non-empty token reaches setRegistrationId.
                if (task.isSuccessful()) {
                    String regid = task.getResult();
                    if (Utils.isNullOrEmpty(regid)) {
                        Utils.logError("Fcm", "cannot get regid after register state", 3);
                        return;
                    }
                    Utils.logEvent("Fcm", "get fcm id (length: " + regid.length() + ")", 0);
                    FcmRegistrar.this.setRegistrationId(regid);
                    return;
                }
                Utils.logError("Fcm", "registerInBackground task get error: " + task.getException(), 3);
            } catch (Exception e) {
                Utils.logError("Fcm", "cannot get regid - error in addOnSuccessListener: " + e, 3);
            }
        }
    }

    private void registerInBackground() {
        new RegisterThread("register fcm in background").start();
    }

    class SendRegIdThread extends Thread {
        SendRegIdThread(String str) {
            super(str);
        }

        @Override
        public void run() {
            boolean sent = false;
            // Retries every 10 minutes (600000 ms) until the acknowledgement is committed to
            // PrefsStore or sendTask reports finished.
            while (!sent) {
                if (FcmRegistrar.this.sendTask != null && FcmRegistrar.this.sendTask.finished) {
                    break;
                }
                ServerClient.send(FcmRegistrar.this.sendTask);
                if (FcmRegistrar.this.sendTask.success) {
                    // The server acknowledges the id with "pcr" = "1"
                    String ack = FcmRegistrar.this.sendTask.getParam("pcr");
                    if (ack.length() > 0 && ack.equals("1")) {
                        // sent takes the commit result, so a failed write keeps the loop going;
                        // continue skips the sleep.
                        sent = PrefsStore.getInstance().commitString("registration_id_sent", FcmRegistrar.this.registrationId);
                        continue;
                    }
                }
                SystemClock.sleep(600000);
            }
            // Clears the shared task so that a later call starts a fresh send.
            FcmRegistrar.this.sendTask = null;
        }
    }

    /**
     * Synchronized, so the check and the start of a new send happen as one step. Nothing happens
     * for an empty token or one already recorded as sent.
     */
    private synchronized void sendRegIdToServer() {
        if (TextUtils.isEmpty(this.registrationId)) {
            AppLogger.debug("Fcm", "sendRegidToServerIfNeeded - regid is null");
        } else if (PrefsStore.getString("registration_id_sent", "").equals(this.registrationId)) {
            AppLogger.debug("Fcm", "sendRegidToServerIfNeeded - regid already sent");
        } else {
            if (this.sendTask != null) {
                // The same token already in flight is left alone; a different one cancels the old
                // task before a new one starts.
                if (this.sendTask.getRegId().equals(this.registrationId)) {
                    AppLogger.debug("Fcm", "sendRegidToServerIfNeeded - regid in sending");
                    return;
                }
                AppLogger.debug("Fcm", "sendRegidToServerIfNeeded - new regid - stop old sending");
                this.sendTask.cancel();
            }
            this.sendTask = new ServerClient.SendTask("trf", this.registrationId);
            new SendRegIdThread("sendRegidToServer").start();
        }
    }

    /**
     * Writes only values that changed; the version stamp 4141 is what lets
     * getRegistrationId(false) accept the stored token.
     */
    private static void storeRegistrationId(String regId) {
        if (!Utils.isNullOrEmpty(regId)) {
            if (!regId.equals(PrefsStore.getString("registration_id", ""))) {
                PrefsStore.getInstance().putString("registration_id", regId);
            }
            if (4141 != PrefsStore.getInt("registration_id_app_version", -1)) {
                PrefsStore.getInstance().putInt("registration_id_app_version", 4141);
            }
        }
    }

    /**
     * The in-memory token wins over the stored one. With ignoreVersion the stored token is
     * returned whatever its version; otherwise an empty string is returned when none is stored or
     * its version is not 4141. An exception returns whatever was read so far, which is empty if
     * the read failed.
     */
    public String getRegistrationId(boolean ignoreVersion) {
        if (this.registrationId != null) {
            return this.registrationId;
        }
        String storedId = "";
        try {
            storedId = PrefsStore.getString("registration_id", "");
            if (ignoreVersion) {
                return storedId;
            }
            if (storedId.length() == 0) {
                return "";
            }
            if (PrefsStore.getInt("registration_id_app_version", 0) != 4141) {
                return "";
            }
        } catch (Exception e) {
        }
        return storedId;
    }

    /**
     * Order matters: memory is set first so sendRegIdToServer sees the new token, then storage,
     * then the send.
     */
    void setRegistrationId(String regId) {
        this.registrationId = regId;
        storeRegistrationId(regId);
        sendRegIdToServer();
    }
}
