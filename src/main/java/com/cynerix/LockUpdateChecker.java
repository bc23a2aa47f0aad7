/*
 * At construction, decides whether a lock's BLE, MCU and LoRa firmware each need an update. Each
 * decision asks UpdateManager.needUpdate with the lock's two-character type, its hardware version
 * and the matching current version, and the answer is left in the three public flags.
 */
package com.cynerix;

import android.content.Context;

import com.cynerix.core.nw.entity.LockListEntity;

public final class LockUpdateChecker {
    protected final String TAG = this.getClass().getSimpleName();
    public boolean needBleUpdate = false;
    public boolean needMcuUpdate = false;
    public boolean needLoraUpdate = false;

    public LockUpdateChecker(Context context, LockListEntity.Lock lock) {
        String lockType = lock.getLockType();
        String hdVer = lock.getHdVer();
        String bleVer = lock.getLockVer();//BLE版本
        String mcuVer = lock.getMcu();
        // lockType取两位，不足补0
        lockType = "00" + lockType;
        // Left-pads to two characters by prepending "00" and keeping the last two: "5" becomes
        // "005" and then "05", while "12" stays "12".
        lockType = lockType.substring(lockType.length() - 2, lockType.length());

        // check update
        UpdateManager.getInstance();
        this.needBleUpdate = UpdateManager.needUpdate(context, lockType, hdVer, bleVer, "ble");
        UpdateManager.getInstance();
        this.needMcuUpdate = UpdateManager.needUpdate(context, lockType, hdVer, mcuVer, "mcu");
        UpdateManager.getInstance();
        // LoRa is always compared with "0.00", so any stored LoRa version that converts above zero
        // reports an update.
        this.needLoraUpdate = UpdateManager.needUpdate(context, lockType, hdVer, "0.00", "lora");
    }
}
