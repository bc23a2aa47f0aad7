/*
 * Encrypts and decrypts text for the card-reader server with AES in ECB mode with PKCS5 padding.
 * Both directions get the same key from getKey, so a message only decrypts with the same key
 * string. Ciphertext travels as a hex string, and any failure in either direction gives null.
 */
package com.cynerix.cardreader;

import com.cynerix.blelib.ByteUtil;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 读卡服务器通讯加解密：AES-128/ECB/PKCS5Padding，密钥为密钥字符串的 MD5，密文为大写十六进制。
 */
public class AESUtil {

    public static String encrypt(String key, String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
            // Output is always a whole number of 16-byte blocks. For example, 5 bytes of UTF-8 pad
            // to one block, which is 32 hex characters.
            return ByteUtil.bytesToHexString(cipher.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            // A null key or null content also ends up here as an exception, so the result is null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密失败返回 null。
     */
    public static String decrypt(String key, String hexContent) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(key));
            return new String(cipher.doFinal(ByteUtil.hexStr2Byte(hexContent)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec getKey(String key) throws Exception {
        // MD5 always yields 16 bytes, so any key string, whatever its length, becomes a valid
        // AES-128 key.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
    }
}
