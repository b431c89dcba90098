/*
 * Shared storage keys, light and capture command codes, and camera connection settings, all held
 * as static members with no methods. Many of the fields are public and not final, so any class can
 * reassign them at runtime, and every reader sees the change. Examples are strIp, the stream size
 * and the isCheckUpgrade flag.
 */
package com.talleto.skin.utils;

public class CameraConstances {

    /**
     * 保存检测时ziu拍摄的信息
     */
    public static String loginUserInfo = "loginUserInfo";
    public static String rgbPhotoPath = "rgbPhotoPath";
    public static String plPhotoPath = "plPhotoPath";
    public static String uvPhotoPath = "uvPhotoPath";
    public static String wholePhotoPath = "wholePhotoPath";

    /**
     * 拍摄与灯光指令参数
     */
    public static final int WHOLE_SNAP = -1;
    /**
     * The capture codes are -1, 1, 2, 4 and 0, so no two are equal and a switch on one of them
     * cannot match two cases. The light commands below are a separate set of values.
     */
    public static final int WHITE_LIGHT_SNAP = 1;
    public static final int UV_SNAP = 2;
    public static final int POLARIZATION_SNAP = 4;
    /**
     * CLOSE_LIGHT shares the value 0 with defaultChannel and defaultStreamMode, so the three
     * cannot be told apart by value alone.
     */
    public static final int CLOSE_LIGHT = 0;
    /**
     * 切换相机镜头的白色光源
     */
    public static final int SWITCH_WHITE_LIGHT = 0x07;
    /**
     * UV灯光
     */
    public static final int UV_LIGHT = 0x0b;
    /**
     * 偏振灯光
     */
    public static final int POLARIZATION_LIGHT = 0x0c;
    /**
     * 关机
     */
    public static final int POWER_OFF = 0x0a;

    /**
     * 开始分析
     */
    public static final int START_ANALYSE = 0x0d;
    /**
     * 水分和油分数据的键
     */
    public static String MOISTURE_LEVEL = "MOISTURE_LEVEL";
    /**
     * Paired with MOISTURE_LEVEL as the keys for the moisture and oil results.
     */
    public static String DRYNESS_LEVEL = "DRYNESS_LEVEL";

    public static String SAVE_APP_NAME = "Skin.apk";
    public static String providerAuthority = "com.talleto.skin.provider.SkinFileProvider";

    /**
     * 隐私信息
     */
    public static String PROTO_USER_PRIVACY = "PROTO_USER_PRIVACY";

    /**
     * 相机拍摄需要设置的参数
     */
    public static int defaultChannel = 0;
    /**
     * Passed with defaultChannel and defaultPort when setting up capture. They are not final, so a
     * caller may change them before connecting.
     */
    public static int defaultStreamMode = 0;
    public static int defaultPort = 90;

    public static String DeviceSsidPrefix = "Hicam-";

    /**
     * 设备地址，设置了系统属性skin.device.ip时用它
     */
    public static String strIp = System.getProperty("skin.device.ip", "192.168.222.1");
    public static String strUserName = "admin";
    public static String strPassword = "admin";

    /**
     * Together with streamHeight this describes a 1920 by 1080 stream, or 2073600 pixels per
     * frame.
     */
    public static int streamWidth = 1920;
    public static int streamHeight = 1080;
    /**
     * 已经查过，不需要检测
     */
    public static boolean isCheckUpgrade = false;


}
