package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cyvifen.android.apps.AppInfoHelper;
import com.cyvifen.android.interProcessCommunication.InterProcessBoolean;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.netsvpn.VpnTunnel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Server settings as the jobs read them: stored from a server answer into PrefsStore and read by
 * AppConfig; PrefsStore's check that its data belongs to this installation; shared values.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reinitPrefsStore();
    }

    // PrefsStore initialises once per process; each test starts it afresh on this test's files
    private void reinitPrefsStore() throws Exception {
        for (String name : new String[]{"initialized", "instance"}) {
            Field field = PrefsStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialized") ? (Object) false : null);
        }
        PrefsStore.init(app);
    }

    @Test
    public void serverAnswerSettingsReachTheConnectMessage() {
        AppConfig.getInstance();
        assertFalse(AppConfig.getBoolean(PrefKeys.SIGNED_CONNECT));

        Map<String, String> answer = new HashMap<>();
        answer.put("signed_connect", "1");
        answer.put("user_agent", "agent7");
        answer.put("session_token", "tok9");
        answer.put("unrelated", "x");
        AppInfoHelper.SettingWatcher.dispatch(new ServerApi.ServerResponse(answer));

        assertTrue(AppConfig.getBoolean(PrefKeys.SIGNED_CONNECT));
        String message = VpnTunnel.buildConnectMessage();
        assertTrue(message, message.startsWith("\u0001scon 1 "));
        assertTrue(message, message.contains(" agent7 android "));
        // a setting the answer did not carry keeps its default
        assertEquals("0", AppConfig.getInstance().getString(PrefKeys.MANAGER_UPDATE_LEVEL));
        assertFalse(PrefsStore.contains("unrelated"));

        // the answer counts as the last settings update
        assertFalse(AppConfig.hasElapsed(10 * 60 * 1000));
        PrefsStore.getInstance().putLong("stringLastUpdateAllSettingsTime", System.currentTimeMillis() - 11 * 60 * 1000);
        assertTrue(AppConfig.hasElapsed(10 * 60 * 1000));
    }

    @Test
    public void settingValuesOfOtherTypesAndWords() {
        PrefsStore.getInstance().putBoolean(PrefKeys.NEW_UI.name, true)
                .putInt(PrefKeys.MANAGER_REQUIRED_VERSION.name, 7)
                .putString(PrefKeys.SCREENSHOT_SHARE.name, "TRUE")
                .putString(PrefKeys.SCREENSHOT_ON_CLOSE.name, "yes");
        assertTrue(AppConfig.isFlagSet(PrefKeys.NEW_UI));
        assertEquals("7", AppConfig.getInstance().getString(PrefKeys.MANAGER_REQUIRED_VERSION));
        assertTrue(AppConfig.isEnabled(PrefKeys.SCREENSHOT_SHARE));
        assertFalse(AppConfig.isEnabled(PrefKeys.SCREENSHOT_ON_CLOSE));
        assertFalse(AppConfig.isEnabled(null));
    }

    @Test
    public void dataOfAnotherInstallationIsDropped() throws Exception {
        long installTime = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        app.getSharedPreferences("SharedData", Context.MODE_PRIVATE).edit()
                .putLong("FIRST_INSTALL_TIME", installTime + 1)
                .putInt("LastApplicationVersion", 4100)
                .putString("UserCurrentPassword", "old")
                .commit();
        reinitPrefsStore();
        assertFalse(PrefsStore.contains("UserCurrentPassword"));
        assertEquals(0, PrefsStore.getInt("LastApplicationVersion", 0));
        assertEquals(installTime, PrefsStore.getLong("FIRST_INSTALL_TIME", -1));

        // data of this installation stays
        PrefsStore.getInstance().commitString("UserCurrentPassword", "kept");
        reinitPrefsStore();
        assertEquals("kept", PrefsStore.getString("UserCurrentPassword", ""));
    }

    @Test
    public void sharedValueIsSeenByAnotherHolder() {
        InterProcessBoolean first = new InterProcessBoolean("testShared", false);
        InterProcessBoolean other = new InterProcessBoolean("testShared", "0");
        assertFalse(AppConfig.getBoolean(other));
        first.set(true);
        assertTrue(AppConfig.getBoolean(other));
        first.setValue(-1);
        assertEquals("-1", other.getValue());
        assertFalse(AppConfig.getBoolean(other));
    }
}
