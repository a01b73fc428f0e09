package com.cyvifen.android.interProcessCommunication;

import android.content.Context;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A named value shared by all processes of the app. It is kept in a small file under the app's
 * files directory and read afresh on each getValue, so a value one process sets is seen by the
 * others. Until something is set, getValue returns the default.
 */
public class InterProcessBoolean {
    private final String name;
    private final String defaultValue;
    // used only when no file can be written (no application context yet)
    private volatile String memoryValue;

    public InterProcessBoolean(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public InterProcessBoolean(String name, boolean defaultValue) {
        this(name, defaultValue ? "1" : "0");
    }

    private File getFile() {
        Context context = CyviFenApplication.instance;
        if (context == null) {
            return null;
        }
        return new File(new File(context.getFilesDir(), "interprocess"), name);
    }

    public String getValue() {
        File file = getFile();
        if (file == null || !file.exists()) {
            return memoryValue != null ? memoryValue : defaultValue;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLogger.logWarning("InterProcessBoolean", "reading " + name + " got error: " + e);
            return memoryValue != null ? memoryValue : defaultValue;
        }
    }

    private synchronized void store(String value) {
        memoryValue = value;
        File file = getFile();
        if (file == null) {
            return;
        }
        try {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // write aside and rename, so a reader never sees a half-written value
            File tmp = new File(dir, name + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) {
                AppLogger.logWarning("InterProcessBoolean", "cannot store " + name);
            }
        } catch (Exception e) {
            AppLogger.logWarning("InterProcessBoolean", "writing " + name + " got error: " + e);
        }
    }

    public void setValue(int value) {
        store(String.valueOf(value));
    }

    public void set(boolean value) {
        store(value ? "1" : "0");
    }
}
