package plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manager packages the app waits on, each with the listener that registered it.
 */
public class PackageRegistry {
    private static PackageRegistry instance;
    private final Map<String, ManagerListener> listeners = new HashMap<>();

    private PackageRegistry() {
    }

    public static synchronized PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    /**
     * A later registration of the same package replaces its listener.
     */
    public synchronized void register(String packageName, ManagerListener listener) {
        listeners.put(packageName, listener);
    }

    /**
     * A copy, so callers may iterate while packages are registered.
     */
    public synchronized Set<String> getPackages() {
        return new HashSet<>(listeners.keySet());
    }
}
