/*
 * Formats bytes as lowercase space-separated hex for logs, e.g. {0x0a, -1} gives "0a ff".
 */
package com.cyrelio.nfc.sdk;

public class ByteUtils {

    /**
     * 字节数组转十六进制字符串，用于日志
     */
    public static String formatData(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }
}
