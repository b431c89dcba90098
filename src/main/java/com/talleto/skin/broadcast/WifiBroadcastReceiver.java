/*
 * Turns system Wi-Fi and connectivity broadcasts into calls on a list of IWiFiStatusListener
 * objects. onReceive switches on the action, reads what it needs from WifiManager,
 * ConnectivityManager or the intent extras, and calls the matching method on each non-null
 * listener. Listeners are added without duplicates and removed one at a time or all at once. Two
 * actions, network-state change and connectivity change, both lead to connectWiFi.
 */
package com.talleto.skin.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.talleto.skin.contract.IWiFiStatusListener;
import com.pelbero.kernel.utils.CheckNotNull;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Each for-each loop below walks a copy-on-write snapshot, so adding or removing a listener
     * during dispatch takes effect from the next broadcast.
     */
    public List<IWiFiStatusListener> iWiFiStatusListeners = new CopyOnWriteArrayList<>();

    public void addWiFiStatusListener(IWiFiStatusListener iWiFiStatusListener) {
        // contains compares with equals, so a listener registered twice is kept once; a null can
        // still be stored, which is why dispatch skips null entries.
        if (!iWiFiStatusListeners.contains(iWiFiStatusListener)) {
            iWiFiStatusListeners.add(iWiFiStatusListener);
        }
    }

    public void removeWiFiStatusLinster(IWiFiStatusListener iWiFiStatusListener) {
        iWiFiStatusListeners.remove(iWiFiStatusListener);
    }
    
    public void clearAllLinster() {
    	// After clearing, broadcasts are still parsed but reach no listener until one is added
    	// again.
    	iWiFiStatusListeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String action = intent.getAction();
        // A broadcast with an empty action, or a null Wi-Fi service lookup, is ignored before any
        // listener is called.
        if (TextUtils.isEmpty(action) || CheckNotNull.isNull(wifiManager)) {
            return;
        }
        switch (action) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION://扫描存在更新
                List<ScanResult> scanResults = wifiManager.getScanResults();
                // A null scan list is only logged, and no listener hears of this scan.
                if (scanResults != null) {
                    Log.e("hehe", "not null scan list");
                    for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
                        if (!CheckNotNull.isNull(iWiFiStatusListener)) {
                            iWiFiStatusListener.scanWiFiResult(scanResults);
                        }
                    }
                } else {
                    Log.e("hehe", "null scan list");
                }
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION://网络连接状态改变
                WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                // The broadcast's own state tells whether the network is connected yet; while it
                // is still connecting or authenticating, the SSID is already the target's.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // connectWiFi needs the connection info, the intent's NetworkInfo and a state of
                // exactly CONNECTED; every other state, including CONNECTING, goes to the else and
                // calls disConnectWiFi.
                if (!CheckNotNull.isNull(mWifiInfo) && !CheckNotNull.isNull(networkInfo)
                        && isNetworkConnected(networkInfo.getState())) { // 已连接WiFi
                	Log.e("gaga", "mWifiInfo=" + mWifiInfo.getSSID());
                    // Android reports the SSID as a placeholder containing "unknown ssid" when the
                    // name is unavailable; in that case no listener is called, neither connect nor
                    // disconnect.
                    if (!mWifiInfo.getSSID().contains("unknown ssid")) {
	                    for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
	                        if (!CheckNotNull.isNull(iWiFiStatusListener)) {
	                            iWiFiStatusListener.connectWiFi(mWifiInfo);
	                        }
	                    }
                    }
                } else { // 未连接WiFi
                    for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
                        if (!CheckNotNull.isNull(iWiFiStatusListener)) {
                            iWiFiStatusListener.disConnectWiFi();
                        }
                    }
                }
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION://Wi-Fi开关状态改变
                // The raw WIFI_STATE_* value is passed through unchanged; a broadcast without the
                // extra is reported as 0.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
                    if (!CheckNotNull.isNull(iWiFiStatusListener)) {
                        iWiFiStatusListener.wifiStatus(wifiState);
                    }
                }
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION://网络连接认证相关（用于密码验证失败的广播接收）
                Log.e("hehe", "SUPPLICANT_STATE_CHANGED_ACTION");
                // -100 is only a missing-extra marker; just ERROR_AUTHENTICATING is treated as a
                // wrong password.
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -100);
                if (error == WifiManager.ERROR_AUTHENTICATING) {
                    for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
                        if (!CheckNotNull.isNull(iWiFiStatusListener)) {
                            iWiFiStatusListener.inCorrectPassword();
                        }
                    }
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION://连接状态（通用，包含Wi-Fi和蜂窝网络等）
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (!CheckNotNull.isNull(connManager)) {
                    // Whichever network changed, the Wi-Fi NetworkInfo state decides: CONNECTED
                    // leads on to the connection info, and any other state notifies no listener.
                    NetworkInfo.State state = Objects.requireNonNull(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).getState();
                    if (isNetworkConnected(state)) {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        // disConnectWiFi fires here only when Wi-Fi reports CONNECTED but
                        // getConnectionInfo gives null; otherwise the same unknown-SSID filter as
                        // the network-state case applies.
                        if (!CheckNotNull.isNull(connectionInfo)) { // 已连接WiFi
                        	Log.e("gaga", "mWifiInfo=" + connectionInfo.getSSID());
                            if (!connectionInfo.getSSID().contains("unknown ssid")) {
	                            for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
	                                if (!CheckNotNull.isNull(iWiFiStatusListener)) {
	                                    iWiFiStatusListener.connectWiFi(connectionInfo);
	                                }
	                            }
                            }

                        } else { // 未连接WiFi
                            for (IWiFiStatusListener iWiFiStatusListener : iWiFiStatusListeners) {
                                if (!CheckNotNull.isNull(iWiFiStatusListener)) {
                                    iWiFiStatusListener.disConnectWiFi();
                                }
                            }
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null state counts as not connected, as does every state other than CONNECTED.
     */
    private boolean isNetworkConnected(NetworkInfo.State state) {
        return state != null && NetworkInfo.State.CONNECTED == state;
    }
}
