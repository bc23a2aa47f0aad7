package com.cynerix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public final class SignUtil {

    private SignUtil() {
    }

    /**
     * UTF-8字节的MD5，32位小写16进制
     */
    public static String md5(String text) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 包名、签名校验用的摘要，与md5相同
     */
    public static String digest(String text) {
        return md5(text);
    }
}
