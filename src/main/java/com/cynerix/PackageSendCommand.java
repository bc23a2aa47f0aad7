/*
 * Turns an address, user, code and hex data into numbered encrypted 20-byte frames, handed out one
 * at a time by getPackageCmd() and checked with isSendEnd(). Data that decodes to null or to one
 * byte yields one frame carrying only the address. Otherwise the data must be a multiple of 32
 * bytes and goes out in chunks of up to 192 bytes. Each chunk gets a header frame of address, user
 * and code, then 16-byte data frames, then a {-15, -14} entry.
 */
package com.cynerix;

import java.util.HashMap;

public final class PackageSendCommand {
    public boolean isOK;
    public byte packageTotal;
    HashMap<Integer, byte[]> list;
    int pos = 0;
    int count = 0;
    byte[] headerAddress;
    byte[] headerUser;
    byte[] headerCode;
    byte cmdCrc;
    byte cmdIndex = 0;
    byte[] mKey;
    private int packageIndex = 0;
    private int cmdSendIndex = 0;

    public PackageSendCommand(Integer address, Integer user, Integer code, String data, byte[] mKey) {
        this.mKey = mKey;
        list = new HashMap<>();
        isOK = false;
        BleLog.debug("PackageSendConn", "##data=" + data);
        byte[] bytes = HexUtil.hexStringToBytes(data);
        if (bytes == null || bytes.length == 1) {
            headerAddress = HexUtil.intToBytesBE(address);
            byte[] tmp = new byte[16];
            // The checksum block holds the address at offset 0 followed by zeros, the same 16
            // bytes as the frame body before encryption.
            System.arraycopy(headerAddress, 0, tmp, 0, headerAddress.length);
            cmdCrc = CommandBuilder.checksum(tmp);

            packageTotal = 1;
            cmdIndex = 1;
            packageIndex = 1;
            cmdSendIndex = 1;

            byte[] payload = new byte[20];
            payload[0] = 68;
            payload[1] = (byte) (cmdIndex << 4 | packageTotal);
            payload[2] = cmdCrc;
            payload[3] = HexUtil.intToByte(16);
            System.arraycopy(headerAddress, 0, payload, 4, headerAddress.length);
            byte[] encrypted = CommandBuilder.encrypt(payload, mKey);
            System.arraycopy(encrypted, 0, payload, 4, encrypted.length);
            list.put(packageIndex, payload);
            packageIndex++;

            byte[] delay = new byte[]{-15, -14};
            list.put(packageIndex, delay);

            isOK = true;
            return;
        }

        int len = bytes.length;
        // Any other length returns with isOK false and nothing queued.
        if (len % 32 != 0) return;

        int offset = 0;
        int remaining = len;
        byte[] chunk;
        packageIndex = 1;

        headerAddress = HexUtil.intToBytesBE(address);
        headerUser = HexUtil.shortToBytes(user);
        headerCode = HexUtil.shortToBytes(code);

        byte cmd = 68;
        byte[] delay = new byte[]{-15, -14};

        while (offset < len) {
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

            // The array is sized from the whole data length, so for later chunks its tail stays
            // zero and adds nothing to the sum. The checksum covers the header bytes and this
            // chunk.
            byte[] crcData = new byte[8 + len];
            System.arraycopy(headerAddress, 0, crcData, 0, headerAddress.length);
            int idx = headerAddress.length;
            System.arraycopy(headerUser, 0, crcData, idx, headerUser.length);
            idx += headerUser.length;
            System.arraycopy(headerCode, 0, crcData, idx, headerCode.length);
            idx += headerCode.length;
            System.arraycopy(chunk, 0, crcData, idx, chunk.length);
            cmdCrc = CommandBuilder.checksum(crcData);

            boolean result = buildPackets(chunk, cmd);
            if (!result) {
                isOK = false;
            } else {
                isOK = true;
            }
            // Only the first chunk uses 68; later chunks go out with 84.
            cmd = 84;
            list.put(packageIndex, delay);
            packageIndex++;
        }
    }

    private boolean buildPackets(byte[] data, byte cmd) {
        int len = data.length;
        if (len % 32 != 0) return false;

        packageTotal = (byte) ((15 + len) / 16 & 0x0F);
        // One more frame than the data needs, for the header: a 32-byte chunk gives (15 + 32) / 16
        // = 2, plus 1 = 3.
        packageTotal = (byte) (packageTotal + 1);
        cmdSendIndex = 1;
        cmdIndex = 1;
        pos = 0;

        while (pos < len) {
            byte[] payload = new byte[20];
            payload[0] = cmd;
            payload[1] = (byte) (cmdIndex << 4 | packageTotal);
            payload[2] = cmdCrc;
            // Byte 3 counts the header block too, e.g. 48 for a 32-byte chunk.
            payload[3] = HexUtil.intToByte(len + 16);

            // 首包携带头部，其余包携带数据
            if (cmdIndex == 1) {
                // The fixed offsets 4, 8 and 10 expect a 4-byte address and 2-byte user and code
                // arrays. pos does not move here, so the data starts in the second frame.
                System.arraycopy(headerAddress, 0, payload, 4, headerAddress.length);
                System.arraycopy(headerUser, 0, payload, 8, headerUser.length);
                System.arraycopy(headerCode, 0, payload, 10, headerCode.length);
            } else {
                System.arraycopy(data, pos, payload, 4, 16);
                pos += 16;
            }

            byte[] encrypted = CommandBuilder.encrypt(payload, mKey);
            System.arraycopy(encrypted, 0, payload, 4, encrypted.length);
            list.put(packageIndex, payload);
            cmdIndex++;
            packageIndex++;
        }

        return true;
    }

    public final byte[] getPackageCmd() {
        byte[] cmd = list.get(cmdSendIndex);
        cmdSendIndex++;
        return cmd;
    }

    public final boolean isSendEnd() {
        return cmdSendIndex >= packageIndex;
    }
}
