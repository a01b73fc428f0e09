package app.permission;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Keeps the activity of this app that is in the foreground (resumed and not yet paused).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;
    private static Activity foreground;
    private static long resumedTime;

    /** Starts tracking; further calls do nothing. */
    public static synchronized void register(Application application) {
        if (instance == null && application != null) {
            instance = new ActivityTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    /**
     * The foreground activity, or null. A non-negative maxAgeMs also asks that it was resumed
     * within that many ms; -1 takes it however long ago it came up.
     */
    public static synchronized Activity getForegroundActivity(long maxAgeMs) {
        register(CyviFenApplication.instance);
        if (foreground == null || foreground.isFinishing())
            return null;
        if (maxAgeMs >= 0 && SystemClock.elapsedRealtime() - resumedTime > maxAgeMs)
            return null;
        return foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (ActivityTracker.class) {
            foreground = activity;
            resumedTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (ActivityTracker.class) {
            if (foreground == activity)
                foreground = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onActivityPaused(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
