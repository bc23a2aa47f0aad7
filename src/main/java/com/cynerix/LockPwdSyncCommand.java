/*
 * Turns hex-encoded data into a numbered series of encrypted 20-byte frames kept in a map.
 * getPackageCmd() hands them out one at a time, and isSendEnd() compares the send position with
 * packageIndex. Data that decodes to null or to one byte yields a single frame carrying user from
 * HexUtil.intToBytesBE. Otherwise the data must be a multiple of 32 bytes: a header frame of code,
 * index and user comes first, then chunks of up to 192 bytes cut into 16-byte frames, each chunk
 * followed by a two-byte {-15, -14} entry.
 */
package com.cynerix;

import java.util.HashMap;

public final class LockPwdSyncCommand {
    public boolean isOK;
    public byte packageTotal;
    HashMap<Integer, byte[]> list;
    int pos = 0;
    int count = 0;
    byte[] headerUser;
    byte[] headerCode;
    byte cmdCrc;
    byte cmdIndex = 0;
    byte[] mKey;
    public byte extraByte;
    public Integer listNo;

    public LockPwdSyncCommand(Integer user, Integer index, Integer code, String data, byte[] mKey) {
        this.mKey = mKey;
        this.listNo = user;
        list = new HashMap<>();
        isOK = false;
        BleLog.debug("PkgLockPwdSync", "##data=" + data);
        byte[] bytes = HexUtil.hexStringToBytes(data);
        if (bytes == null || bytes.length == 1) {
            byte[] address = HexUtil.intToBytesBE(user);
            byte[] payload = new byte[16];
            System.arraycopy(address, 0, payload, 0, 4);
            cmdCrc = CommandBuilder.checksum(payload);

            packageTotal = 1;
            cmdIndex = 1;
            packageIndex = 1;
            cmdSendIndex = 1;

            byte[] command = new byte[20];
            command[0] = 93;
            // Byte 1 packs the frame's number in the high nibble and the frame count in the low
            // nibble, so 1 of 1 gives 0x11. Byte 3 gives the body length of 16.
            command[1] = (byte) (cmdIndex << 4 | packageTotal);
            command[2] = cmdCrc;
            command[3] = HexUtil.intToByte(16);
            command[4] = 0;
            command[5] = 0;
            command[6] = 0;
            command[7] = 0;
            System.arraycopy(address, 0, command, 8, 4);

            byte[] encrypted = CommandBuilder.encrypt(command, mKey);
            System.arraycopy(encrypted, 0, command, 4, encrypted.length);
            list.put(packageIndex, command);
            packageIndex++;

            byte[] delay = new byte[]{-15, -14};
            list.put(packageIndex, delay);

            isOK = true;
            return;
        }
        int totalLength = bytes.length;
        if (totalLength % 32 != 0) return;

        int offset = 0;
        byte[] chunk;
        packageIndex = 1;

        extraByte = HexUtil.intToByte(user);
        headerUser = HexUtil.shortToBytes(index);
        headerCode = HexUtil.shortToBytes(code);

        byte[] payload = new byte[16];
        // The body holds headerCode, then headerUser (built from index), then the byte made from
        // user, zero-filled to 16 bytes. The checksum covers this plain body.
        System.arraycopy(headerCode, 0, payload, 0, headerCode.length);
        int idx = headerCode.length;
        System.arraycopy(headerUser, 0, payload, idx, headerUser.length);
        idx += headerUser.length;
        payload[idx] = extraByte;

        cmdCrc = CommandBuilder.checksum(payload);

        packageTotal = 1;
        cmdIndex = 1;
        packageIndex = 1;
        cmdSendIndex = 1;

        byte[] command = new byte[20];
        command[0] = 93;
        command[1] = (byte) (cmdIndex << 4 | packageTotal);
        command[2] = cmdCrc;
        command[3] = HexUtil.intToByte(16);
        System.arraycopy(payload, 0, command, 4, 16);

        byte[] encrypted = CommandBuilder.encrypt(command, mKey);
        System.arraycopy(encrypted, 0, command, 4, encrypted.length);
        list.put(packageIndex, command);
        packageIndex++;

        byte[] delay = new byte[]{-15, -14};
        list.put(packageIndex, delay);

        int remaining = totalLength;
        // A 224-byte input gives a 192-byte chunk and then a 32-byte one, both multiples of 32.
        // isOK reflects only the last chunk's result.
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
        if (len % 32 != 0) {
            return false;
        }
        // (15 + len) / 16 rounds up to whole frames. For example, a 64-byte chunk gives 4 frames,
        // numbered 0x14, 0x24, 0x34 and 0x44 in byte 1, and a full 192-byte chunk gives 12.
        packageTotal = (byte) ((15 + len) / 16 & 0x0F);
        cmdSendIndex = 1;
        cmdIndex = 1;
        pos = 0;
        while (pos < len) {
            byte[] payload = new byte[20];
            payload[0] = 94;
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
     * Returns the entry at cmdSendIndex and moves on. Once past the last key, HashMap.get returns
     * null.
     */
    public final byte[] getPackageCmd() {
        byte[] data = list.get(cmdSendIndex);
        cmdSendIndex++;
        return data;
    }

    public final boolean isSendEnd() {
        return cmdSendIndex >= packageIndex;
    }

    /**
     * Field initializers run before the constructor body wherever they are declared, so these
     * zeros never overwrite the constructor's values.
     */
    private int cmdSendIndex = 0;
    private int packageIndex = 0;
}
