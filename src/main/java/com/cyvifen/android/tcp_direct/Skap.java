package com.cyvifen.android.tcp_direct;

import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.tasks.Manager;

import logging.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A direct TCP link to the server at the "host:port" stored under "SKAP_ADDRESS". The device
 * introduces itself with its hardware id line; every line the server sends back is a command run
 * by the tasks Manager. Without an address nothing connects.
 */
public class Skap {
    private static final String TAG = "Skap";
    private static Thread connection;

    public static synchronized void ConnectIfNeeded() {
        String address = PrefsStore.getString("SKAP_ADDRESS", "");
        int colon = address == null ? -1 : address.lastIndexOf(':');
        if (colon <= 0 || (connection != null && connection.isAlive()))
            return;
        String host = address.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            AppLogger.log(TAG, "bad address " + address);
            return;
        }
        connection = new Thread(() -> run(host, port), TAG);
        connection.start();
    }

    private static void run(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            OutputStream out = socket.getOutputStream();
            out.write((DeviceInfo.getHardwareId() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty())
                    Manager.sendCommand(line.trim(), null);
            }
        } catch (Throwable e) {
            AppLogger.log(TAG, "connection to " + host + ":" + port + " ended: " + e);
        }
    }
}
