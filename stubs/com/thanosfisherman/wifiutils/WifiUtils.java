/*
 * Stand-in for the WifiUtils library, which no registry here serves: only the members that
 * MainActivity calls. It joins a WPA network through Android's WifiManager.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

public final class WifiUtils {

    public interface ConnectionSuccessListener {
        void isSuccessful(boolean isSuccess);
    }

    private static boolean logEnabled = false;

    private final WifiManager wifiManager;
    private String ssid;
    private String password;
    private ConnectionSuccessListener listener;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static void enableLog(boolean enabled) {
        logEnabled = enabled;
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds the WPA network and enables it; the listener hears whether WifiManager took both.
     */
    public void start() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int networkId = wifiManager.addNetwork(config);
        boolean joined = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        if (logEnabled) {
            Log.d("WifiUtils", "join " + ssid + ": " + joined);
        }
        if (listener != null) {
            listener.isSuccessful(joined);
        }
    }
}
