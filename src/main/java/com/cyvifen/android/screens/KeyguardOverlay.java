package com.cyvifen.android.screens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.protection.OverlayPermission;
import con.netspark.mobile.R;
import logging.AppLogger;

/**
 * With a reboot demand, a window over everything (the lock screen included) asks for a reboot in
 * place of the block page.
 */
public class KeyguardOverlay {
    private static final String TAG = "KeyguardOverlay";
    private static TextView overlayView;

    /**
     * The overlay needs the permission to draw over other apps.
     */
    public static boolean isSupported() {
        return OverlayPermission.isOverlayGranted();
    }

    /**
     * The overlay is added once; later calls leave the shown one.
     */
    public static synchronized void showOverlay() {
        if (overlayView != null && overlayView.isAttachedToWindow())
            return;
        try {
            Context context = CyviFenApplication.instance.getApplicationContext();
            overlayView = new TextView(context);
            overlayView.setText(R.string.block_cause_force_reboot);
            overlayView.setTextColor(Color.WHITE);
            overlayView.setTextSize(25);
            overlayView.setGravity(Gravity.CENTER);
            overlayView.setBackgroundColor(Color.BLACK);

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.OPAQUE);
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, params);
        } catch (Throwable t) {
            AppLogger.log(TAG, "showOverlay got error: " + t);
        }
    }
}
