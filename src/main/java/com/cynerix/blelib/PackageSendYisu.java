/*
 * Splits one command into encrypted packets and hands them out one at a time. The constructor
 * takes a checksum of the whole input and builds every packet up front into a map keyed from 1;
 * getPackageCmd then returns them in key order, and isSendEnd turns true once every key has been
 * handed out.
 */
package com.cynerix.blelib;

import com.cynerix.HexUtil;
import com.cynerix.CommandBuilder;

import java.util.HashMap;

/**
 * <p>如果执行多步骤的指令，通过此类完成。</p>
 */
public class PackageSendYisu {
    HashMap<Integer, byte[]> list;
    /**
     * 分包发送 计数
     */
    int count = 0;
    /**
     * 一次分包长度
     */
    private static final int ONE_PACKAGE_LEN = 32;

    public boolean isOK;
    int pos = 0;
    byte cmdIndex = 0;
    public byte packageTotal;
    byte cmdCrc;

    private Object wait;
    byte[] mKey;

    /**
     * <p>如果执行多步骤的指令，通过此类完成。</p>
     *
     * @param param -- 需要分包传输的数据
     * @param mKey  -- 分包传输的密钥
     */
    public PackageSendYisu(byte[] param, byte[] mKey) {
        this.mKey = mKey;
        list = new HashMap<Integer, byte[]>();
        isOK = false;
        // Null or empty input leaves isOK false and no packages. getPackageCmd then returns
        // null, and isSendEnd is already true because both counters are 0.
        if (param == null || param.length == 0) {
            return;
        }
        packageIndex = 1;
        cmdCrc = CommandBuilder.getInstance().checksum(param);
        isOK = this.packSubData(param, (byte) 0x1A);
    }

    private boolean packSubData(byte[] subCmd, byte cmdbyte) {

        int cmdLen = subCmd.length;
        // Ceiling of length over 16, kept to the low nibble: 40 bytes gives (40+15)/16 = 3
        // packets, whose second header bytes are 0x13, 0x23 and 0x33 (index in the high nibble,
        // total in the low).
        packageTotal = (byte) (((cmdLen + (ONE_PACKAGE_LEN / 2) - 1) / (ONE_PACKAGE_LEN / 2)) & 0x0F);
        int submsgNo;
        cmdSendIndex = 1;
        cmdIndex = 1;

        pos = 0;
        while (pos < cmdLen) {
            // 4 字节包头 + 16 字节数据
            byte[] sendcmd = new byte[ONE_PACKAGE_LEN / 2 + 4];
            sendcmd[0] = cmdbyte;
            sendcmd[1] = (byte) ((cmdIndex << 4) | packageTotal);
            sendcmd[2] = cmdCrc;
            sendcmd[3] = HexUtil.intToByte(cmdLen);
            // Full 16 bytes unless this is the last chunk; for 40 bytes the third chunk takes 40 -
            // 32 = 8, leaving the rest of its data area zero.
            if (cmdLen > (cmdIndex << 4)) {
                submsgNo = (ONE_PACKAGE_LEN / 2);
            } else {
                submsgNo = cmdLen - ((cmdIndex - 1) << 4);
            }
            System.arraycopy(subCmd, pos, sendcmd, 4, submsgNo);
            pos += submsgNo;

            // The whole packet, header included, is passed to encrypt, but the result is copied in
            // only from offset 4, so the four header bytes stay as set above.
            byte[] subData = CommandBuilder.getInstance().encrypt(sendcmd, mKey);
            System.arraycopy(subData, 0, sendcmd, 4, subData.length);
            list.put(packageIndex, sendcmd);

            ++cmdIndex;
            ++packageIndex;
        }
        return true;
    }

    private int cmdSendIndex = 0;
    private int packageIndex = 0;

    /**
     * <p>分包发送</p>
     *
     * @return -- 没有对应分包时返回 null
     */
    public byte[] getPackageCmd() {
        return list.get(cmdSendIndex++);
    }

    public boolean isSendEnd() {
        return cmdSendIndex >= packageIndex;
    }
}
