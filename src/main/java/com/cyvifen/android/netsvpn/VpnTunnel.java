package com.cyvifen.android.netsvpn;

import config.AppConfig;
import config.PrefKeys;

import android.net.TrafficStats;
import android.os.SystemClock;

import logging.AppLogger;
import com.cyvifen.android.utils.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel {
    private final static String TAG = "VpnTunnel";

    private final long startTime;

    String serverHost;
    int serverPort;

    final private InetSocketAddress serverAddress;
    private DatagramChannel channel;
    private boolean connected;
    private String myIp4 = "10.0.0.6";
    private String myIp6 = "fddb:b61b:9f46:8ac0:a00:6::1";

    ByteBuffer ip4Bytes = ByteBuffer.allocate(4);
    ByteBuffer ip6Bytes = ByteBuffer.allocate(16);
    private int mtu = 1400;

    private int sequence = 1;

    private int vpnStat;

    long lastReadTime;
    private long lastStopTime;
    private long lastTestTime;
    private long lastPingTime;
    private int testAnswers;
    private int testCount;
    private boolean testPending;
    private boolean waitingForTestResponse;
    private boolean waitingForResponse;
    private long blockedUntil;


    public static String buildConnectMessage() {
        String carrierNet = AppConfig.getInstance().getString(PrefKeys.CARRIER_NET);
        String carrier = AppConfig.getInstance().getString(PrefKeys.CARRIER);
        String ssid = AppConfig.getInstance().getString(PrefKeys.SSID);
        String ispName = AppConfig.getInstance().getString(PrefKeys.ISP_NAME);
        String googleDNS = AppConfig.getInstance().getString(PrefKeys.GOOGLE_DNS);
        String asn = AppConfig.getInstance().getString(PrefKeys.ASN);
        String userAgent = AppConfig.getInstance().getString(PrefKeys.USER_AGENT);
        sessionToken = AppConfig.getInstance().getString(PrefKeys.SESSION_TOKEN);
        String timeStamp = String.valueOf((System.currentTimeMillis() / 1000));

        String serverAddress;

        if (NetServiceHelper.currentServerAddress.equals("") ||
            NetServiceHelper.currentServerAddress.equals(NetServiceHelper.mainAddress4) ||
            NetServiceHelper.currentServerAddress.equals(NetServiceHelper.mainAddress6)) {
            serverAddress = NetServiceHelper.mainAddress4;
        } else {
            serverAddress = NetServiceHelper.backupAddress4;
        }
        String sig_text = userAgent
            + " " + "android"
            + " " + timeStamp
            + " " + "41.41"
            + " " + sessionToken
            + " " + serverAddress;

        String sig = Utils.md5HexOfString(sig_text);
        String tunnelRequest = "\u0001scon" + " " + 1 +
            " " + DeviceInfo.getHardwareId() +
            " " + carrierNet +
            " " + carrier +
            " " + ssid +
            " " + ispName +
            " " + googleDNS +
            " " + asn +
            " " + userAgent +
            " " + "android" +
            " " + timeStamp +
            " " + "41.41" +
            " " + sig;

        return tunnelRequest;
    }

    public static String buildSessionKey() {
        String sessionKey = Utils.md5HexOfString(NetServiceHelper.clientInfo.code + sessionToken).substring(0, 4);
        return sessionKey;
    }

    public static JSONObject getCounters() {
        JSONObject res = null;
        try {
            res = new JSONObject();
            res.put("PacketsToTunnel", packetsToTunnel);
            res.put("PacketsFromTunnel", packetsFromTunnel);
            res.put("bytesStartElapsedTime", startElapsedTime);
            res.put("BytesToTunnel", bytesToTunnel);
            res.put("BytesFromTunnel", bytesFromTunnel);
            res.put("BytesOfProtocol", bytesOfProtocol);
            res.put("BytesOfFiltrationApp", bytesOfFiltrationApp);
        } catch (Exception e) {
            AppLogger.logError(TAG, "getTunnelCounters got error: " + e);
        }
        return res;
    }

    VpnTunnel(String serverHost, int port) {
        setReady(AppConfig.getBoolean(PrefKeys.TUNNEL_READY));
        this.serverHost = serverHost;
        serverPort = port;
        serverAddress = new InetSocketAddress(serverHost, port);
        resetVpnStat();

        blockedUntil = 0;
        lastStopTime = 0;
        lastTestTime = 0;
        lastPingTime = 0;
        testAnswers = 0;
        testCount = 0;
        testPending = false;
        waitingForTestResponse = false;
        waitingForResponse = false;
        lastReadTime = NetServiceHelper.nowSeconds - 480;

        setLocalAddresses(getStoredIp4(), getStoredIp6());
        connect();
        startTime = SystemClock.elapsedRealtime();
    }

    private boolean connect() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        connected = false;
        try {
            // clear a pending interrupt so the channel can be opened
            Thread.interrupted();
            channel = DatagramChannel.open();
            channel.connect(serverAddress);

            if (NsVpnService.runningInstance != null) {
                protect();
            }

            channel.configureBlocking(false);

            connected = channel.socket().isConnected();
            AppLogger.logDebug(TAG, "Connect to VPN " + serverHost + ":" + serverPort);
        } catch (Exception e) {
            StatsCounter.getInstance().increment(5);
        }

        return connected;
    }

    private void protect() {
        final int noTry = 3;
        AppLogger.logDebug(TAG, "during socket connect trying to protect tunnel to " + serverHost + ":" + serverPort);
        for (int i = 0; i < noTry; i++) {
            try {
                if (NetServiceHelper.vpnService.protect(getSocket())) {
                    AppLogger.logDebug(TAG, "success (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort);
                    break;
                } else
                    AppLogger.logInfo(TAG, "failed (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort);
            } catch (Exception e) {
                AppLogger.logInfo(TAG, "failed (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort +
                    " and got exception " + e);
            }
        }
    }

    int signalQuality() {
        if (vpnStat == 0)
            return -1;
        if (testPending && (testCount >= 6))
            return (testAnswers * 100 / testCount);
        else
            return 0;
    }

    private int nextSequence() {
        return sequence++;
    }


    private static String sessionToken;
    private boolean ready = false;

    private boolean isReady() {
        return ready;
    }

    private void setReady(boolean b) {
        ready = b;
    }

    Exception lastError = null;
    Exception lastWriteError = null;

    long packetsWithoutAnswer = 0;

    private static volatile long packetsToTunnel;
    private static volatile long packetsFromTunnel;
    public static volatile long bytesToTunnel;
    private static volatile long bytesFromTunnel;
    private static volatile long countersStartTime;
    private static long startElapsedTime;

    boolean isAwaitingAnswer() {
        return !CyviFenApplication.isTestMode() && waitingForResponse;
    }

    int getVpnStat() {
        return vpnStat;
    }

    static String getStoredIp4() {
        String storedIp4 = PrefsStore.getString("MyIpInVpnSubnet", "");
        return (storedIp4.isEmpty()) ? "10.0.0.6" : storedIp4;
    }

    static String getStoredIp6() {
        String storedIp6 = PrefsStore.getString("MyIp6InVpnSubnet", "");
        return (storedIp6.isEmpty()) ? "fddb:b61b:9f46:8ac0:a00:6::1" : storedIp6;
    }

    static volatile long bytesOfProtocol;
    static volatile long bytesOfFiltrationApp;

    public static void logDataUsage(String reason) {
        try {
            long bytesOfMine = bytesOfProtocol + bytesOfFiltrationApp;
            long bytesOfOthers = bytesFromTunnel + bytesToTunnel - bytesOfMine;
            long currentTime = System.currentTimeMillis();
            Date startTime = new Date(countersStartTime);
            Date currentTimeStr = new Date(currentTime);
            int secondsPassed = (int) ((currentTime - countersStartTime) / 1000);

            AppLogger.logInfo(TAG, reason + "- data usage (" + secondsPassed + " seconds): B mine:others-" + bytesOfMine + ":" + bytesOfOthers +
                " (B from:to tunnel-" + bytesFromTunnel + ":" + bytesToTunnel +
                ", B of protocol:filtapp-" + bytesOfProtocol + ":" + bytesOfFiltrationApp +
                ", P from:to tunnel-" + packetsFromTunnel + ":" + packetsToTunnel +
                " ), from " + startTime + " to " + currentTimeStr);

            resetCounters();
        } catch (Exception e) {
        }
    }

    static void resetCounters() {
        bytesOfFiltrationApp = 0;
        bytesOfProtocol = 0;
        bytesToTunnel = 0;
        bytesFromTunnel = 0;
        countersStartTime = System.currentTimeMillis();
        startElapsedTime = SystemClock.elapsedRealtime();
    }

    static void saveIp4(String ip4) {
        PrefsStore.getInstance().putString("MyIpInVpnSubnet", ip4);
    }

    static void saveIp6(String ip6) {
        PrefsStore.getInstance().putString("MyIp6InVpnSubnet", ip6);
    }

    void setLocalAddresses(String ip4, String ip6) {
        myIp4 = ip4;
        myIp6 = ip6;

        ip4Bytes.clear();
        ip6Bytes.clear();

        String[] parts = myIp4.split("[.]"); // we have to put []

        for (String p : parts) {
            ip4Bytes.put((byte) Integer.parseInt(p));
        }

        try {
            byte[] bytes = InetAddress.getByName(myIp6).getAddress();
            for (byte b : bytes) {
                ip6Bytes.put(b);
            }
        } catch (Exception ignored) {
        }

        saveIp4(ip4);
        saveIp6(ip6);
    }

    void setMtu(int mtu) {
        this.mtu = mtu;
    }

    void clearTestPending() {
        testPending = false;
    }

    void handleStop(boolean internal) {
        long currentTime = SystemClock.elapsedRealtime();

        NetServiceHelper.lastAddressChangeTime = currentTime;

        if (vpnStat > 0) {
            if (internal) {
                AppLogger.logDebug(TAG, "Got internal Exception that VPN server(" + serverHost + ") stopped");
                lastStopTime = currentTime;
            } else
                AppLogger.logDebug(TAG, "Got 'stop' from VPN " + serverHost);
            lastReadTime = 0;
            blockedUntil = currentTime + 60000;
            vpnStat = 0;
            clearTestPending();
        }
    }

    boolean sendTest(boolean forced) {
        boolean testSent = false;
        if (!testPending || forced) {
            testPending = true;
            testAnswers = 0;
            testCount = 0;
        }
        if (NsVpnClient.isDebugEnabled()) {
            AppLogger.logDebug(TAG, "sending test to " + serverHost + ":" + serverPort);
        }
        if (sendText("\u0001test ")) {
            testSent = true;
            lastTestTime = SystemClock.elapsedRealtime();
            waitingForTestResponse = true;
            waitingForResponse = true;
            testCount++;
        }
        return testSent;
    }

    void resetVpnStat() {
        vpnStat = 10;
    }

    void updateVpnStat(String status) {
        int t = Integer.parseInt(status);
        if (vpnStat != t) {
            AppLogger.logDebug(TAG, "Got 'stat " + status + "' from VPN " + serverHost);
            vpnStat = t;
        }
    }

    public void setLastPingTime(long timeMilliseconds) {
        lastPingTime = timeMilliseconds;
    }

    void sendRecognition() {
        if (NsVpnClient.isDebugEnabled()) {
            AppLogger.logDebug(TAG, "sending recg to " + serverHost);
        }
        sendText("\u0001recg " + myIp4 + " " + DeviceInfo.getHardwareId() + " ");
    }

    String getMyIp4() {
        return myIp4;
    }

    String getMyIp6() {
        return myIp6;
    }

    void sendPing(String changeReason) {
        if (NsVpnClient.isDebugEnabled()) {
            AppLogger.logDebug(TAG, "sending ping to " + serverHost + ":" + serverPort);
        }
        String msg = "\u0001ping " + myIp4 + " " + "0.0,0.0" +
            " " + changeReason +
            " " + "-1" +
            " " + DeviceInfo.getHardwareId() +
            " " + ((NetServiceHelper.switchedVpn) ? '1' : '0') + " ";

        boolean pingSent = sendText(msg);

        if (pingSent) {
            lastPingTime = SystemClock.elapsedRealtime();
            waitingForResponse = true;
            NetServiceHelper.switchedVpn = false;
        }
    }

    public boolean reconnect() {
        closeChannel();
        clearTestPending();
        waitingForTestResponse = false;
        waitingForResponse = false;
        return connect();
    }

    // true once the block period after a stop has passed
    boolean isBlockOver() {
        return SystemClock.elapsedRealtime() > blockedUntil;
    }

    long getLastPingSeconds() {
        return lastPingTime / 1000L;
    }

    long getLastTestSeconds() {
        return lastTestTime / 1000L;
    }

    int getMtu() {
        return mtu;
    }

    boolean isDisconnected() {
        return !connected;
    }

    // healthy if, since the last stop and within maxSilence ms, a packet was read or a ping or test got answered
    public boolean isHealthy(int maxSilence) {
        if (!connected)
            return false;
        long currentTime = SystemClock.elapsedRealtime();
        boolean res = (lastReadTime * 1000 > lastStopTime) && (currentTime - lastReadTime * 1000 < maxSilence) ||
            (lastPingTime > lastStopTime) && (currentTime - lastPingTime < maxSilence) && !waitingForResponse ||
            (lastTestTime > lastStopTime) && (currentTime - lastTestTime < maxSilence) && !waitingForTestResponse;
        return res;
    }

    DatagramSocket getSocket() {
        return channel == null ? null : channel.socket();
    }

    private boolean sendText(String content) {
        final int length = content.length(); // not counting the bytes of the transport protocol like UDP

        boolean res = writePacket(ByteBuffer.wrap(content.getBytes()));
        if (res) {
            bytesOfProtocol += length;
            return true;
        }
        return false;
    }

    int readPacket(ByteBuffer buf) {
        int lenOrError = -1;
        try {
            lenOrError = channel.read(buf);
        } catch (Exception e) {
            StatsCounter.getInstance().increment(6);
            if ((e instanceof NoRouteToHostException) || (e instanceof PortUnreachableException))
                handleStop(true);
            else
                connected = false;
            AppLogger.logThrowable(TAG, "reading packet from tunnel: " + this, e, 0);
            return -1;
        }
        if (lenOrError == 0)
            return 0;

        if (lenOrError < 0) {
            connected = false;
            AppLogger.logDebug(TAG, "reading packet from tunnel - got length < 0");
            return -1;
        }

        if (packetsFromTunnel++ % 100 == 0) {
            if (NsVpnClient.isDebugEnabled()) logDataUsage("on 100 read packets");
        }

        bytesFromTunnel += lenOrError;
        waitingForResponse = false;
        if (waitingForTestResponse) {
            waitingForTestResponse = false;
            testAnswers++;
        }
        lastReadTime = NetServiceHelper.nowSeconds;
        packetsWithoutAnswer = 0;
        return lenOrError;
    }

    boolean writePacket(ByteBuffer buf) {
        int len = buf.limit();
        if (len == 0)
            return true;
        int lenOrError = -1;

        try {
            if (CyviFenApplication.isTestMode()) {
                connected = true;
            } else {
                lenOrError = channel.write(buf);
                connected = (lenOrError == len);

                packetsWithoutAnswer++;
                packetsToTunnel++;
                bytesToTunnel += lenOrError;
            }
        } catch (Exception e) {
            StatsCounter.getInstance().increment(7);
            if ((e instanceof IOException) && isReady() && (e.toString().contains("Operation not permitted")) &&
                ((nextSequence() % 1000) != 0)) {
                // tolerate "Operation not permitted", except on every 1000th occurrence
                return true;
            }

            lastWriteError = e;
            if ((e instanceof ConnectException) || (e instanceof NoRouteToHostException) || (e instanceof PortUnreachableException))
                handleStop(true);
            else
                connected = false;
            AppLogger.logDebug(TAG, this + ": writing packet to tunnel got error (" + e.getClass().getSimpleName() + "): " + e);
            return false;
        }
        return connected;
    }

    void closeChannel() {
        if (channel == null)
            return;

        try {
            channel.socket().close();
            channel.disconnect();
            channel.close();
        } catch (Exception ignored) {

        }
        channel = null;
    }

    public void sendConnect() {
        boolean connectSent;
        if (AppConfig.getBoolean(PrefKeys.SIGNED_CONNECT)) {
            connectSent = sendText(buildConnectMessage());
        } else {
            connectSent = sendText("\u0001conn " + DeviceInfo.getHardwareId() + " " + "41.41" + " " + "0.0,0.0" + " ");
        }
        if (connectSent)
            waitingForResponse = true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("Start Time", startTime);
        obj.put("Server IP", serverHost);
        obj.put("Server Port", serverPort);
        obj.put("IP4 Subnet address", getMyIp4());
        obj.put("IP6 Subnet address", getMyIp6());
        obj.put("isConnected", channel != null && channel.isConnected());
        obj.put("ConnectionStateOk", connected);
        obj.put("PacketsSentWithoutAnswer", packetsWithoutAnswer);

        JSONObject times = new JSONObject();
        times.put("lastReadPacket", lastReadTime * 1000);
        times.put("LastExceptionStop", lastStopTime);
        times.put("LastPingTime", lastPingTime);
        times.put("WaitingForResponse", waitingForResponse);
        times.put("LastTestTime", lastTestTime);
        times.put("WaitingForTestResponse", waitingForTestResponse);
        obj.put("times", times);
        return obj;
    }

    @Override
    public String toString() {
        return "VpnTunnel{" + "(" + serverHost + "," + serverPort + ")-" + connected + '}';
    }
}
