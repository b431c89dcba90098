package com.talleto.skin.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Unique;

import java.io.Serializable;

@Entity
public class UserInfoDB implements Serializable {

    public static final long serialVersionUID = 4725429911538649657L;
    @Id(autoincrement = true)
    public Long id;
    @Unique
    public String customerId;
    @NotNull
    public String moisture;
    @NotNull
    public String dryness;
    @NotNull
    public String createTime;
    @NotNull
    public String wholePhotoPath;//全脸照片
    @NotNull
    public String uvPhotoPath;//uv照片
    @NotNull
    public String plPhotoPath;//pl照片
    @NotNull
    public String rgbPhotoPath;//rgb照片
    @NotNull
    public String redSilkPhtotPath;//皮肤敏感,红血丝
    @NotNull
    public String brownSunburn;//皮肤光老化,棕色斑


    public String getRgbPhotoPath() {
        return this.rgbPhotoPath;
    }

    public void setRgbPhotoPath(String rgbPhotoPath) {
        this.rgbPhotoPath = rgbPhotoPath;
    }

    public String getPlPhotoPath() {
        return this.plPhotoPath;
    }

    public void setPlPhotoPath(String plPhotoPath) {
        this.plPhotoPath = plPhotoPath;
    }


    public String getUvPhotoPath() {
        return this.uvPhotoPath;
    }

    public void setUvPhotoPath(String uvPhotoPath) {
        this.uvPhotoPath = uvPhotoPath;
    }

    public String getWholePhotoPath() {
        return this.wholePhotoPath;
    }

    public void setWholePhotoPath(String wholePhotoPath) {
        this.wholePhotoPath = wholePhotoPath;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDryness() {
        return this.dryness;
    }

    public void setDryness(String dryness) {
        this.dryness = dryness;
    }

    public String getMoisture() {
        return this.moisture;
    }

    public void setMoisture(String moisture) {
        this.moisture = moisture;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRedSilkPhtotPath() {
        return this.redSilkPhtotPath;
    }

    public void setRedSilkPhtotPath(String redSilkPhtotPath) {
        this.redSilkPhtotPath = redSilkPhtotPath;
    }

    public String getBrownSunburn() {
        return this.brownSunburn;
    }

    public void setBrownSunburn(String brownSunburn) {
        this.brownSunburn = brownSunburn;
    }


    @Generated(hash = 2053866521)
    public UserInfoDB() {
    }

    @Generated(hash = 830972669)
    public UserInfoDB(Long id, String customerId, String moisture, String dryness,
                      String createTime, String wholePhotoPath, String uvPhotoPath, String plPhotoPath,
                      String rgbPhotoPath, String redSilkPhtotPath, String brownSunburn) {
        this.id = id;
        this.customerId = customerId;
        this.moisture = moisture;
        this.dryness = dryness;
        this.createTime = createTime;
        this.wholePhotoPath = wholePhotoPath;
        this.uvPhotoPath = uvPhotoPath;
        this.plPhotoPath = plPhotoPath;
        this.rgbPhotoPath = rgbPhotoPath;
        this.redSilkPhtotPath = redSilkPhtotPath;
        this.brownSunburn = brownSunburn;
    }


}
