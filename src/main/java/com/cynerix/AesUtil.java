/*
 * Decrypts bytes with a 16-byte key using AES in ECB mode without padding, and returns the
 * plaintext as a hex string. Every failure prints a message and yields null rather than throwing:
 * a null key, a key of the wrong length, or a cipher error such as input whose length is not a
 * multiple of 16 bytes.
 */
package com.cynerix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {
    public static String decryptAes(byte[] pwdPrivacy, byte[] secretKey) throws Exception {
        try {
            if (secretKey == null) {
                System.out.println("Key为空null");
                return null;
            }
            // Only 16-byte keys pass, so AES-128 is the only key size accepted.
            if (secretKey.length != 16) {
                System.out.println("Key长度不是16位");
                return null;
            }
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            try {
                byte[] original = cipher.doFinal(pwdPrivacy);
                String originalString = HexUtil.bytesToHexString(original);
                return originalString;
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }
    }
}
