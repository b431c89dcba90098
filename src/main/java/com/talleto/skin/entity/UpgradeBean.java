/*
 * Serializable holder for an app upgrade offer: the download URL of the new APK, its version
 * string and a description. It has plain getters and setters, and a toString that prints all three
 * fields in quotes.
 */
package com.talleto.skin.entity;

import java.io.Serializable;

public class UpgradeBean implements Serializable {

    public String newApkUrl;
    public String newApkVersion;
    public String upgradeDescribe;

    public String getNewApkUrl() {
        return newApkUrl;
    }

    public String getNewApkVersion() {
        return newApkVersion;
    }

    public String getUpgradeDescribe() {
        return upgradeDescribe;
    }

    public void setNewApkUrl(String newApkUrl) {
        this.newApkUrl = newApkUrl;
    }

    public void setNewApkVersion(String newApkVersion) {
        this.newApkVersion = newApkVersion;
    }

    public void setUpgradeDescribe(String upgradeDescribe) {
        this.upgradeDescribe = upgradeDescribe;
    }

    /**
     * Null fields print as null inside the quotes, because string concatenation turns a null
     * reference into the text null.
     */
    @Override
    public String toString() {
        return "UpgradeBean{" +
                "newApkUrl='" + newApkUrl + '\'' +
                ", newApkVersion='" + newApkVersion + '\'' +
                ", upgradeDescribe='" + upgradeDescribe + '\'' +
                '}';
    }
}
