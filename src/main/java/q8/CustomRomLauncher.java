package q8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import ownerflow.OwnerActivation;

/**
 * Starts, or goes on with, the owner activation process.
 */
public class CustomRomLauncher {
    /**
     * Without an activity the flow starts from the application context in a new task.
     */
    public static void launch(Activity activity) {
        OwnerActivation.start(activity);
    }
}
