/*
 * Holds a list of door locks parsed from a response, with one nested Lock record per lock carrying
 * identity, status, version and permission fields as strings or boxed integers. LockListEntity
 * adds the data list on top of CommonEntity, and Lock is a serializable bean whose accessors
 * mostly pass values straight through. A few getters normalise their field in place on read: an
 * empty password list number, real-name flag or office mode becomes "0", and the expiry keeps only
 * its first two colon-separated parts. Because those getters write back, reading them changes what
 * later serialization or toString shows.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 门锁列表实体
 */
public class LockListEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 门锁列表
     */
    private ArrayList<Lock> data = new ArrayList<>();

    /**
     * The list starts empty, so it is non-null unless setData was given null; callers get the same
     * list object, so edits through it change this entity.
     */
    public ArrayList<Lock> getData() {
        return data;
    }

    public void setData(ArrayList<Lock> data) {
        this.data = data;
    }

    /**
     * One lock entry whose fields are package-private, so classes in this package can set them
     * directly without the setters. It is serializable with a fixed version id, so renaming or
     * removing fields affects reading back stored objects.
     */
    public static final class Lock implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 门锁ID
         */
        String lockId;
        /**
         * 门锁名称
         */
        String lockName;
        /**
         * 门锁类型
         */
        String lockType;
        /**
         * 电量
         */
        String battery;
        /**
         * 门锁版本
         */
        String softVersion;
        /**
         * 门锁状态
         */
        String state;
        /**
         * 门锁地址
         */
        String address;
        /**
         * 门锁mac 地址
         */
        String mac;

        /**
         * 绑定后操作权限类型
         */
        String ownerType;
        /**
         * 有效期
         */
        String validPeriodStr;
        /**
         * 门锁密码版本号
         */
        String lockPwdListNo;
        /**
         * 到期状态
         */
        Integer expiresState;
        /**
         * 门锁押金状态*
         */
        Integer depositState;
        /**
         * 门锁控制板版本号*
         */
        String mcu;
        /**
         * 门锁硬件版本号
         */
        String hdVer;
        /**
         * 门锁密码情况*
         */
        String pwdTable;
        /**
         * 绑定用户数
         */
        Integer listNo;
        /**
         * 门锁是否需要实名认证
         */
        String authIdcardNeedRealName;

        /**
         * Read through getOfficeMode, which substitutes "0" when this is null or empty.
         */
        String officeMode;
        /**
         * 门锁设置
         */
        String settingsData;

        /**
         * 是否是门锁的所有者
         */
        String isParent;

        /**
         * 蓝牙门锁信号强度
         */
        String rssi;

        public final String getLockId() {
            return lockId;
        }

        public final void setLockId(String lockId) {
            this.lockId = lockId;
        }

        public final String getLockName() {
            return lockName;
        }

        public final void setLockName(String lockName) {
            this.lockName = lockName;
        }

        public final String getLockType() {
            return lockType;
        }

        public final void setLockType(String lockType) {
            this.lockType = lockType;
        }

        public final String getBattery() {
            return battery;
        }

        public final void setBattery(String battery) {
            this.battery = battery;
        }

        /**
         * The accessor pair is named after a lock version but reads and writes the softVersion
         * field, which toString prints as softVersion.
         */
        public final String getLockVer() {
            return softVersion;
        }

        public final void setLockVer(String lockVer) {
            this.softVersion = lockVer;
        }

        public final String getState() {
            return state;
        }

        public final void setState(String state) {
            this.state = state;
        }

        public final String getAddress() {
            return address;
        }

        public final void setAddress(String address) {
            this.address = address;
        }

        public final String getMac() {
            return mac;
        }

        public final void setMac(String mac) {
            this.mac = mac;
        }

        public final String getOwnerType() {
            return ownerType;
        }

        public final void setOwnerType(String ownerType) {
            this.ownerType = ownerType;
        }

        public final String getValidPeriodStr() {
            return validPeriodStr;
        }

        public final void setValidPeriodStr(String validPeriodStr) {
            this.validPeriodStr = validPeriodStr;
        }

        /**
         * Null or empty becomes "0" and is stored back, so after the first call the field itself
         * holds "0" for later reads, serialization and comparisons; a non-empty value such as "5"
         * is returned unchanged.
         */
        public final String getLockPwdListNo() {
            if (TextUtils.isEmpty(lockPwdListNo)) {
                lockPwdListNo = "0";
            }
            return lockPwdListNo;
        }

        public final void setLockPwdListNo(String lockPwdListNo) {
            this.lockPwdListNo = lockPwdListNo;
        }

        public final Integer getExpiresState() {
            return expiresState;
        }

        public final void setExpiresState(Integer expiresState) {
            this.expiresState = expiresState;
        }

        public final Integer getDepositState() {
            return depositState;
        }

        public final void setDepositState(Integer depositState) {
            this.depositState = depositState;
        }

        public final String getMcu() {
            return mcu;
        }

        public final void setMcu(String mcu) {
            this.mcu = mcu;
        }

        public final String getHdVer() {
            return hdVer;
        }

        public final void setHdVer(String hdVer) {
            this.hdVer = hdVer;
        }

        public final String getPwdTable() {
            return pwdTable;
        }

        public final void setPwdTable(String pwdTable) {
            this.pwdTable = pwdTable;
        }

        public final Integer getListNo() {
            return listNo;
        }

        public final void setListNo(Integer listNo) {
            this.listNo = listNo;
        }

        /**
         * Same lazy default as the password list number: null or empty is replaced by "0" in the
         * field before returning.
         */
        public final String getAuthIdcardNeedRealName() {
            if (TextUtils.isEmpty(authIdcardNeedRealName)) {
                authIdcardNeedRealName = "0";
            }
            return authIdcardNeedRealName;
        }

        public final void setAuthIdcardNeedRealName(String authIdcardNeedRealName) {
            this.authIdcardNeedRealName = authIdcardNeedRealName;
        }

        /**
         * Defaults null or empty to "0" and writes it back; toString calls this, so logging a lock
         * also fills the field.
         */
        public final String getOfficeMode() {
            if (TextUtils.isEmpty(officeMode)) {
                officeMode = "0";
            }
            return officeMode;
        }

        public final void setOfficeMode(String officeMode) {
            this.officeMode = officeMode;
        }

        public final String getSettingsData() {
            return settingsData;
        }

        public final void setSettingsData(String settingsData) {
            this.settingsData = settingsData;
        }

        public final String getIsParent() {
            return isParent;
        }

        public final void setIsParent(String isParent) {
            this.isParent = isParent;
        }

        public final String getRssi() {
            return rssi;
        }

        public final void setRssi(String rssi) {
            this.rssi = rssi;
        }

        /**
         * 到期时间
         */
        String expires;

        /**
         * Cuts the value at its second colon and stores the result, e.g. "12:30:45" splits into
         * three parts and becomes "12:30". Values with at most one colon, like "12:30" or "1230",
         * are kept, as are null and empty, and since "12:30" maps to itself repeated calls give
         * the same result. A trailing colon, as in "12:", yields one part because split drops
         * trailing empty strings, so it is left as is.
         */
        public final String getExpires() {
            if (!TextUtils.isEmpty(expires)) {
                String[] arr = expires.split(":");
                if (arr != null && arr.length >= 2) {
                    expires = arr[0] + ":" + arr[1];
                }
            }
            return expires;
        }

        public final void setExpires(String expires) {
            this.expires = expires;
        }

        /**
         * Second address field, kept apart from address and left out of toString.
         */
        String address2;

        public final String getAddress2() {
            return address2;
        }

        public final void setAddress2(String address2) {
            this.address2 = address2;
        }

        /**
         * 门锁属性
         */
        String lockAttribute;

        public final String getLockAttribute() {
            return lockAttribute;
        }

        public final void setLockAttribute(String lockAttribute) {
            this.lockAttribute = lockAttribute;
        }

        /**
         * Prints only some fields; lockPwdListNo, expires, state and others are left out. Two
         * values come through getters rather than fields, so calling toString stores "0" into
         * authIdcardNeedRealName and officeMode when they were empty.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ownerType=" + ownerType);
            sb.append(" lockId=" + lockId);
            sb.append(" lockName=" + lockName);
            sb.append(" lockType=" + lockType);
            sb.append(" battery=" + battery);
            sb.append(" softVersion=" + softVersion);
            sb.append(" address=" + address);
            sb.append(" mac=" + mac);
            sb.append(" mcu=" + mcu);
            sb.append(" hdVer=" + hdVer);
            sb.append(" listNo=" + listNo);
            sb.append(" AuthIdcardNeedRealName=" + getAuthIdcardNeedRealName());
            sb.append(" OfficeMode=" + getOfficeMode());
            sb.append(" settingsData=" + settingsData);
            return sb.toString();
        }

    }

}
