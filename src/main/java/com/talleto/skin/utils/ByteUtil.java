/*
 * Formats bytes as lowercase hex, two digits per byte.
 */
package com.talleto.skin.utils;

/**
 * 字节工具
 */
public class ByteUtil {

    /**
     * 字节数组转十六进制字符串，例如 {0x0a, (byte) 0x86} 转成 "0a86"；null或空数组返回null
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF stops sign extension: (byte) 0x86 is -122, which would print as
            // ffffff86 without the mask.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
