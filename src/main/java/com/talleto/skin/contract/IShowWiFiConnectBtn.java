/*
 * Callbacks to show or hide a WiFi connect button and return a password.
 */
package com.talleto.skin.contract;

public interface IShowWiFiConnectBtn {
    void showWiFiConnectBtn(boolean value);

    void callBackCurrentPass(String pass);
}
