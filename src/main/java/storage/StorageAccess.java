package storage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Access to shared storage: all-files access from API 30, the plain write permission before it.
 */
public abstract class StorageAccess {

    public static boolean isAccessMissing() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                return !Environment.isExternalStorageManager();
            return ContextCompat.checkSelfPermission(CyviFenApplication.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Opens the all-files-access screen for this app, or the general list when that one is missing. */
    public static void openAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + CyviFenApplication.getAppPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            CyviFenApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            CyviFenApplication.getContext().startActivity(
                    new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
