/*
 * Byte and hex helpers for card-reader messages. Integers are read from and written to big-endian
 * byte arrays. unitLength adds a 2-byte length in front of the data, using intToHex and
 * unitByteArray.
 */
package com.cynerix.blelib;

import com.cynerix.HexUtil;

/**
 * 读卡通讯用的字节/十六进制转换。多字节整数均为大端。
 */
public class ByteUtil {

    /**
     * 十六进制字符串转字节数组，大小写均可，奇数长度高位补0，"" 得到空数组。
     */
    public static byte[] hexStr2Byte(String hex) {
        // "" is answered here without calling HexUtil.
        if ("".equals(hex)) {
            return new byte[0];
        }
        return HexUtil.hexStringToBytes(hex);
    }

    /**
     * 字节数组转十六进制字符串（大写）。
     */
    public static String bytesToHexString(byte[] b) {
        return HexUtil.bytesToHexString(b);
    }

    /**
     * 从 off 开始取 len 个字节，按无符号大端转成整数。
     */
    public static int hexToInt(byte[] b, int off, int len) {
        int value = 0;
        for (int i = off; i < off + len; i++) {
            // Each byte is masked to 0..255 before the shift. For example, {0x01, 0x02} gives 258.
            // Up to 4 bytes fit in an int; a 4-byte value with the top bit set comes out negative.
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static int hexToInt(byte[] b) {
        return hexToInt(b, 0, b.length);
    }

    /**
     * 拼接两个字节数组。
     */
    public static byte[] unitByteArray(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * 在数据前加 2 字节长度（大端）。
     */
    public static byte[] unitLength(byte[] b) {
        // For example, 3 data bytes get {0x00, 0x03} in front, giving 5 bytes in all.
        return unitByteArray(intToHex(b.length, 2), b);
    }

    /**
     * 整数转 n 字节大端数组。
     */
    public static byte[] intToHex(int value, int n) {
        byte[] result = new byte[n];
        // Filled from the last byte backwards. For example, intToHex(258, 2) gives {0x01, 0x02},
        // and bytes that do not fit in n are dropped.
        for (int i = n - 1; i >= 0; i--) {
            result[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return result;
    }
}
