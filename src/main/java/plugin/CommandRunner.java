package plugin;

import android.content.pm.PackageManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * The plugin app that runs privileged commands for this app. Its package is stored under
 * "PLUGIN_PACKAGE" and defaults to this app's package plus ".plugin"; it counts as running while
 * that package is installed, as found by the last refresh.
 */
public class CommandRunner {
    public static final CommandRunner instance = new CommandRunner();
    public static final CommandRunner runner = instance;

    private static final String START_COMMAND = "start_command_runner";

    private Boolean running;

    private CommandRunner() {
    }

    /**
     * The command that asks the manager app to start the runner.
     */
    public static String getStartCommand() {
        return START_COMMAND;
    }

    public String getPackageName() {
        return PrefsStore.getString("PLUGIN_PACKAGE", CyviFenApplication.getAppPackageName() + ".plugin");
    }

    public synchronized void refresh() {
        boolean installed;
        try {
            CyviFenApplication.appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        } catch (Throwable e) {
            installed = false;
        }
        running = installed;
    }

    public synchronized boolean isRunning() {
        if (running == null)
            refresh();
        return running;
    }
}
