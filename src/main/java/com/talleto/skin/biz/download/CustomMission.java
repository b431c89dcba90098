/*
 * Extends the rxdownload3 Mission with an image string and two long sizes that travel with a
 * download. The fields are public and also reachable through plain getters and setters. One
 * constructor builds from url, saveName and group; the other copies an existing Mission and adds
 * the image.
 */
package com.talleto.skin.biz.download;

import org.jetbrains.annotations.NotNull;

import zlc.season.rxdownload3.core.Mission;

public class CustomMission extends Mission {
    /**
     * Starts as an empty string, but both constructors overwrite it with the value passed in,
     * which is not checked for null.
     */
    public String img = "";
    public long burstOrSnapGroupMainSize;
    public long burstOrSnapGroupSubSize;

    public long getBurstOrSnapGroupMainSize() {
        return burstOrSnapGroupMainSize;
    }

    public long getBurstOrSnapGroupSubSize() {
        return burstOrSnapGroupSubSize;
    }

    public String getImg() {
        return img;
    }

    public void setBurstOrSnapGroupMainSize(long burstOrSnapGroupMainSize) {
        this.burstOrSnapGroupMainSize = burstOrSnapGroupMainSize;
    }

    public void setBurstOrSnapGroupSubSize(long burstOrSnapGroupSubSize) {
        this.burstOrSnapGroupSubSize = burstOrSnapGroupSubSize;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public CustomMission(@NotNull String url, String img, String saveName, int group) {
        super(url, saveName, group);
        this.img = img;
    }

    public CustomMission(@NotNull Mission mission,String img) {
        super(mission);
        this.img = img;
    }
}
