package com.cyvifen.android.netsvpn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.widget.Toast;

import app.manufacturer.ManufacturerFeaturesManager;
import com.cyvifen.android.utils.Utils;
import con.netspark.mobile.R;
import logging.AppLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The VPN service: waits for the user's VPN consent (asked through PopUpFromService), establishes
 * the tun interface with the addresses that the main VpnTunnel keeps, and runs NetServiceHelper's
 * loop on the "Net" thread (this service is that thread's Runnable and its handler's callback).
 */
public class NsVpnService extends VpnService implements Runnable, Handler.Callback {
    private static final String TAG = "NsVpnService";

    public static volatile NsVpnService runningInstance;
    public static Context appContext;
    public static volatile Intent prepareIntent;
    public static volatile boolean permissionGranted;
    public static volatile boolean stopRequested;

    public static volatile ParcelFileDescriptor tunDescriptor;
    public static volatile FileInputStream tunInput;
    public static volatile FileOutputStream tunOutput;

    static volatile boolean homeRouterMode = true;
    static volatile boolean readLoopStarted;

    private static volatile boolean reconfigureNeeded = true;
    private static volatile boolean restartPending;
    private static volatile boolean shutdown;
    private static volatile long dialogActiveTime;

    boolean skipIpCheck;
    private volatile int status = -1;
    private volatile boolean noNetworkShown;
    private final byte[] routerBuffer = new byte[3000];

    public static void updatePrepareIntent(Context context) {
        try {
            prepareIntent = VpnService.prepare(context);
        } catch (Exception e) {
            AppLogger.warn(TAG, "prepare failed: " + e);
        }
    }

    /** The consent dialog reports itself active; the service does not launch it again meanwhile. */
    public static void setDialogActive(boolean active) {
        dialogActiveTime = active ? SystemClock.elapsedRealtime() : 0;
    }

    static boolean isDialogActive() {
        return dialogActiveTime != 0 && dialogActiveTime + 10000L > SystemClock.elapsedRealtime();
    }

    public static void setReconfigureNeeded(boolean needed) {
        reconfigureNeeded = needed;
    }

    public static boolean isRestartPending() {
        return restartPending;
    }

    public static void setShutdown(boolean value) {
        shutdown = value;
    }

    /** Restarts the net loop from its beginning; the interface is established again when reconfigure is set. */
    public static void restartVpn(boolean reconfigure) {
        AppLogger.info(TAG, "restartVpn reconfigure=" + reconfigure);
        setReconfigureNeeded(reconfigure);
        restartPending = true;
        NetServiceHelper.requestRestart(19);
        NetServiceHelper.interruptNetThread();
        if (runningInstance == null) {
            start(appContext != null ? appContext : CyviFenApplication.appContext);
        }
    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, NsVpnService.class));
        } catch (Exception e) {
            AppLogger.warn(TAG, "cannot start vpn service: " + e);
        }
    }

    /**
     * Ends the connections carried over the interface: the next status update establishes a new
     * interface (with the main tunnel's addresses) in place of this one.
     */
    public static void closeConnections() {
        setReconfigureNeeded(true);
    }

    static synchronized void closeInterface() {
        Utils.closeQuietly(tunDescriptor);
        tunDescriptor = null;
        tunInput = null;
        tunOutput = null;
        reconfigureNeeded = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        appContext = getApplicationContext();
        AppLogger.info(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRequested = false;
        shutdown = false;
        Survive.allowed = true;
        updatePrepareIntent(this);
        if (prepareIntent == null) {
            permissionGranted = true;
        } else if (!permissionGranted) {
            requestPermission();
        }
        NetServiceHelper.getInstance(this);
        return START_STICKY;
    }

    private void requestPermission() {
        boolean firstAsk = PopUpFromService.lifecycleState == PopUpFromService.LifecycleState.UNDEFINED
            && PopUpFromService.intentWaitCount == 0;
        if (isDialogActive() || !firstAsk && !PopUpFromService.isVpnDialogPending()) {
            return;
        }
        PopUpFromService.intentWaitCount++;
        AppLogger.info(TAG, "asking user for vpn permission");
        try {
            startActivity(new Intent(this, PopUpFromService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            AppLogger.warn(TAG, "cannot show vpn permission dialog " + e);
        }
    }

    /** Waits on the net thread until the user gave consent, asking again while the dialog is gone. */
    private boolean waitForPermission() {
        while (!permissionGranted) {
            if (stopRequested || shutdown || !Survive.allowed) {
                return false;
            }
            if (prepareIntent == null) {
                updatePrepareIntent(this);
                if (prepareIntent == null) {
                    permissionGranted = true;
                    break;
                }
            }
            requestPermission();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        }
        return true;
    }

    @Override
    public void run() {
        try {
            if (!waitForPermission()) {
                return;
            }
            NetServiceHelper helper;
            while ((helper = NetServiceHelper.instance) == null) {
                Thread.sleep(10);
            }
            if (ManufacturerFeaturesManager.instance != null) {
                ManufacturerFeaturesManager.instance.onVpnStart();
            }
            helper.runMainLoop();
        } catch (Throwable e) {
            AppLogger.error(TAG, "net thread", e, -1);
        } finally {
            if (NetServiceHelper.netThread == Thread.currentThread()) {
                closeInterface();
                NetServiceHelper helper = NetServiceHelper.instance;
                if (helper != null) {
                    helper.reset();
                }
                if (!restartPending) {
                    stopSelf();
                }
            }
        }
    }

    void stopVpn() {
        AppLogger.info(TAG, "stopping vpn");
        stopRequested = true;
        shutdown = true;
        Survive.allowed = false;
        restartPending = false;
        NetServiceHelper.requestRestart(20);
        NetServiceHelper.interruptNetThread();
        closeInterface();
    }

    @Override
    public void onRevoke() {
        AppLogger.warn(TAG, "vpn permission revoked");
        permissionGranted = false;
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        if (runningInstance == this) {
            runningInstance = null;
        }
        super.onDestroy();
    }

    /** 0 - tunnel to the vpn server, 2 - packets stay on the device; the interface is set up first when needed. */
    void setStatus(int status) {
        if (this.status != status) {
            AppLogger.info(TAG, "status " + this.status + " -> " + status);
            this.status = status;
        }
        if (noNetworkShown) {
            noNetworkShown = false;
            UserNotification.cancel(this, "no_network");
        }
        if (reconfigureNeeded || tunDescriptor == null) {
            establish();
        }
    }

    void setConnected(boolean connected) {
        if (!connected) {
            // the loop starts over: a pending restart is being served
            restartPending = false;
        }
    }

    private synchronized boolean establish() {
        NetServiceHelper helper = NetServiceHelper.instance;
        VpnTunnel tunnel = helper == null ? null : helper.mainTunnel;
        String ip4 = tunnel != null ? tunnel.getMyIp4() : VpnTunnel.getStoredIp4();
        String ip6 = tunnel != null ? tunnel.getMyIp6() : VpnTunnel.getStoredIp6();
        int mtu = tunnel != null ? tunnel.getMtu() : 1400;
        try {
            Builder builder = new Builder();
            builder.setSession(CyviFenApplication.AppInfo.getAppName());
            builder.setMtu(mtu);
            builder.addAddress(InetAddress.getByName(ip4), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            List<String> addresses = new ArrayList<>();
            addresses.add(ip4);
            try {
                builder.addAddress(InetAddress.getByName(ip6), 128);
                builder.addRoute(InetAddress.getByName("::"), 0);
                addresses.add(ip6);
            } catch (Exception e) {
                AppLogger.warn(TAG, "no ip6 on interface: " + e);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setBlocking(false);
            }
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                // the app is not (or no longer) prepared: consent has to be asked again
                AppLogger.warn(TAG, "establish returned no interface");
                permissionGranted = false;
                updatePrepareIntent(this);
                return false;
            }
            closeInterface();
            tunDescriptor = pfd;
            tunInput = new FileInputStream(pfd.getFileDescriptor());
            tunOutput = new FileOutputStream(pfd.getFileDescriptor());
            reconfigureNeeded = false;
            AppLogger.info(TAG, "interface established " + addresses + " mtu " + mtu);
            return true;
        } catch (Exception e) {
            AppLogger.error(TAG, "establishing interface", e, -1);
            return false;
        }
    }

    /** Addresses the device holds on its other (non-vpn) networks. */
    List<String> getAddresses() {
        List<String> result = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                LinkProperties lp = cm.getLinkProperties(network);
                if (lp == null) {
                    continue;
                }
                for (LinkAddress la : lp.getLinkAddresses()) {
                    result.add(la.getAddress().getHostAddress());
                }
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "getAddresses " + e);
        }
        return result;
    }

    void notifyNoNetwork(boolean noNetwork) {
        if (noNetwork == noNetworkShown) {
            return;
        }
        noNetworkShown = noNetwork;
        if (noNetwork) {
            UserNotification.show(this, getString(R.string.vpn_no_network_title),
                getString(R.string.vpn_no_network_text), "no_network", "", null);
        } else {
            UserNotification.cancel(this, "no_network");
        }
    }

    /** The vpn server blocked an address for this device. */
    void onBlocked(String address) {
        AppLogger.info(TAG, "blocked by vpn server: " + address);
        UserNotification.show(this, getString(R.string.vpn_blocked_title),
            String.format(getString(R.string.vpn_blocked_text), address.trim()), "blocked", "", null);
    }

    /** Called every 30 seconds from the idle read loop. */
    void onTick() {
        NetServiceHelper.checkVpnAddressConflict();
        app.protection.DeveloperOptionsGuard.getInstance().refreshDeveloperState();
        app.permission.PermissionRequester.checkPermissions();
        // the safe-mode check needs the server's smp answer first
        if (AdminActivity.SafeModeHelper.pendingSafeMode != null)
            AdminActivity.SafeModeHelper.refreshSafeModePrevention();
    }

    /** Writes a packet that came from the tunnel to the interface. */
    boolean forwardPacket(ByteBuffer buffer, int length) {
        FileOutputStream out = tunOutput;
        if (out == null) {
            return false;
        }
        if (VpnController.isBlocking()) {
            return true;
        }
        try {
            out.write(buffer.array(), 0, length);
            return true;
        } catch (IOException e) {
            AppLogger.warn(TAG, "forwarding packet to interface " + e);
            return false;
        }
    }

    /**
     * Moves one packet from the interface to the main tunnel: true when one was moved, false when
     * none was waiting, null when the interface or the tunnel is gone.
     */
    Boolean getRouterState() {
        FileInputStream in = tunInput;
        NetServiceHelper helper = NetServiceHelper.instance;
        if (in == null || helper == null || helper.mainTunnel == null) {
            return null;
        }
        try {
            int length = in.read(routerBuffer);
            if (length <= 0) {
                return false;
            }
            NetServiceHelper.lastPacketTime = SystemClock.elapsedRealtime();
            if (VpnController.isBlocking()) {
                return true;
            }
            helper.mainTunnel.writePacket(ByteBuffer.wrap(routerBuffer, 0, length));
            return true;
        } catch (IOException e) {
            // a non-blocking interface with nothing to read answers EAGAIN
            String message = String.valueOf(e.getMessage());
            return message.contains("EAGAIN") ? Boolean.FALSE : null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            Toast.makeText(this, String.format(getString(msg.what), CyviFenApplication.AppInfo.getAppName()),
                Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
