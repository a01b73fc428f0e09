package com.cyvifen.android.apps;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * An invisible screen brought up to put the app in the foreground for a moment; it closes itself
 * at once and notes when it was last shown.
 */
public class TransparentScreen extends Activity {
    public static volatile long lastShownTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastShownTime = SystemClock.elapsedRealtime();
        finish();
    }
}
