// Stand-in for the VPN server (not part of the app): a loopback UDP server that answers the
// control protocol VpnTunnel speaks (test, recg, ping, conn/scon, stat, stop, blck), on the address
// and port it is given. The app takes the VPN servers' addresses from the filter server's get_vpn
// answer (the filter-server stand-in's held "vpn" value, e.g. {"main_ip4":"127.0.0.1",
// "bac_ip4":"127.0.0.2"}) and the port from its code (8000, or 53 after the firewall switch).
package vpnserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnServerStandIn implements AutoCloseable {
    /** What the server holds about one client (by its UDP address). */
    public static class Client {
        public volatile String hardwareId;
        public volatile String ip4;
        public volatile boolean recognized;
    }

    private final DatagramSocket socket;
    private final Thread thread;
    private final Map<SocketAddress, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String> ipByHardwareId = new ConcurrentHashMap<>();
    private int nextHost = 10;

    public VpnServerStandIn(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        thread = new Thread(this::serve, "vpn-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public Map<SocketAddress, Client> clients() {
        return clients;
    }

    /** The server stops serving its clients: each gets a 'stop'. */
    public void sendStop() throws IOException {
        for (SocketAddress address : clients.keySet()) {
            send(address, "stop ");
        }
    }

    /** The server tells its clients that it blocked an address: each gets a 'blck'. */
    public void sendBlocked(String address) throws IOException {
        for (SocketAddress client : clients.keySet()) {
            send(client, "blck " + address + " ");
        }
    }

    private void serve() {
        byte[] buffer = new byte[3000];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(packet.getSocketAddress(), packet.getData(), packet.getLength());
            } catch (SocketException closed) {
                return;
            } catch (Exception ignored) {
            }
        }
    }

    private void handle(SocketAddress from, byte[] data, int length) throws IOException {
        Client client = clients.computeIfAbsent(from, a -> new Client());
        if (length == 0 || data[0] != 1) {
            return;
        }
        String message = new String(data, 1, length - 1, StandardCharsets.UTF_8);
        String[] words = message.trim().split(" ");
        switch (words[0]) {
            case "test":
                send(from, "stat " + (client.recognized ? 1 : 2) + " ");
                break;
            case "recg":
                // recg <ip4> <hardware id>
                if (words.length >= 3) {
                    client.ip4 = words[1];
                    client.hardwareId = words[2];
                    client.recognized = true;
                    send(from, "stat 1 ");
                }
                break;
            case "ping":
                // ping <ip4> <location> <reason> <signal> <hardware id> <switched>
                if (words.length >= 6 && client.recognized && words[5].equals(client.hardwareId)) {
                    send(from, "stat 1 ");
                } else {
                    send(from, "recg ");
                }
                break;
            case "conn":
            case "scon":
                // conn <hardware id> ... / scon 1 <hardware id> ...
                String hardwareId = words[0].equals("conn") ? words[1] : words[2];
                String ip4 = ipByHardwareId.computeIfAbsent(hardwareId, h -> "10.0.0." + nextHost++);
                client.hardwareId = hardwareId;
                client.ip4 = ip4;
                client.recognized = true;
                send(from, "configure a," + ip4 + " 6,fddb:b61b:9f46:8ac0:a00:" + ip4.substring(ip4.lastIndexOf('.') + 1) + "::1 m,1400 ");
                break;
            default:
                break;
        }
    }

    private void send(SocketAddress to, String message) throws IOException {
        byte[] bytes = ("\u0001" + message).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    @Override
    public void close() {
        try {
            sendStop();
        } catch (IOException ignored) {
        }
        socket.close();
        try {
            thread.join(1000);
        } catch (InterruptedException ignored) {
        }
    }
}
