package com.cyvifen.android.netsvpn;

/**
 * Whether the vpn's net loop may keep running, and when (elapsed realtime) it last showed it is
 * alive, kept in the settings so a new process of the same boot can see it.
 */
public class Survive {
    public static volatile boolean allowed;

    public static void updateAliveTime(long elapsedRealtime) {
        PrefsStore.getInstance().putLong("Survive.AliveTime", elapsedRealtime);
    }
}
