/*
 * Robolectric tests of DiscoveryHelper. One test checks how lanDiscovery turns the reply lines of
 * a DeviceStandIn into ResponseItems keyed by MAC. The other reaches the private
 * getBroadCastAddress by reflection and checks the broadcast address it builds from the phone's
 * DHCP info.
 */
package it.bratetro.winetlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;

import device.DeviceStandIn;

import it.bratetro.winetlauncher.core.DiscoveryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryHelperTest {

    @Test
    public void parsesTheThreeReplyFormatsAndIgnoresOthers() {
        Phone.wifi("HOME");

        HashMap<String, DiscoveryHelper.ResponseItem> items;
        try (DeviceStandIn device = new DeviceStandIn(
                "127.0.0.2 AC:DE:48:00:00:01",
                "WiNET 127.0.0.3 AC:DE:48:00:00:02",
                "WiNET 127.0.0.4 AC:DE:48:00:00:03 kitchen",
                "127.0.0.5 \"AC:DE:48:00:00:01\"",
                "WINET 127.0.0.6 AC:DE:48:00:00:06",
                "WiNET 127.0.0.7 AC:DE:48:00:00:07 kitchen 2")) {
            items = new DiscoveryHelper(RuntimeEnvironment.getApplication()).lanDiscovery(1, 1000);
        }

        // Three entries, not six: the upper-case "WINET" line and the line whose label has two
        // words are dropped, and the two replies with the same MAC end up in one entry.
        assertEquals(3, items.size());
        // The quoted MAC is the same device as the unquoted one: its later reply replaces it.
        assertEquals("127.0.0.5", items.get("AC:DE:48:00:00:01").ip);
        assertEquals("127.0.0.3", items.get("AC:DE:48:00:00:02").ip);
        // A reply with no label gives a null label, not an empty one.
        assertNull(items.get("AC:DE:48:00:00:02").label);
        assertEquals("127.0.0.4", items.get("AC:DE:48:00:00:03").ip);
        assertEquals("kitchen", items.get("AC:DE:48:00:00:03").label);
    }

    /** The discovery goes to the subnet's broadcast address: the host bits of the phone's address set to one. */
    @Test
    public void broadcastAddressKeepsTheNetworkPartOfTheAddress() throws Exception {
        // The method is private, so it is looked up by reflection and made accessible first.
        Method broadcastAddress = DiscoveryHelper.class.getDeclaredMethod("getBroadCastAddress");
        broadcastAddress.setAccessible(true);
        DiscoveryHelper helper = new DiscoveryHelper(RuntimeEnvironment.getApplication());
        // Android gives the address and the netmask with the first octet in the lowest byte.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0a03a8c0; // 192.168.3.10
        dhcpInfo.netmask = 0x00feffff; // 255.255.254.0
        shadowOf(Phone.wifiManager()).setDhcpInfo(dhcpInfo);
        assertEquals("192.168.3.255", broadcastAddress.invoke(helper));

        dhcpInfo.ipAddress = 0x0a01a8c0; // 192.168.1.10
        dhcpInfo.netmask = 0x80ffffff; // 255.255.255.128
        assertEquals("192.168.1.127", broadcastAddress.invoke(helper));
    }
}
