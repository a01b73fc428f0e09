package com.cyvifen.android.netsvpn;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.cyvifen.android.network.NetworkChecker;
import com.cyvifen.android.utils.Utils;

import logging.AppLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;

public class TunnelManager {
    private final static TunnelManager instance = new TunnelManager();

    private static volatile boolean running;
    private static volatile Thread testThread = null;
    private static volatile long testStartTime;
    private static volatile long lastTestTime;
    private static volatile int failureCount;

    private static DatagramSocket socket;

    private static InetSocketAddress target;

    private TunnelManager() {
        portByNetwork = new HashMap<>();
    }

    static class PortEntry {
        private int port;

        PortEntry(int port) {
            setPort(port);
        }

        private void setPort(int port) {
            this.port = port;
        }
    }

    private static HashMap<String, PortEntry> portByNetwork;

    private synchronized void cachePort(NetworkInfo ni, int port) {
        try {
            if (port != 8000) {
                if (portByNetwork.size() > 100) {
                    portByNetwork.clear();
                }
                portByNetwork.put(NetworkChecker.getNetworkKey(ni), new PortEntry(port));
            }
        } catch (Exception ignored) {
        }
    }

    // Alternates between the default port 8000 and port 53.
    private static int swapPort(int localPort) {
        return localPort == 8000 ? 53 : 8000;
    }

    static synchronized void protectSocket(DatagramSocket socket) {
        try {
            boolean res = NetServiceHelper.vpnService.protect(socket);
            if (!res) {
                AppLogger.logWarning("ProblematicNetworks", "cannot protect problematic network socket");
            }
        } catch (Exception e) {
            AppLogger.logError("ProblematicNetworks", "cannot protect problematic network socket", e, 0);
        }
    }

    private static void resetCounters() {
        failureCount = 0;
        testStartTime = lastTestTime = 0;
    }

    public static TunnelManager getInstance() {
        return instance;
    }

    static DatagramSocket getSocket() {
        if (socket == null) {
            recreateSocket();
        }
        return socket;
    }

    private static boolean hasFailed() {
        return failureCount >= 3;
    }

    static synchronized void recreateSocket() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        try {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.disconnect();
                } catch (Exception ignored) {
                }
            }
            Utils.closeQuietly(socket);
            socket = null;

            socket = new DatagramSocket();
            protectSocket(socket);
        } catch (Exception e) {
            AppLogger.logError("ProblematicNetworks", "connecting firewall sock", e, 0);
            Utils.closeQuietly(socket);
            socket = null;
        }
    }

    private synchronized void startTestThread() {
        if (running && testThread != null && testThread.isAlive()) {
            return;
        }
        running = true;
        testThread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    resetCounters();
                    if (socket == null) {
                        recreateSocket();
                    }
                    AppLogger.logEvent("ProblematicNetworks", "starting firewall test on host " + NetServiceHelper.currentServerAddress + ":" + swapPort(NetServiceHelper.localPort));
                    testStartTime = SystemClock.elapsedRealtime();
                    while (true) {
                        if (!(testStartTime + 20000L > SystemClock.elapsedRealtime()))
                            break;
                        AppLogger.logEvent("ProblematicNetworks", "sending firewall test packet on host " + NetServiceHelper.currentServerAddress + ":" + swapPort(NetServiceHelper.localPort));
                        target = new InetSocketAddress(NetServiceHelper.currentServerAddress, swapPort(NetServiceHelper.localPort));
                        socket.setSoTimeout(3000);
                        protectSocket(socket);
                        socket.send(new DatagramPacket("\u0001test ".getBytes(), 6, target));
                        DatagramPacket response = new DatagramPacket(new byte[10], 10);
                        try {
                            socket.receive(response);
                        } catch (IOException e) {
                            AppLogger.logWarning("ProblematicNetworks", "while on test of " + NetServiceHelper.currentServerAddress + ":" + swapPort(NetServiceHelper.localPort) + ", trying to receive from firewall socket" + e);
                        }
                        if (response.getData()[0] == (byte) 1 && ++failureCount >= 3) {
                            break;
                        }
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException | ClosedByInterruptException ignored) {
                    // an interrupted test leaves no result behind
                    resetCounters();
                } catch (Exception e) {
                    AppLogger.logWarning("ProblematicNetworks", "got exception while testing firewall " + e);
                } finally {
                    try {
                        if (socket != null) {
                            socket.disconnect();
                        }
                        Utils.closeQuietly(socket);
                        socket = null;
                    } catch (Exception ignored1) {
                    }
                    if (testStartTime != 0) {
                        lastTestTime = SystemClock.elapsedRealtime();
                    }
                    running = false;
                }
            }
        };
        testThread.start();
    }

    void stopTest() {
        try {
            if (testThread != null) {
                testThread.interrupt();
            }
            resetCounters();
        } catch (Exception ignored) {
        }
    }

    void switchPort(int port) {
        try {
            int newPort = swapPort(port);
            AppLogger.logEvent("ProblematicNetworks", "switching to  port " + newPort);
            NetworkInfo ni = NetworkChecker.getInstance().getActiveNetworkInfo();
            PortEntry portEntry = portByNetwork.get(NetworkChecker.getNetworkKey(ni));
            if (portEntry != null) {
                portEntry.setPort(newPort);
            } else {
                cachePort(ni, newPort);
            }
        } catch (Exception ignored) {
        }
        NsVpnService.restartVpn(true);
    }

    synchronized boolean checkStatus() {
        CyviFenApplication.lastFirewallCheck = SystemClock.elapsedRealtime() / 1000;
        // a new test is needed when none ran yet or the last one ended more than 20 seconds ago
        if (testStartTime == 0 || (lastTestTime != 0 && lastTestTime + 20000L < SystemClock.elapsedRealtime())) {
            startTestThread();
            return false;
        } else {
            return hasFailed();
        }
    }

    synchronized boolean checkStatusAt(long time) {
        if (time > CyviFenApplication.lastFirewallCheck + 300L) {
            return checkStatus();
        } else {
            return hasFailed();
        }
    }

    int getCachedPort(NetworkInfo ni) {
        try {
            PortEntry portEntry = portByNetwork.get(NetworkChecker.getNetworkKey(ni));
            if (portEntry == null) {
                return 8000;
            } else {
                return portEntry.port;
            }
        } catch (Exception ignored) {
        }
        return 8000;
    }
}
