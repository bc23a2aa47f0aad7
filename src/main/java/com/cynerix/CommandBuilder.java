/*
 * Builds 20-byte request frames and joins the data of multi-frame responses. Each frame has four
 * header bytes in the clear and a 16-byte body that encrypt() replaces with AES cipher text under
 * the caller's 16-byte key. buildRequest and buildPasswordCommand put a hex payload's checksum in
 * byte 2; the other builders write constant bytes. The shared instance collects ResponsePacket
 * data through appendPacket() after clear(), and getHexData() returns what has arrived so far.
 */
package com.cynerix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CommandBuilder {
    private static CommandBuilder instance;
    int pos = 0;
    public String cmdName;
    public boolean isLastPackage = false;
    String text = "";
    ResponsePacket packet;
    /**
     * Only clear() allocates this 256-byte array, so clear() must run before the first
     * appendPacket(). More than 256 bytes of packet data in total cannot fit.
     */
    byte[] buffer;

    private CommandBuilder() {
    }

    public static CommandBuilder getInstance() {
        if (instance == null) {
            instance = new CommandBuilder();
        }
        return instance;
    }

    public final void clear() {
        buffer = new byte[256];
        pos = 0;
        packet = null;
        text = "";
        isLastPackage = false;
    }

    public final String getHexData() {
        byte[] result = new byte[pos];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return HexUtil.bytesToHexString(result);
    }

    /**
     * AES加密
     *
     * @param data 原始指令（前4字节 + 待加密16字节）
     * @param key  密钥
     * @return 加密后的16字节
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        // data must hold at least 20 bytes. Bytes 4 to 19 form the single block that is encrypted,
        // and the four header bytes are left out.
        byte[] plain = new byte[16];
        System.arraycopy(data, 4, plain, 0, 16);
        String encryptedHex = "";
        try {
            // A null or wrong-length key only prints a message; no cipher runs, and null goes on
            // to the hex conversion.
            if (key == null) {
                System.out.println("Key为空null");
                encryptedHex = null;
            } else if (key.length != 16) {
                System.out.println("Key长度不是16位");
                encryptedHex = null;
            } else {
                SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
                // ECB with NoPadding turns exactly one 16-byte block into 16 bytes of cipher text,
                // which callers copy back over offset 4.
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                byte[] cipherText = cipher.doFinal(plain);
                encryptedHex = HexUtil.encodeHex(cipherText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HexUtil.hexStringToBytes(encryptedHex);
    }

    /**
     * Adds every byte as a signed value and keeps the low eight bits, e.g. 0x7F + 0x02 wraps to
     * 0x81. An empty array gives 0.
     */
    public static byte checksum(byte[] data) {
        byte crc = 0;

        for (byte b : data) {
            crc = (byte) (crc + b);
        }

        return crc;
    }

    /**
     * Only packets with the same command code as the one already held are appended. A packet with
     * another code is ignored until clear() sets packet back to null.
     */
    public final void appendPacket(ResponsePacket packet) {
        if (this.packet != null && this.packet.cmdCode != packet.cmdCode) {
            return;
        }
        cmdName = HexUtil.byteToBitString((byte) (packet.cmdCode & 0x3f));
        cmdName = cmdName.substring(2);
        this.packet = packet;
        System.arraycopy(packet.data, 0, buffer, pos, packet.data.length);
        pos += packet.data.length;
        // isLastPackage follows the latest packet only: it is true when that packet's index equals
        // its total, e.g. packet 3 of 3.
        if (packet.packageIndex == packet.packageTotal) {
            isLastPackage = true;
        } else {
            isLastPackage = false;
        }
    }

    /**
     * The payload must decode to at most 16 bytes, and shorter payloads leave zero padding in the
     * body. The checksum is taken over the decoded payload before encryption.
     */
    public static byte[] buildRequest(String hexPayload, byte[] key) {
        byte[] data = new byte[20];
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 5);
        wrapped.put((byte) 17);
        byte[] payload = HexUtil.hexStringToBytes(hexPayload);
        wrapped.put(checksum(payload));
        wrapped.put((byte) 6);
        System.arraycopy(payload, 0, data, 4, payload.length);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        return data;
    }

    /**
     * Writes five constant bytes, the fifth inside the encrypted body. It also clears
     * isLastPackage so the reply sequence starts unfinished.
     */
    public final byte[] buildStatusRequest(byte[] key) {
        ByteBuffer wrapped = ByteBuffer.allocate(20);
        byte[] data = wrapped.array();
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 7);
        wrapped.put((byte) 17);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        isLastPackage = false;
        return data;
    }

    public final byte[] buildConfigRequest(byte[] key) {
        ByteBuffer wrapped = ByteBuffer.allocate(20);
        byte[] data = wrapped.array();
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 23);
        wrapped.put((byte) 17);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        isLastPackage = false;
        return data;
    }


    /**
     * Same layout as buildRequest, with other values in bytes 0 and 3. The payload must also
     * decode to at most 16 bytes.
     */
    public static byte[] buildPasswordCommand(String hexPayload, byte[] key) {
        byte[] data = new byte[20];
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 73);
        wrapped.put((byte) 17);
        byte[] payload = HexUtil.hexStringToBytes(hexPayload);
        wrapped.put(checksum(payload));
        wrapped.put((byte) 16);
        System.arraycopy(payload, 0, data, 4, payload.length);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        return data;
    }

    /**
     * A constant frame like buildStatusRequest, but static, so isLastPackage is left as it is.
     */
    public static byte[] buildAckCommand(byte[] key) {
        byte[] data;
        data = new byte[20];
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 6);
        wrapped.put((byte) 17);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);
        wrapped.put((byte) 1);

        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        return data;
    }

    /**
     * The enable and disable frames share bytes 0, 1 and 3 and differ in bytes 2 and 4, which are
     * 10 here and 0 in buildDisableCommand.
     */
    public final byte[] buildEnableCommand(byte[] key) {
        byte[] data;
        data = new byte[20];
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 25);
        wrapped.put((byte) 17);
        wrapped.put((byte) 10);
        wrapped.put((byte) 1);
        wrapped.put((byte) 10);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        isLastPackage = false;
        return data;
    }

    public final byte[] buildDisableCommand(byte[] key) {
        byte[] data;
        data = new byte[20];
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        wrapped.put((byte) 25);
        wrapped.put((byte) 17);
        wrapped.put((byte) 0);
        wrapped.put((byte) 1);
        wrapped.put((byte) 0);
        byte[] result = encrypt(data, key);
        System.arraycopy(result, 0, data, 4, result.length);
        isLastPackage = false;
        return data;
    }
}
