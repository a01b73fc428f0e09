package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import filterserver.FilterServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** push messages run their commands; a new token is registered with the filter server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private static final String HW = ServerApiJobTest.HW;
    private FilterServer server;
    private FcmService service;

    @Before
    public void setUp() throws Exception {
        server = ServerApiJobTest.startFilterServer();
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

    /** Delivers an intent to the manifest's FcmService as the push host does. */
    private static void deliver(String action, String... keyValues) {
        Intent intent = new Intent(action).setClassName(RuntimeEnvironment.getApplication(), FcmService.class.getName());
        for (int i = 0; i < keyValues.length; i += 2)
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void releaseCommandReleasesThePermanentBlockWhenTheServerSaysSo() throws Exception {
        AdminActivity.PermanentBlock.setPermanentBlock(true, false, false, false, null);
        assertTrue(AdminActivity.PermanentBlock.isActive());
        server.put("rl", "1");

        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "command", "rl", "command_id", "17");

        await(() -> !AdminActivity.PermanentBlock.isActive());
        assertEquals("17", server.requests("rl").get(0).get("v1"));
    }

    @Test
    public void messagesWithoutCommandOrIdRunNothing() throws Exception {
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "command_id", "3");
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "command", "rl");
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "command", "get_settings", "command_id", "81");
        // the queue runs in order, so once the last command reached the server the others would have
        await(() -> !server.requests("get_settings").isEmpty());
        assertEquals("81", server.requests("get_settings").get(0).get("v1"));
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
    public void appStartRegistersTheIssuedTokenAndANewTokenReplacesIt() throws Exception {
        ReflectionHelpers.setStaticField(FcmRegistrar.class, "instance", null);
        PrefsStore.getInstance().remove("registration_id_sent").remove("registration_id");
        RuntimeEnvironment.getApplication().onCreate();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        await(() -> token.equals(server.deviceValue(HW, "registration_id")));
        await(() -> token.equals(PrefsStore.getString("registration_id_sent", "")));

        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, "token", "token-42");
        await(() -> "token-42".equals(server.deviceValue(HW, "registration_id")));
        await(() -> "token-42".equals(PrefsStore.getString("registration_id_sent", "")));
        assertFalse(PrefsStore.getString("registration_id", "").isEmpty());
    }
}
