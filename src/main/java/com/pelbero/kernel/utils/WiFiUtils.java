/*
 * Wraps WifiManager to find, remove, add and enable saved Wi-Fi networks by SSID. Saved
 * configurations hold the SSID wrapped in double quotes, so each lookup quotes the plain SSID
 * before comparing. connectToAP stores the scan result in the static scanResult field first,
 * whatever the outcome. It then builds a configuration from the capabilities string, adds it, and
 * enables and reconnects it through connectWifi.
 */
package com.pelbero.kernel.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Wi-Fi配置与连接
 */
public class WiFiUtils {

    /**
     * 最近一次用密码连接的网络，为null时表示还没有连接过
     */
    public static ScanResult scanResult;

    private static WifiManager getWifiManager(Context context) {
        // Uses the application context so the WifiManager is not tied to an Activity's lifetime.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 已保存的该SSID的网络id，没有保存时返回-1
     */
    public static int isConfiguration(ScanResult result, Context context) {
        List<WifiConfiguration> configurations = getWifiManager(context).getConfiguredNetworks();
        // getConfiguredNetworks can return null, in which case the method reports -1.
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (("\"" + result.SSID + "\"").equals(configuration.SSID)) {
                    // The first match wins; any later configurations with the same SSID are not
                    // checked.
                    return configuration.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * 删除该SSID已保存的所有配置
     */
    public static void removeNetId(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                    // Unlike isConfiguration, the loop keeps going, so every configuration with
                    // this SSID is removed.
                    wifiManager.removeNetwork(configuration.networkId);
                }
            }
            // Persists the removals; this runs only when the list was non-null.
            wifiManager.saveConfiguration();
        }
    }

    /**
     * 用已保存的配置连接
     */
    public static boolean connectWifi(WifiManager wifiManager, int netId) {
        // The true argument asks the system to disable other networks. && short-circuits, so
        // reconnect is skipped and false is returned when enableNetwork fails.
        return wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
    }

    /**
     * 按网络的加密方式新建配置并连接，开放网络的密码为空
     */
    public static boolean connectToAP(ScanResult result, String password, Context context) {
        scanResult = result;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + result.SSID + "\"";
        // A null capabilities string is treated as empty, which selects the open-network branch.
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // Checked before WEP. A string such as "[WPA2-PSK-CCMP][ESS]" also contains "WPA", so WPA2
        // networks take this branch.
        if (capabilities.contains("WPA")) {
            // The quotes mark the key as an ASCII passphrase rather than hex.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (capabilities.contains("WEP")) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wifiManager = getWifiManager(context);
        // addNetwork returns -1 on failure, which ends the attempt with false before connectWifi
        // runs.
        int netId = wifiManager.addNetwork(config);
        return netId != -1 && connectWifi(wifiManager, netId);
    }

    /**
     * 断开当前连接的Wi-Fi
     */
    public static void disConnectCurWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means there is no current network; disconnect is still called in that
        // case.
        if (info != null && info.getNetworkId() != -1) {
            wifiManager.disableNetwork(info.getNetworkId());
        }
        wifiManager.disconnect();
    }
}
