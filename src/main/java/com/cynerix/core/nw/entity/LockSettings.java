/*
 * Reads and writes two mode flags inside a lock's settings data, a 32-character hex string of 16
 * bytes. The constructor decodes the flags from the string; each flag setter then rebuilds the
 * string through updateData, which also advances a counter in byte 0.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import com.cynerix.HexUtil;

public class LockSettings {
    /**
     * 门锁设置的设备数据
     */
    private String lockSettingsData;

    /**
     * 是否打开了办公室模式
     */
    private boolean isOfficeModeOn = false;

    /**
     * 是否打开了省电模式
     */
    private boolean isPowerSavingModeOn = false;

    public String getLockSettingsData() {
        return lockSettingsData;
    }

    public boolean isOfficeModeOn() {
        return isOfficeModeOn;
    }

    public boolean isPowerSavingModeOn() {
        return isPowerSavingModeOn;
    }

    public void setOfficeModeOn(boolean officeModeOn) {
        isOfficeModeOn = officeModeOn;
        updateData();
    }

    public void setPowerSavingModeOn(boolean powerSavingModeOn) {
        isPowerSavingModeOn = powerSavingModeOn;
        updateData();
    }

    public LockSettings(String settingsData) {
        // The data must be assigned before parsing, because parseModes reads the field.
        this.lockSettingsData = settingsData;
        parseModes();
    }

    private void parseModes() {
        // Any length other than exactly 32, including null or empty, turns both modes off.
        if (TextUtils.isEmpty(lockSettingsData) || lockSettingsData.length() != 32) {
            isOfficeModeOn = false;
            isPowerSavingModeOn = false;
            return;
        }
        byte[] data = HexUtil.hexStringToBytes(lockSettingsData);

        // Office mode is bit 0x02 of byte 1 and power saving is bit 0x01 of byte 3; other bits are
        // ignored.
        if ((data[1] & 0x02) == 0x02) {
            isOfficeModeOn = true;
        } else {
            isOfficeModeOn = false;
        }
        if ((data[3] & 0x01) == 0x01) {
            isPowerSavingModeOn = true;
        } else {
            isPowerSavingModeOn = false;
        }
    }

    /**
     * Starts from the current bytes, or from sixteen zero bytes when the string is missing or not
     * 32 characters. Each call bumps byte 0 once, so calling both setters advances it by two,
     * while the constructor leaves it unchanged.
     */
    public void updateData() {
        byte[] data;
        if (TextUtils.isEmpty(lockSettingsData) || lockSettingsData.length() != 32) {
            data = new byte[16];
            for (int i = 0; i < data.length - 1; i++) {
                data[i] = 0;
            }
        } else {
            data = HexUtil.hexStringToBytes(lockSettingsData);
        }
        // 低字节前进一位
        byte tmp = data[0];
        // Counter example: 5 becomes 6, 126 wraps to 1 instead of 127, and a zero-filled start
        // becomes 1.
        if (tmp == 126) {
            // 126 之后回到 1
            tmp = 1;
        } else {
            tmp++;
        }
        data[0] = tmp;

        // 是否设置了办公室模式
        tmp = data[1];
        if (isOfficeModeOn) {
            tmp = (byte) (tmp | 0x02);
        } else {
            // 0xfd clears only bit 0x02 and keeps the other bits; the compound assignment narrows
            // back to byte.
            tmp &= 0xfd;
        }
        data[1] = tmp;
        // 是否打开了省电模式。 1 为开启
        tmp = data[3];
        if (isPowerSavingModeOn) {
            tmp = (byte) (tmp | 0x01);
        } else {
            tmp = (byte) (tmp & 0xfe);
        }
        data[3] = tmp;

        lockSettingsData = HexUtil.bytesToHexString(data);
    }
}
