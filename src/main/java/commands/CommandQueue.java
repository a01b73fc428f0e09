package commands;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Commands that the server gives the device (by push or through the tunnel), run one at a time
 * off the main thread in the order they came. A command already waiting under the same id is not
 * queued twice.
 */
public class CommandQueue {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> waiting = new LinkedHashSet<>();

    /**
     * @param source where the command came from (4: push message)
     */
    public void addCommand(String command, String id, int source) {
        final String key = command + "#" + id;
        synchronized (waiting) {
            if (!waiting.add(key)) return;
        }
        AppLogger.log("CommandQueue", "addCommand - " + command + " (id: " + id + ", source: " + source + ")");
        worker.execute(() -> {
            synchronized (waiting) {
                waiting.remove(key);
            }
            try {
                CyviFenApplication.commandHandler.execute(command, id);
            } catch (Exception e) {
                AppLogger.logError("CommandQueue", command + " got error: " + e);
            }
        });
    }
}
