/*
 * Chooses the server base URL from the device's current network. refresh sets API_URL to
 * LOCAL_API_URL when a Wi-Fi interface holds an IPv4 address beginning with LOCAL_IP_PREFIX, and
 * to REMOTE_API_URL otherwise. On API 23 and later every network is checked through
 * ConnectivityManager; older releases read the single Wi-Fi connection from WifiManager.
 * WEBVIEW_URL is rebuilt from API_URL on each refresh.
 */
package com.dorrerix.growth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

public class AppConfig {

    // The setting growth.api.url (a system property) points the app at another server.
    public static final String REMOTE_API_URL = System.getProperty("growth.api.url", "https://203.0.113.10:5004");
    public static final String LOCAL_API_URL = "https://192.168.0.111:3330";

    private static final String LOCAL_IP_PREFIX = "192.168.0.";

    // 默认远程
    public static volatile String API_URL = REMOTE_API_URL;
    /**
     * Built once at class load from the initial API_URL; afterwards only refresh keeps it in step
     * with API_URL.
     */
    public static volatile String WEBVIEW_URL = API_URL + "/public/baby/index.html";

    public static void refresh(Context context) {
        API_URL = isLocalWifi(context) ? LOCAL_API_URL : REMOTE_API_URL;
        WEBVIEW_URL = API_URL + "/public/baby/index.html";
    }

    private static boolean isLocalWifi(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isLocalWifiByConnectivity(context);
        }
        return isLocalWifiByWifiManager(context);
    }

    private static boolean isLocalWifiByConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Cellular and other non-Wi-Fi networks are skipped, so a matching address on them
            // never selects the local server.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;

            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) continue;

            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                // Only IPv4 addresses can match the dotted prefix, so IPv6 link addresses are
                // passed over.
                if (!(addr instanceof Inet4Address)) continue;

                String host = addr.getHostAddress();
                // The first match across all Wi-Fi networks returns true at once; if nothing
                // matches, the result is false.
                if (host.startsWith(LOCAL_IP_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isLocalWifiByWifiManager(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || !wm.isWifiEnabled()) return false;

        WifiInfo info = wm.getConnectionInfo();
        // A zero address means no address is assigned yet, so the remote server is kept.
        if (info == null || info.getIpAddress() == 0) return false;

        int ip = info.getIpAddress();
        // getIpAddress stores the first octet in the low byte, so shifts of 0, 8, 16 and 24, each
        // masked with 0xff, give the octets in dotted order; Locale.US keeps the digits ASCII.
        String host = String.format(Locale.US, "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        return host.startsWith(LOCAL_IP_PREFIX);
    }
}
