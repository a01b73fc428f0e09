package download;

import android.content.Intent;
import android.net.Uri;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files over HTTP on a background thread.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    /** Download types that end by installing the downloaded package. */
    public static final int TYPE_INSTALL_PLUGIN = 4;
    public static final int TYPE_UPDATE_PLUGIN = 5;
    public static final int TYPE_UPDATE_APP = 6;

    /**
     * One download into dir/fileName. The file is written under a temporary name and renamed
     * once complete, so a failed download leaves any earlier file as it was. onDone runs only
     * after a successful download, and finished is set after it whether or not it succeeded.
     */
    public static class DownloadTask implements Runnable {
        public final String url;
        public final File file;
        private final Runnable onDone;
        public volatile boolean finished = false;
        public volatile boolean success = false;

        public DownloadTask(String url, File dir, String fileName, Runnable onDone) {
            this.url = url;
            this.file = new File(dir, fileName);
            this.onDone = onDone;
        }

        public DownloadTask start() {
            new Thread(this, "download " + file.getName()).start();
            return this;
        }

        @Override
        public void run() {
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                File tmp = new File(dir, file.getName() + ".part");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                try {
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + code + " for " + url);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
                if (file.exists())
                    file.delete();
                if (!tmp.renameTo(file))
                    throw new IOException("cannot rename " + tmp);
                success = true;
                if (onDone != null)
                    onDone.run();
            } catch (Throwable e) {
                AppLogger.log(TAG, "download of " + url + " got error " + e);
            } finally {
                finished = true;
            }
        }
    }

    /**
     * Downloads url into the app's "downloads" folder, as fileName or, when that is empty, as
     * packageName + ".apk". Package types (4 plugin install, 5 plugin update, 6 app update) then open the package installer
     * unless silent. With useExisting a file already downloaded is used as it is.
     */
    public static DownloadTask download(String url, int type, boolean useExisting, String fileName, String packageName,
                                        boolean silent, boolean keepFile) {
        File dir = new File(CyviFenApplication.instance.getFilesDir(), "downloads");
        String name = (fileName == null || fileName.isEmpty()) ? packageName + ".apk" : fileName;
        boolean install = (type == TYPE_INSTALL_PLUGIN || type == TYPE_UPDATE_PLUGIN || type == TYPE_UPDATE_APP) && !silent;
        final DownloadTask[] holder = new DownloadTask[1];
        DownloadTask task = new DownloadTask(url, dir, name, () -> {
            if (install)
                openInstaller(holder[0].file, keepFile);
        });
        holder[0] = task;
        if (useExisting && task.file.exists()) {
            task.success = true;
            task.finished = true;
            if (install)
                openInstaller(task.file, keepFile);
            return task;
        }
        return task.start();
    }

    private static void openInstaller(File apk, boolean keepFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(Uri.fromFile(apk))
                    .putExtra(Intent.EXTRA_RETURN_RESULT, false)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CyviFenApplication.instance.startActivity(intent);
        } catch (Throwable e) {
            AppLogger.log(TAG, "openInstaller got error " + e);
            if (!keepFile)
                apk.delete();
        }
    }
}
