/*
 * Makes the lowercase hex MD5 of a string's UTF-8 bytes through SDKCoreHelper.encryptionMD5.
 * digest gives the same value as md5.
 */
package com.cynerix;

import com.cynerix.core.SDKCoreHelper;

import java.nio.charset.StandardCharsets;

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
        // String.valueOf means a null text is hashed as the four characters "null".
        return SDKCoreHelper.encryptionMD5(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 包名、签名校验用的摘要，与md5相同
     */
    public static String digest(String text) {
        return md5(text);
    }
}
