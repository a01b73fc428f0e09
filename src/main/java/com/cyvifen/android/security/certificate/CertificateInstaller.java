package com.cyvifen.android.security.certificate;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;

import logging.AppLogger;

/**
 * Opens the system dialog that installs a CA certificate chosen by the user.
 */
public class CertificateInstaller {
    private CertificateInstaller() {
    }

    /**
     * The result comes back to activity's onActivityResult under requestCode.
     */
    public static void showInstallDialog(Activity activity, int requestCode) {
        try {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            AppLogger.log("CertificateInstaller", "showInstallDialog failed: " + e);
        }
    }
}
