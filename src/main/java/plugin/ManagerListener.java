package plugin;

/**
 * Told about a registered manager package (see PackageRegistry).
 */
public interface ManagerListener {
    void onStateChanged(boolean state);

    void onProgress(int progress);

    void onTimeUpdate(String name, long time);
}
