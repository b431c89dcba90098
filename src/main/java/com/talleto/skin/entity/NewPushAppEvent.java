/*
 * Event wrapping an UpgradeBean that describes a newly pushed app version.
 */
package com.talleto.skin.entity;

public class NewPushAppEvent {
    public UpgradeBean upgradeBean;

    public NewPushAppEvent(UpgradeBean upgradeBean) {
        this.upgradeBean = upgradeBean;
    }

    public UpgradeBean getUpgradeBean() {
        return upgradeBean;
    }
}
