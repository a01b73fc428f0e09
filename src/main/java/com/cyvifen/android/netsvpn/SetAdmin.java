package com.cyvifen.android.netsvpn;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import con.netspark.mobile.R;
import logging.AppLogger;

/**
 * The device admin of this app: its receiver (MyAdmin, with the policies of res/xml/device_admin)
 * and the system screen that asks the user to activate it.
 */
public abstract class SetAdmin {
    private static final String TAG = "SetAdmin";

    public static ComponentName getAdminComponent() {
        return new ComponentName(CyviFenApplication.appContext, MyAdmin.class);
    }

    public static String getAdminMessage() {
        return String.format(CyviFenApplication.appContext.getString(R.string.admin_explanation),
                CyviFenApplication.AppInfo.getAppName());
    }

    /** The system "activate device admin" screen for this app's admin. */
    public static Intent getAddAdminIntent() {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent())
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getAdminMessage());
    }

    /** The activation screen to start from outside an activity, or null when the admin is active. */
    public static Intent buildAdminIntent() {
        if (AdminActivity.AdminPolicyHelper.isAdminEnabled())
            return null;
        return getAddAdminIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static class MyAdmin extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            AppLogger.info(TAG, "device admin enabled");
            AdminActivity.AdminPolicyHelper.refreshAdminState();
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            AppLogger.info(TAG, "device admin disabled");
            AdminActivity.AdminPolicyHelper.refreshAdminState();
        }
    }
}
