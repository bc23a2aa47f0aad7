/*
 * Parses one received frame: byte 0 is the command code, byte 1 packs index and total, byte 2 is
 * kept as crc and byte 3 as dataLength. With a non-empty key, the 16-byte body is decrypted
 * through AesUtil and trimmed to this frame's share of the length. With a null or empty key,
 * dataLength raw bytes are copied.
 */
package com.cynerix;

import android.text.TextUtils;

public final class ResponsePacket {
    public byte cmdCode;
    public String cmdName;
    public byte packageIndex;
    public byte packageTotal;
    public byte crc;
    public byte dataLength;
    public byte[] data;
    public boolean isLastPackage = false;
    byte[] mKey;

    public ResponsePacket(byte[] raw, byte[] mKey) {
        if (mKey != null && mKey.length != 0) {
            this.mKey = mKey;
            parseHeader(raw, true);
            return;
        }
        parseHeader(raw, false);
    }

    private static String decryptBlock(byte[] raw, byte[] key) {
        String result;
        if (raw.length != 16) {
            return null;
        }
        result = "";
        try {
            result = AesUtil.decryptAes(raw, key);
        } catch (Exception e) {
            System.out.println("Encrypt error " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    private void parseHeader(byte[] raw, boolean encrypted) {
        if (raw == null || raw.length < 4) return;
        cmdCode = raw[0];
        String hex = HexUtil.byteToBitString((byte) (cmdCode & 0x3f));
        cmdName = hex.substring(2);
        // Masking after the shift removes sign extension, so 0xF3 gives index 15 and total 3
        // rather than a negative index.
        packageIndex = (byte) ((raw[1] >> 4) & 0x0f);
        packageTotal = (byte) (raw[1] & 0x0f);
        crc = raw[2];
        dataLength = raw[3];
        // A zero length, like a raw array under 4 bytes, leaves data null.
        if (dataLength == 0) return;
        if (!encrypted) {
            // dataLength is a signed byte, so this path needs a length of 1 to 127 and at least 4
            // + dataLength raw bytes.
            data = new byte[this.dataLength];
            System.arraycopy(raw, 4, data, 0, data.length);
            return;
        }

        String decrypted = "";
        data = new byte[16];
        System.arraycopy(raw, 4, data, 0, data.length);
        decrypted = decryptBlock(data, mKey);

        int n;
        if (packageTotal == 1)
            n = dataLength;
        else
            n = packageTotal == packageIndex ? dataLength - 16 * (packageTotal - 1) & 0xFF : 16;
        if (packageTotal == packageIndex) {
            isLastPackage = true;
        } else {
            isLastPackage = false;
        }

        // If decryption fails or gives nothing, data keeps the 16 encrypted bytes.
        if (TextUtils.isEmpty(decrypted)) return;

        decrypted = decrypted.substring(0, n << 1);

        data = HexUtil.hexStringToBytes(decrypted);
    }

}
