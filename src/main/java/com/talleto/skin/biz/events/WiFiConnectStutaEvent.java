/*
 * Serializable event carrying one public flag, isConnect, set once at construction for receivers
 * to read.
 */
package com.talleto.skin.biz.events;

import java.io.Serializable;

public class WiFiConnectStutaEvent implements Serializable {
    public static final long serialVersionUID = -5089601180692455298L;
    public boolean isConnect;
    public WiFiConnectStutaEvent(boolean isConnect) {
        this.isConnect = isConnect;
    }
}
