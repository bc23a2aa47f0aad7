/*
 * Cuts hex data that decodes to a multiple of 16 bytes into chunks of up to 192 bytes. Each chunk
 * is split into 16-byte encrypted frames with first byte 95 and is followed by a {-15, -14} entry;
 * unlike LockPwdSyncCommand, there is no header frame. Null, one-byte or misaligned input returns
 * with isOK false and no frames. cmdSendIndex and packageIndex are public, and there is no
 * isSendEnd().
 */
package com.cynerix;

import java.util.HashMap;

public final class LongLockPwdSyncCommand {
    public boolean isOK;
    public byte packageTotal;
    HashMap<Integer, byte[]> list;
    int pos = 0;
    int count = 0;
    byte cmdCrc;
    byte cmdIndex = 0;
    byte[] mKey;
    public int cmdSendIndex = 0;
    public int packageIndex = 0;

    public LongLockPwdSyncCommand(String data, byte[] mKey) {
        this.mKey = mKey;
        list = new HashMap<>();
        isOK = false;
        BleLog.debug("PkgLongLockPwdSync", "##data=" + data);
        byte[] bytes = HexUtil.hexStringToBytes(data);
        if (bytes == null || bytes.length == 1) {
            return;
        }
        int totalLength = bytes.length;
        // Chunks of 192 bytes and the remainder are then multiples of 16 as well, so buildPackets
        // never rejects one here.
        if (totalLength % 16 != 0) return;

        int offset = 0;
        byte[] chunk;
        packageIndex = 1;
        byte[] delay = new byte[]{-15, -14};
        int remaining = totalLength;
        while (offset < totalLength) {
            if (remaining <= 192) {
                chunk = new byte[remaining];
                System.arraycopy(bytes, offset, chunk, 0, chunk.length);
                offset += remaining;
            } else {
                chunk = new byte[192];
                System.arraycopy(bytes, offset, chunk, 0, chunk.length);
                offset += 192;
                remaining -= 192;
            }
            cmdCrc = CommandBuilder.checksum(chunk);
            boolean result = buildPackets(chunk);
            if (!result) {
                isOK = false;
            } else {
                isOK = true;
            }
            list.put(packageIndex, delay);
            packageIndex++;
        }
    }

    private boolean buildPackets(byte[] data) {
        int len = data.length;
        if (len % 16 != 0) {
            return false;
        }
        // A 48-byte chunk gives (15 + 48) / 16 = 3 frames, numbered 0x13, 0x23 and 0x33 in byte 1.
        packageTotal = (byte) ((15 + len) / 16 & 0x0F);
        cmdSendIndex = 1;
        cmdIndex = 1;
        pos = 0;
        while (pos < len) {
            byte[] payload = new byte[20];
            payload[0] = 95;
            payload[1] = (byte) (cmdIndex << 4 | packageTotal);
            payload[2] = cmdCrc;
            payload[3] = HexUtil.intToByte(len);
            System.arraycopy(data, pos, payload, 4, 16);
            pos += 16;
            byte[] encrypted = CommandBuilder.encrypt(payload, mKey);
            System.arraycopy(encrypted, 0, payload, 4, encrypted.length);
            list.put(packageIndex, payload);
            cmdIndex++;
            packageIndex++;
        }
        return true;
    }

    /**
     * Past the last key, the map lookup returns null.
     */
    public final byte[] getPackageCmd() {
        byte[] data = list.get(cmdSendIndex);
        cmdSendIndex++;
        return data;
    }

}
