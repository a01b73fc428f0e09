package customrom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

/**
 * Starts, or goes on with, the owner activation that the custom ROM offers: its activity answers
 * this app's package plus ".ACTIVATE_OWNER". Without that activity the activation process ends.
 */
public class CustomRomLauncher {
    public static boolean launch(Activity activity) {
        Context context = activity != null ? activity : CyviFenApplication.appContext;
        Intent intent = new Intent(context.getPackageName() + ".ACTIVATE_OWNER");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            AppLogger.log("CustomRomLauncher", "no owner activation on this ROM");
            OwnerJs.setActivateOwnerProcess(false);
            return false;
        }
        OwnerJs.setActivateOwnerProcess(true);
        if (activity == null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
