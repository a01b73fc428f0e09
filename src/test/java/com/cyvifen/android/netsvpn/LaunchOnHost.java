package com.cyvifen.android.netsvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import filterserver.FilterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device does, with Robolectric as the host: the manifest's Application is
 * created, NsVpnClient is launched from the launcher intent, the main looper runs, and each
 * screen that the app opens in turn is started. It prints the screen shown and its texts and saves
 * a PNG of its window as target/launch-screen.png. Not part of the test suite (README: start).
 * -Dlaunch.prefs=Key=true,... sets boolean preferences first (e.g. DisclaimersAgreed=true).
 * The host's part: the filter-server stand-in runs in-process (-Dlaunch.server=key=value,... are
 * held by it, e.g. page:login_form=...), the server_base_url setting points at it, the device has
 * an ANDROID_ID, and a page that the web site loads is fetched from the stand-in as a WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchOnHost {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FilterServer server = ServerApiJobTest.startFilterServer(System.getProperty("launch.server", "").split(","));
        for (String pref : System.getProperty("launch.prefs", "").split(",")) {
            if (pref.contains("="))
                PrefsStore.getInstance().putBoolean(pref.split("=")[0], Boolean.parseBoolean(pref.split("=")[1]));
        }
        app.onCreate();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(NsVpnClient.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // follow the screens that the app opens, as the device would start them
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                // the user activates the app's device admin on the system screen and opens the app again
                shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
                app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)));
                next = intent;
            }
            if (next.getComponent() == null)
                break;
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = shown.getWindow().getDecorView();
        System.out.println("Screen shown: " + shown.getClass().getName());
        printTexts(window);
        String url = shown instanceof WebSite ? WebSite.loadedUrl : null;
        if (url != null && url.startsWith(server.getBaseUrl())) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            InputStream body = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream();
            System.out.println("Page " + url + " (" + page.getResponseCode() + "):\n" + new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "launch-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
