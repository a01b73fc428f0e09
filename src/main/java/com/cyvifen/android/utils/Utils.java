package com.cyvifen.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import download.Downloader;
import logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the whole app: logging by level, strings, hashes, files and assets,
 * packages, activities and toasts.
 */
public final class Utils {
    private static final String TAG = "Utils";
    private static final Pattern FORMAT_SPECIFIER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?([a-zA-Z%])");

    private Utils() {
    }

    private static Context appContext() {
        return CyviFenApplication.instance;
    }

    /** Two strings kept together, such as a parameter's name and value. */
    public static class StringPair {
        public final String first;
        public final String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            return first + "=" + second;
        }
    }

    /**
     * Keeps the keys and the last exception that describe the app's state for a crash report.
     * No crash service is linked into the app, so they are kept in memory and written to the log.
     */
    public static final class CrashReporter {
        private static final Map<String, String> keys = new ConcurrentHashMap<>();

        private CrashReporter() {
        }

        public static void setCrashlyticsKey(String key, String value) {
            keys.put(key, String.valueOf(value));
        }

        public static void setCrashlyticsKeyInt(String key, int value) {
            setCrashlyticsKey(key, String.valueOf(value));
        }

        public static void logException(String tag, Throwable e) {
            Log.e("CrashReporter", tag + " " + keys + ": " + Log.getStackTraceString(e));
        }
    }

    // ---- logging ----

    /**
     * Level 0 is information, 1 a warning, 2 an error, 3 (Log.DEBUG) and above debug detail.
     */
    public static void logByLevel(String tag, String msg, int level) {
        switch (level) {
            case 0:
                AppLogger.info(tag, msg);
                break;
            case 1:
                AppLogger.warn(tag, msg);
                break;
            case 2:
                AppLogger.logError(tag, msg);
                break;
            default:
                AppLogger.debug(tag, msg);
                break;
        }
    }

    /** An error is logged whatever its level. */
    public static void logError(String tag, String msg, int level) {
        AppLogger.logError(tag, msg);
    }

    public static void logEvent(String tag, String msg, int level) {
        logByLevel(tag, "event: " + msg, level);
    }

    public static void logAndReport(Throwable e, String tag, String msg, int level) {
        logByLevel(tag, msg, level);
        if (e != null) {
            CrashReporter.logException(tag, e);
        }
    }

    // ---- strings ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Text given to the screen builder is unset when null, empty or the resource id 0.
     */
    public static boolean isUnset(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Integer) {
            return (Integer) value == 0;
        }
        return value instanceof CharSequence && ((CharSequence) value).length() == 0;
    }

    /** One "key: value" line of a report. */
    public static String keyValueLine(String key, String value) {
        return key + ": " + value + "\n";
    }

    /** Whether token is one of the separator-delimited entries of list. */
    public static boolean containsToken(String list, String token, String separator) {
        if (list == null || token == null) {
            return false;
        }
        for (String entry : list.split(Pattern.quote(separator))) {
            if (entry.trim().equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two urls with the named query parameters left out, so pages that differ only in
     * those parameters count as equal.
     */
    public static boolean equalsIgnoringParams(String url1, String url2, String... ignoredParams) {
        if (url1 == null || url2 == null) {
            return url1 == url2;
        }
        return stripParams(url1, ignoredParams).equals(stripParams(url2, ignoredParams));
    }

    private static String stripParams(String url, String... ignoredParams) {
        int query = url.indexOf('?');
        if (query < 0) {
            return url;
        }
        List<String> ignored = Arrays.asList(ignoredParams);
        StringBuilder kept = new StringBuilder(url.substring(0, query));
        char separator = '?';
        for (String param : url.substring(query + 1).split("&")) {
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            if (param.isEmpty() || ignored.contains(name)) {
                continue;
            }
            kept.append(separator).append(param);
            separator = '&';
        }
        return kept.toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String formatString(int resId, Object... args) {
        return String.format(appContext().getString(resId), args);
    }

    public static String getFormattedString(int resId, Object... args) {
        return formatString(resId, args);
    }

    /**
     * The arguments for a format's text (%s) specifiers: the app's name for each. Numeric
     * specifiers are left for the caller to add.
     */
    public static ArrayList getFormatArgs(String format) {
        ArrayList args = new ArrayList();
        if (format == null) {
            return args;
        }
        Matcher matcher = FORMAT_SPECIFIER.matcher(format);
        while (matcher.find()) {
            String conversion = matcher.group(3);
            if (conversion.equals("s") || conversion.equals("S")) {
                args.add(CyviFenApplication.AppInfo.getAppName());
            }
        }
        return args;
    }

    /** Marks the text as right-to-left, so mixed Hebrew and Latin text reads in order. */
    public static String applyTextDirection(String text) {
        return "\u202B" + text + "\u202C";
    }

    // ---- hashes ----

    private static String hexDigest(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5HexOfString(String text) {
        return hexDigest("MD5", text);
    }

    public static String hash(String text) {
        return hexDigest("SHA-256", text);
    }

    // ---- files and assets ----

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The asset's text, or "" when there is no such asset. */
    public static String readAssetString(String path) {
        InputStream in = null;
        try {
            in = appContext().getAssets().open(path);
            return readStream(in);
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /** The file's text, or "" when it cannot be read. */
    public static String readFileText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readStream(in);
        } catch (IOException e) {
            AppLogger.logWarning(TAG, "readFileText(" + file + ") got error: " + e);
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Rewrites the file with each key (a regular expression) replaced by its value.
     */
    public static void replaceInFile(File file, Map<String, String> replacements) {
        String text = readFileText(file);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            text = text.replaceAll(entry.getKey(), entry.getValue());
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppLogger.logWarning(TAG, "replaceInFile(" + file + ") got error: " + e);
        } finally {
            closeQuietly(out);
        }
    }

    /** Starts downloading url into dir/fileName; onDone runs once the file is there. */
    public static Downloader.DownloadTask createDownloader(String url, File dir, String fileName, Runnable onDone) {
        return new Downloader.DownloadTask(url, dir, fileName, onDone).start();
    }

    /**
     * A drawable by resource name, or else from a file path; null when neither loads.
     */
    public static Drawable loadDrawable(String src) {
        try {
            Context context = appContext();
            int id = context.getResources().getIdentifier(src, "drawable", context.getPackageName());
            if (id != 0) {
                return context.getResources().getDrawable(id, context.getTheme());
            }
            return Drawable.createFromPath(src);
        } catch (Throwable e) {
            AppLogger.logDebug(TAG, "loadDrawable(" + src + ") got error: " + e);
            return null;
        }
    }

    /**
     * A disclaimer's text is the string resource with its name, formatted with the app's name;
     * null when there is none.
     */
    public static String getDisclaimer(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String text = context.getString(id);
        return text.contains("%s") ? String.format(text, CyviFenApplication.AppInfo.getAppName()) : text;
    }

    // ---- packages ----

    public static PackageManager getPackageManager() {
        return appContext().getPackageManager();
    }

    public static PackageInfo getPackageInfo(String packageName) throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(packageName, 0);
    }

    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static boolean isPackageInstalled(String packageName) {
        if (isEmptyString(packageName)) {
            return false;
        }
        try {
            getPackageInfo(packageName);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable getAppIcon(String packageName) {
        try {
            return getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ---- wifi ----

    /** The app's ids of the configured networks: "nssid" and the network's name. */
    public static ArrayList getConfiguredNetworkIds() {
        ArrayList ids = new ArrayList();
        try {
            WifiManager wifi = (WifiManager) appContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
            if (networks != null) {
                for (WifiConfiguration network : networks) {
                    ids.add("nssid" + unquote(network.SSID));
                }
            }
        } catch (Throwable e) {
            AppLogger.logWarning(TAG, "getConfiguredNetworkIds got error: " + e);
        }
        return ids;
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Adds a WPA network; an empty password adds an open one. */
    public static void addWifiNetwork(String ssid, String password) {
        try {
            WifiManager wifi = (WifiManager) appContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (isEmptyString(password)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            int id = wifi.addNetwork(config);
            if (id != -1) {
                wifi.enableNetwork(id, false);
            }
        } catch (Throwable e) {
            AppLogger.logWarning(TAG, "addWifiNetwork(" + ssid + ") got error: " + e);
        }
    }

    // ---- ui ----

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /** Runs the task on the activity's UI thread, or on the main thread when there is none. */
    public static void runOnUiThread(Activity activity, Runnable task) {
        if (activity != null) {
            activity.runOnUiThread(task);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static void showToastWithContext(String text, Context context) {
        runOnUiThread(null, () -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    public static void showToastResId(int resId, Context context) {
        showToastWithContext(context.getString(resId), context);
    }

    /**
     * A small text view with the support text, added at the end of the layout; null when there
     * is no text.
     */
    public static View addSupportView(Activity activity, ViewGroup layout, boolean small, String support) {
        if (isNullOrEmpty(support) || layout == null) {
            return null;
        }
        TextView textView = new TextView(activity);
        textView.setText(support);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 12 : 16);
        textView.setTextIsSelectable(true);
        layout.addView(textView);
        return textView;
    }

    // the web site is opened with FLAG_ACTIVITY_NO_HISTORY only while this is set
    private static boolean useNoHistoryFlag = false;

    public static boolean isUseFlagEnabled() {
        return useNoHistoryFlag;
    }

    /** The menu item that would set the flag does nothing. */
    public static void noopSetFlag(boolean value) {
    }

    // ---- activities ----

    private static Intent withTaskFlag(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Starts the activity; a failure is logged, not thrown. */
    public static void startActivitySimple(Context context, Intent intent) {
        try {
            context.startActivity(withTaskFlag(context, intent));
        } catch (Throwable e) {
            AppLogger.logWarning(TAG, "startActivitySimple(" + intent + ") got error: " + e);
        }
    }

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(withTaskFlag(context, intent));
    }

    /** Asks a result for a request code of 0 or more from an activity; otherwise just starts. */
    public static void startActivityWithRequest(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity && requestCode >= 0) {
            startActivityForResultSafe((Activity) context, intent, requestCode);
        } else {
            startActivitySimple(context, intent);
        }
    }

    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            AppLogger.logWarning(TAG, "startActivityForResultSafe(" + intent + ") got error: " + e);
        }
    }

    /**
     * Starts the activity and, when asked, tells the user what to do there with the message
     * (formatted with the app's name).
     */
    public static void myStartActivity(Context context, Intent intent, boolean showMessage, int messageResId) {
        startActivity(context, intent);
        if (showMessage) {
            showToastWithContext(String.format(context.getString(messageResId), CyviFenApplication.AppInfo.getAppName()), context);
        }
    }
}
