package it.bratetro.winetlauncher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/**
 * Sets the phone's state up through Robolectric, the host, and waits for the app's background work.
 */
final class Phone {

    private Phone() {
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Wi-Fi on and connected to the SSID (Android reports it in quotes) on a loopback network
     * (127.0.0.1, netmask 255.0.0.0), so that the discovery stays on this machine; null switches
     * Wi-Fi off.
     */
    static void wifi(String ssid) {
        WifiManager wifiManager = wifiManager();
        wifiManager.setWifiEnabled(ssid != null);
        // Off changes only the enabled flag; earlier connection and DHCP values stay.
        if (ssid == null) return;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0x000000ff;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    /** The Wi-Fi network comes up: Android calls the app's network callbacks. */
    static void reportWifiNetwork() {
        // Only callbacks registered by now hear it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager()).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Runs the main looper until the condition holds; a discovery takes about 4 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit: discovery uses real threads and sockets, which the looper's fake clock
        // does not drive.
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // The sleep lets background threads work; idle then runs what they posted to the main
            // thread.
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
