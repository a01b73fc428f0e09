package com.cyvifen.android.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import screenfilter.ScreenFilterManager;

/**
 * Tracks the foreground app from window changes and hands it to AppsDetector; on each window
 * change the screen filter checks a screenshot.
 */
public class MyAccessibilityService extends AccessibilityService {
    /** true while the system has the service connected */
    public static volatile boolean isActive;

    /** True when the user has enabled this service in the accessibility settings. */
    public static boolean isServiceEnabled() {
        try {
            String enabled = Settings.Secure.getString(CyviFenApplication.instance.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabled)) return false;
            ComponentName me = new ComponentName(CyviFenApplication.instance, MyAccessibilityService.class);
            for (String service : enabled.split(":")) {
                ComponentName name = ComponentName.unflattenFromString(service);
                if (me.equals(name)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isActive = true;
        AppsDetector.active = true;
        ScreenFilterManager.getInstance();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();
        if (packageName != null) {
            AppsDetector.onForeground(packageName.toString(), className == null ? "" : className.toString());
        }
        ScreenFilterManager.getInstance().checkScreen(this);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isActive = false;
        return super.onUnbind(intent);
    }
}
