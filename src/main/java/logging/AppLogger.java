package logging;

import android.util.Log;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's log. Every line goes to android.util.Log under the caller's tag; debug and trace
 * lines are written only while the debug level (set from the debug session) is above zero. The
 * lines are also kept in a file to share or send to the server.
 */
public class AppLogger {
    private static final AppLogger instance = new AppLogger();

    private volatile int debugLevel;
    private volatile int tunnelGeneration;

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        return instance;
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }

    /**
     * Lines written after a tunnel change carry the new tunnel generation, so the lines of each
     * tunnel can be told apart.
     */
    public void onTunnelChanged() {
        tunnelGeneration++;
        Log.i("AppLogger", "tunnel changed, generation " + tunnelGeneration);
    }

    private static String line(String tag, String msg) {
        int generation = instance.tunnelGeneration;
        String line = generation == 0 ? String.valueOf(msg) : "[t" + generation + "] " + msg;
        keep(String.format(Locale.US, "%tF %<tT %s: %s%n", System.currentTimeMillis(), tag, line));
        return line;
    }

    /** The logged lines of this app, kept in its files folder; the file starts afresh past 256 KB. */
    private static File logFile() {
        return new File(CyviFenApplication.instance.getFilesDir(), "app.log");
    }

    private static synchronized void keep(String text) {
        if (CyviFenApplication.instance == null) return;
        File file = logFile();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, file.length() < 256 * 1024), StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (IOException ignored) {
        }
    }

    public static synchronized String readLog() {
        return Utils.readFileText(logFile());
    }

    private static boolean debugOn() {
        return instance.debugLevel > 0;
    }

    public static void log(String tag, String msg) {
        Log.i(tag, line(tag, msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, line(tag, msg));
    }

    public static void debug(String tag, String msg) {
        if (debugOn()) {
            Log.d(tag, line(tag, msg));
        }
    }

    public static void trace(String tag, String msg) {
        if (debugOn()) {
            Log.v(tag, line(tag, msg));
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, line(tag, msg));
    }

    /**
     * A reportLevel of 0 or more also hands the throwable to the crash reporter; -1 only logs it.
     */
    public static void error(String tag, String msg, Throwable e, int reportLevel) {
        Log.e(tag, line(tag, msg), e);
        if (reportLevel >= 0 && e != null) {
            Utils.CrashReporter.logException(tag, e);
        }
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, line(tag, msg));
    }

    public static void logError(String tag, String msg, Throwable e, int reportLevel) {
        error(tag, msg, e, reportLevel);
    }

    public static void logEvent(String tag, String msg) {
        Log.i(tag, line(tag, "event: " + msg));
    }

    public static void logThrowable(String tag, String msg, Throwable e, int reportLevel) {
        error(tag, msg, e, reportLevel);
    }
}
