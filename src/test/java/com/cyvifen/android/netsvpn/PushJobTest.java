package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import filterserver.FilterServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J8: push messages run their commands; a new token is registered with the filter server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private static final String HW = ServerApiJobTest.HW;
    private FilterServer server;
    private FcmService service;

    @Before
    public void setUp() throws Exception {
        server = ServerApiJobTest.startFilterServer();
        ReflectionHelpers.setStaticField(FcmRegistrar.class, "instance", null);
        PrefsStore.getInstance().remove("registration_id_sent");
        service = Robolectric.setupService(FcmService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    private static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("device");
        for (int i = 0; i < keyValues.length; i += 2)
            builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    @Test
    public void releaseCommandReleasesThePermanentBlockWhenTheServerSaysSo() throws Exception {
        AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
        assertTrue(AdminActivity.PermanentBlock.isActive());
        server.put("rl", "1");

        service.onMessageReceived(message("command", "rl", "command_id", "17"));

        await(() -> !AdminActivity.PermanentBlock.isActive());
        assertEquals("17", server.requests("rl").get(0).get("v1"));
    }

    @Test
    public void messagesWithoutCommandOrIdRunNothing() throws Exception {
        service.onMessageReceived(message("command_id", "3"));
        service.onMessageReceived(message("command", "rl"));
        service.onMessageReceived(message("command", "get_settings", "command_id", "4"));
        // the queue runs in order, so once the last command reached the server the others would have
        await(() -> !server.requests("get_settings").isEmpty());
        assertTrue(server.requests("rl").isEmpty());
    }

    @Test
    public void deletedMessagesAskTheServerAgain() throws Exception {
        service.onDeletedMessages();
        assertEquals(1, server.requests("resend_cmds").size());
        await(() -> server.requests("update_tt").size() == 1);
        assertEquals(1, server.requests("update_all_apps").size());
        assertEquals(1, server.requests("update_all_apps_ext").size());
    }

    @Test
    public void registrarFetchesTheIssuedTokenAndRegistersIt() throws Exception {
        PrefsStore.getInstance().remove("registration_id");
        FirebaseMessaging.setToken("token-7");
        try {
            FcmRegistrar.getInstance();
            await(() -> "token-7".equals(server.deviceValue(HW, "registration_id")));
        } finally {
            FirebaseMessaging.setToken(null);
        }
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        service.onNewToken("token-42");
        await(() -> "token-42".equals(server.deviceValue(HW, "registration_id")));
        await(() -> "token-42".equals(PrefsStore.getString("registration_id_sent", "")));
        assertFalse(PrefsStore.getString("registration_id", "").isEmpty());
    }
}
