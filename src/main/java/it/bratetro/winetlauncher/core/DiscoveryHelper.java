/*
 * Finds devices on the local Wi-Fi network by broadcasting a discovery datagram and collecting the
 * replies. The broadcast address comes from the Wi-Fi DHCP address and netmask, a socket bound to
 * the same port sends the probe, and a receive loop parses each reply into a ResponseItem keyed by
 * MAC address. Calls are serialized on a lock because the socket, reply string and result map are
 * instance fields shared by every call.
 */
package it.bratetro.winetlauncher.core;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class DiscoveryHelper {
    private final Context context;
    private String response = null;
    private boolean found = false;
    private DatagramSocket requestSocket = null;
    /**
     * The same map object is returned to callers and cleared at the start of each attempt, so its
     * contents change on the next discovery.
     */
    private HashMap<String, ResponseItem> responseItems = new HashMap<>();
    private static final int MAX_ATTEMPTS = 1;
    /**
     * Used both as the local bound port and as the probe's destination, so replies are expected
     * back on it.
     */
    private static final int PORT = 1025;
    /**
     * Receive timeout in milliseconds; an attempt ends once no reply arrives for this long.
     */
    private static final int DEVICE_DISCOVERY_TIMEOUT = 3 * 1000;

    public class ResponseItem {
        public String ip;
        public String macAddress;
        public String label;
    }

    public DiscoveryHelper(Context context) {
        this.context = context;
    }

    /**
     * Runs one attempt with a three-second receive timeout.
     */
    public HashMap<String, ResponseItem> lanDiscovery() {
       return this.lanDiscovery(MAX_ATTEMPTS, DEVICE_DISCOVERY_TIMEOUT);
    }

    private final Object broadcastDiscoveryLock = new Object();
    public HashMap<String, ResponseItem> lanDiscovery(final int maxAttempts, final int timeout) {
        synchronized (broadcastDiscoveryLock) {
            try {
                Log.d("DISCOVERY", "Thread STARTED");
                final String broadcastDiscoveryStr = "###discover";
                final byte[] broadcastDiscoveryBytes = broadcastDiscoveryStr.getBytes();
                final InetAddress receiverAddress = InetAddress.getByName(this.getBroadCastAddress());

                DatagramPacket discoveryPacket = new DatagramPacket(broadcastDiscoveryBytes, broadcastDiscoveryBytes.length, receiverAddress, PORT);

                requestSocket = new DatagramSocket(PORT);
                requestSocket.setSoTimeout(timeout);

                // Each attempt clears the map, so only replies gathered in the final attempt are
                // returned.
                for (int i = 0; i < maxAttempts; i++) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Replies longer than 64 bytes are truncated to fit this buffer.
                                byte[] receiveData = new byte[64];
                                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                                receivePacket.setLength(receiveData.length);

                                // The loop only tests found, so leaving it depends on receive
                                // throwing, normally a SocketTimeoutException after timeout
                                // milliseconds without a datagram.
                                found = false;
                                do {
                                    requestSocket.receive(receivePacket);
                                    response = new String(receiveData, 0, receivePacket.getLength());
                                    String[] responsePieces = response.split(" ");
                                    switch (responsePieces.length) {
                                        case 2: // <ip> <mac>
                                            ResponseItem responseItemNew1 = new ResponseItem();
                                            responseItemNew1.ip = responsePieces[0];
                                            responseItemNew1.macAddress = responsePieces[1].replace("\"", "");

                                            // Keying by MAC means a repeated reply from one device
                                            // replaces its earlier entry.
                                            responseItems.remove(responseItemNew1.macAddress);
                                            responseItems.put(responseItemNew1.macAddress, responseItemNew1);
                                            break;
                                        case 3: // WiNET <ip> <mac>
                                            if (responsePieces[0].equals("WiNET")) {
                                                ResponseItem responseItemNew2 = new ResponseItem();
                                                responseItemNew2.ip = responsePieces[1];
                                                responseItemNew2.macAddress = responsePieces[2].replace("\"", "");
                                                responseItems.remove(responseItemNew2.macAddress);
                                                responseItems.put(responseItemNew2.macAddress, responseItemNew2);
                                            }
                                            break;
                                        case 4: // WiNET <ip> <mac> <label>
                                            if (responsePieces[0].equals("WiNET")) {
                                                ResponseItem responseItemNew2 = new ResponseItem();
                                                responseItemNew2.ip = responsePieces[1];
                                                responseItemNew2.macAddress = responsePieces[2].replace("\"", "");
                                                responseItemNew2.label =responsePieces[3];
                                                responseItems.remove(responseItemNew2.macAddress);
                                                responseItems.put(responseItemNew2.macAddress, responseItemNew2);
                                            }
                                            break;
                                    }
                                } while (!found);
                            } catch (SocketTimeoutException e) {
                                // A timeout is the normal end of an attempt.
                                Log.d("DISCOVERY", "Receive TIMEOUT");
                            } catch (Exception e) {
                                Log.d("DISCOVERY", "Thread exception: " + e.getMessage() );
                            }
                        }
                    });
                    responseItems.clear();
                    Log.d("DISCOVERY", String.format("SEARCHING %s", broadcastDiscoveryStr));
                    requestSocket.send(discoveryPacket);
                    // run() executes the receive loop on the calling thread, so the method blocks
                    // here until the loop ends and join then returns at once.
                    thread.run();
                    thread.join();
                }
                Log.d("DISCOVERY", "NOT found");
            } catch (Exception e) {
                // There was an error in the socket
                e.printStackTrace();
            } finally {
                if (requestSocket != null) {
                    requestSocket.close();
                }
            }

            // May be empty if no device answered or the socket could not be used.
            return responseItems;
        }
    }

    /**
     * Low byte becomes the first octet: 0x0101A8C0 gives 192.168.1.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>> 8) & 0xFF);
    }

    /**
     * Octets where the mask is 255 keep the device's value; others get their host bits set by
     * OR-ing with the inverted mask octet.
     */
    private String getBroadCastAddress() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager==null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        String[] broadcastIpParts = intToIp(dhcpInfo.ipAddress).split("\\.");
        String[] netmaskIpParts = intToIp(dhcpInfo.netmask).split("\\.");
        String[] broadcastIp = {"255","255","255","255"};
        for(int i=0; i<4;i++) {
            if (netmaskIpParts[i].equals("255")) {
                broadcastIp[i] = broadcastIpParts[i];
            } else {
                broadcastIp[i] = String.valueOf(Integer.valueOf(broadcastIpParts[i]) | (255 ^ Integer.valueOf(netmaskIpParts[i])));
            }
        }

        return broadcastIp[0] + "." + broadcastIp[1] + "." + broadcastIp[2] + "." + broadcastIp[3];
    }
}
