/*
 * Receives WiFi events: state changes, scan results, a connection with its WifiInfo, a
 * disconnection and a wrong-password failure.
 */
package com.talleto.skin.contract;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface IWiFiStatusListener {

    void wifiStatus(int wifiState);

    void scanWiFiResult(List<ScanResult> scanResults);

    void connectWiFi(WifiInfo wifiInfo);

    void disConnectWiFi();

    void inCorrectPassword();
}
