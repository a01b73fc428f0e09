package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

/**
 * Transparent activity behind a system dialog that needs an activity, such as the runtime
 * permission request; it finishes once the dialog is answered.
 */
public class BackgroundForDialog extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    private static final int PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // Nothing to ask, or a recreated activity whose request is already showing.
        if (permissions == null || permissions.length == 0) {
            finish();
        } else if (savedInstanceState == null) {
            requestPermissions(permissions, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    public static class PermissionRequest {
        private PermissionRequest() {
        }

        /**
         * Asks the user for this app's permissions from the background activity.
         */
        public static void request(String[] permissions) {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            Intent intent = new Intent(CyviFenApplication.appContext, BackgroundForDialog.class)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppLogger.log("BackgroundForDialog", "requesting " + permissions.length + " permissions");
            CyviFenApplication.appContext.startActivity(intent);
        }
    }
}
