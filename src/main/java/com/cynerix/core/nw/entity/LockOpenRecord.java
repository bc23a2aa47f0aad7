/*
 * Decodes one unlock record from a fixed-width 32-character string into type, reserved, UID and
 * time fields, with isOk telling whether decoding took place.
 */
package com.cynerix.core.nw.entity;

import com.cynerix.HexUtil;

import java.io.Serializable;

/**
 * 开锁记录
 */
public class LockOpenRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set true only by the parsing constructor on a 32-character input; the no-arg constructor and
     * setters leave it false.
     */
    public boolean isOk = false;

    /**
     * 开锁方式
     */
    String openType;
    /**
     * 预留
     */
    String reserved;
    /**
     * UID
     */
    String uid;
    /**
     * 开锁时间
     */
    String openTime;

    public LockOpenRecord() {

    }

    /**
     * Slices characters 0–2, 2–8, 8–24 and 24–32; the last 8 go through HexUtil to bytes and then
     * a number, stored as a decimal string. Any other length leaves all fields null.
     */
    public LockOpenRecord(String data) {
        isOk = false;
        if (data.length() == 32) {
            openType = data.substring(0, 2);
            reserved = data.substring(2, 8);
            uid = data.substring(8, 24);
            openTime = data.substring(24, 32);
            openTime = String.valueOf(HexUtil.bytesToHexInt(HexUtil.hexStringToBytes(openTime)));
            isOk = true;
        }
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }
}
