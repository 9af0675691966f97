/*
 * Stand-in for the household device's Wi-Fi module, which does not exist on this machine: it
 * answers the app's "###discover" broadcast with the reply lines it is given, one per device.
 * The app binds UDP port 1025 on all addresses, so this one cannot: it watches /proc/net/udp and
 * /proc/net/udp6 for a socket on local port 1025 (0401) and answers each new one once, from its
 * own port on 127.0.0.1. It sends only to 127.0.0.1.
 */
package device;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class DeviceStandIn implements Closeable {

    private static final int APP_PORT = 1025;
    private static final String[] SOCKET_TABLES = {"/proc/net/udp", "/proc/net/udp6"};

    private final String[] replies;
    private final Set<String> answered = new HashSet<>();
    private final Thread watcher = new Thread(this::watch, "device-stand-in");
    private volatile boolean running = true;

    public DeviceStandIn(String... replies) {
        this.replies = replies;
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            while (running) {
                for (String inode : appSockets()) {
                    if (answered.add(inode)) {
                        for (String reply : replies) {
                            byte[] bytes = reply.getBytes();
                            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), APP_PORT));
                        }
                    }
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** The inodes of the sockets bound to local port 1025 now. */
    private static Set<String> appSockets() throws IOException {
        Set<String> inodes = new HashSet<>();
        for (String table : SOCKET_TABLES) {
            if (!Files.exists(Paths.get(table))) continue;
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 9 && fields[1].endsWith(":0401")) {
                    inodes.add(fields[9]);
                }
            }
        }
        return inodes;
    }

    @Override
    public void close() {
        running = false;
        try {
            watcher.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
