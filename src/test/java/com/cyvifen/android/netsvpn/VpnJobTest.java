package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import con.netspark.mobile.R;
import filterserver.FilterServer;
import vpnserver.VpnServerStandIn;

/**
 * VPN consent through PopUpFromService, NsVpnService's tunnel to the VPN server stand-in.
 * Robolectric's VpnService cannot protect a JVM socket nor hand out a tun interface; the two
 * shadows below give it those (a socket counts as protected, the interface is a file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnJobTest.ShadowTunVpnService.class, VpnJobTest.ShadowTunBuilder.class})
public class VpnJobTest {
    private static final String MAIN = "127.0.0.1";
    private static final String BACKUP = "127.0.0.2";

    @Implements(VpnService.class)
    public static class ShadowTunVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private static int runs;
    private final Intent consentIntent = new Intent("android.net.vpn.CONSENT");
    private VpnServerStandIn mainServer;
    private VpnServerStandIn backupServer;
    private ServiceController<NsVpnService> service;
    private FilterServer filterServer;

    @Before
    public void setUp() throws Exception {
        filterServer = ServerApiJobTest.startFilterServer();
        mainServer = new VpnServerStandIn(MAIN, 8000);
        backupServer = new VpnServerStandIn(BACKUP, 8000);
        PrefsStore.getInstance().putString("CurrentServerAddress", MAIN)
            .putString("MainServerAddress", MAIN).putString("BackupServerAddress", BACKUP)
            .putString("MainServerAddress6", "").putString("BackupServerAddress6", "");
        ShadowVpnService.setPrepareResult(consentIntent);
        NsVpnService.permissionGranted = false;
        NsVpnService.prepareIntent = null;
        PopUpFromService.lifecycleState = PopUpFromService.LifecycleState.UNDEFINED;
        PopUpFromService.restartCounters();
        PopUpFromService.lastStartAttempt = 0;
        NsVpnService.setDialogActive(false);
        // the net loop keeps its times in static fields: each test starts later than the last one
        ShadowSystemClock.advanceBy(Duration.ofHours(++runs));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        Thread net = NetServiceHelper.netThread;
        if (net != null) {
            net.join(10000);
        }
        if (NetServiceHelper.instance != null) {
            NetServiceHelper.instance.reset();
        }
        mainServer.close();
        backupServer.close();
        filterServer.stop();
    }

    /** The service is started and asks for consent: the popup is the next activity. */
    private ActivityController<PopUpFromService> startServiceAndPopup() {
        return Robolectric.buildActivity(PopUpFromService.class, startServiceForPopup()).setup();
    }

    /** The service is started and asks for consent: returns the popup's intent. */
    private Intent startServiceForPopup() {
        service = Robolectric.buildService(NsVpnService.class).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertNotNull("consent popup started", popupIntent);
        assertEquals(PopUpFromService.class.getName(), popupIntent.getComponent().getClassName());
        return popupIntent;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The vpn status the main tunnel got, when it goes to that host. */
    private static int statusFrom(String host) {
        NetServiceHelper helper = NetServiceHelper.instance;
        VpnTunnel tunnel = helper == null ? null : helper.mainTunnel;
        return tunnel != null && host.equals(tunnel.serverHost) ? tunnel.getVpnStat() : -2;
    }

    private static VpnServerStandIn.Client clientOf(VpnServerStandIn server) {
        return server.clients().values().stream().filter(c -> c.recognized).findFirst().orElse(null);
    }

    @Test
    public void consentStartsTunnelThatServerRecognisesAndAnswers() throws Exception {
        // no saved vpn servers: the filter server tells them
        filterServer.put("vpn", "{\"main_ip4\":\"" + MAIN + "\",\"bac_ip4\":\"" + BACKUP + "\"}");
        PrefsStore.getInstance().putString("CurrentServerAddress", "").putString("MainServerAddress", "").putString("BackupServerAddress", "");
        ActivityController<PopUpFromService> popup = startServiceAndPopup();
        ShadowActivity.IntentForResult dialog = shadowOf(popup.get()).getNextStartedActivityForResult();
        assertEquals(consentIntent.getAction(), dialog.intent.getAction());
        assertNull("no tunnel before consent", NsVpnService.tunDescriptor);

        shadowOf(popup.get()).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        assertTrue(NsVpnService.permissionGranted);
        // the new tunnel pings the main server at once; it asks who we are, then answers with its status
        await("status from the main server", () -> NsVpnService.tunDescriptor != null && statusFrom(MAIN) == 1);
        assertFalse(filterServer.requests("get_vpn").isEmpty());
        VpnTunnel tunnel = NetServiceHelper.instance.mainTunnel;
        VpnServerStandIn.Client client = clientOf(mainServer);
        assertNotNull(client);
        assertEquals(DeviceInfo.getHardwareId(), client.hardwareId);
        assertEquals(tunnel.getMyIp4(), client.ip4);

        // the server's notice of a blocked address is shown with that address
        mainServer.sendBlocked("ads.example.com");
        String blocked = String.format(RuntimeEnvironment.getApplication().getString(R.string.vpn_blocked_text), "ads.example.com");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await("blocked notice", () -> shadowOf(notifications).getAllNotifications().stream()
            .anyMatch(n -> blocked.equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void consentGivenMeanwhileClosesThePopupWithoutAsking() {
        Intent popupIntent = startServiceForPopup();
        // by the time the popup comes up, the system no longer needs to ask
        ShadowVpnService.setPrepareResult(null);
        NsVpnService.prepareIntent = null;
        PopUpFromService popup = Robolectric.buildActivity(PopUpFromService.class, popupIntent).setup().get();
        assertTrue(popup.isFinishing());
        assertFalse(NsVpnService.isDialogActive());
    }

    @Test
    public void stopFromServerSwitchesToBackupServer() throws Exception {
        ActivityController<PopUpFromService> popup = startServiceAndPopup();
        ShadowActivity.IntentForResult dialog = shadowOf(popup.get()).getNextStartedActivityForResult();
        shadowOf(popup.get()).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        await("status from the main server", () -> statusFrom(MAIN) == 1);
        VpnTunnel main = NetServiceHelper.instance.mainTunnel;

        mainServer.sendStop();
        await("switch to backup", () -> NetServiceHelper.instance.mainTunnel != main);
        assertEquals(0, main.getVpnStat());
        assertEquals(BACKUP, NetServiceHelper.instance.mainTunnel.serverHost);
        assertEquals(BACKUP, PrefsStore.getString("CurrentServerAddress", ""));
        // a minute on, the backup server is pinged again and now learns who we are
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        await("status from the backup server", () -> statusFrom(BACKUP) == 1);
        assertEquals(DeviceInfo.getHardwareId(), clientOf(backupServer).hardwareId);
    }

    @Test
    public void refusedConsentIsAskedThreeTimesMoreAndNoTunnelStarts() throws Exception {
        ActivityController<PopUpFromService> popup = startServiceAndPopup();
        ShadowActivity shadowPopup = shadowOf(popup.get());
        int asked = 0;
        ShadowActivity.IntentForResult dialog;
        while ((dialog = shadowPopup.getNextStartedActivityForResult()) != null) {
            if (!consentIntent.getAction().equals(dialog.intent.getAction())) {
                continue; // the service's own start of the popup
            }
            asked++;
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            shadowPopup.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals(4, asked);
        assertFalse(NsVpnService.permissionGranted);
        Thread.sleep(500);
        assertNull(NsVpnService.tunDescriptor);
        assertTrue(mainServer.clients().isEmpty());
    }

    @Test
    public void signalQualityCountsAnsweredTests() throws Exception {
        VpnTunnel tunnel = new VpnTunnel(MAIN, 8000);
        assertEquals(0, tunnel.signalQuality());
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(100);
        for (int i = 0; i < 6; i++) {
            assertTrue(tunnel.sendTest(false));
            buf.clear();
            long end = System.currentTimeMillis() + 5000;
            int length;
            while ((length = tunnel.readPacket(buf)) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertEquals("\u0001stat 2 ", new String(buf.array(), 0, length));
        }
        assertEquals(100, tunnel.signalQuality());
        tunnel.handleStop(false);
        assertEquals(-1, tunnel.signalQuality());
        tunnel.closeChannel();
        assertFalse(tunnel.toJson().getBoolean("isConnected"));
    }
}
