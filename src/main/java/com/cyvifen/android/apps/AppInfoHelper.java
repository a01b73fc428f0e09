package com.cyvifen.android.apps;

import com.cyvifen.android.netsvpn.ServerApi;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

public abstract class AppInfoHelper {

    /**
     * Watches one server setting: every server answer that carries the setting's name sets value
     * and calls onUpdate.
     */
    public abstract static class SettingWatcher {
        private static final List<SettingWatcher> watchers = new ArrayList<>();
        protected final String name;
        protected String value = "";

        public SettingWatcher(String name) {
            this.name = name;
            synchronized (watchers) {
                watchers.add(this);
            }
        }

        public abstract void onUpdate(ServerApi.ServerResponse response);

        public static void dispatch(ServerApi.ServerResponse response) {
            List<SettingWatcher> current;
            synchronized (watchers) {
                current = new ArrayList<>(watchers);
            }
            for (SettingWatcher watcher : current) {
                String newValue = response.fields.get(watcher.name);
                if (newValue == null) continue;
                watcher.value = newValue;
                try {
                    watcher.onUpdate(response);
                } catch (Exception e) {
                    AppLogger.log("AppInfoHelper", "setting " + watcher.name + " update failed: " + e);
                }
            }
        }
    }
}
