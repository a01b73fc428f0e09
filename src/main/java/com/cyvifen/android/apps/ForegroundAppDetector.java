package com.cyvifen.android.apps;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.List;

/**
 * Finds the foreground package from usage events, or from the running processes when usage
 * access gives nothing and an ActivityManager is handed in.
 */
public class ForegroundAppDetector {
    private static ForegroundAppDetector instance;
    private String lastPackage = "";
    private long lastQueryTime;
    private boolean detected;

    public static synchronized ForegroundAppDetector getInstance() {
        if (instance == null) {
            instance = new ForegroundAppDetector();
        }
        return instance;
    }

    /**
     * Turning the detector off forgets the last package, so the next query looks back a full
     * minute again instead of continuing from the last query.
     */
    public static void setActive(boolean isActive) {
        if (!isActive) {
            synchronized (getInstance()) {
                instance.lastPackage = "";
                instance.lastQueryTime = 0;
            }
        }
    }

    /** True once usage events have named a foreground package. */
    public synchronized boolean isDetected() {
        return detected;
    }

    public synchronized String getForegroundPackage(ActivityManager activityManager) {
        long now = System.currentTimeMillis();
        String found = null;
        try {
            UsageStatsManager usm = (UsageStatsManager) CyviFenApplication.instance.getSystemService(Context.USAGE_STATS_SERVICE);
            long from = lastQueryTime == 0 ? now - 60000 : Math.min(lastQueryTime, now - 2000);
            UsageEvents events = usm.queryEvents(from, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    found = event.getPackageName();
                }
            }
        } catch (Exception ignored) {
        }
        lastQueryTime = now;
        if (found != null) {
            detected = true;
            AppsDetector.active = true;
            lastPackage = found;
        } else if (lastPackage.isEmpty() && activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null && process.pkgList.length > 0) {
                        lastPackage = process.pkgList[0];
                        break;
                    }
                }
            }
        }
        if (!lastPackage.isEmpty()) {
            AppsDetector.instance.packages.add(lastPackage);
        }
        return lastPackage;
    }
}
