/*
 * Holds a list of lock password share entries on top of CommonEntity; each entry names a share
 * target and gives the password, its id, password type, remark, validity period, share string and
 * a separate type, all as strings. The entry accessors pass values straight through with no
 * defaults, unlike the getters in the lock list entity.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 门锁分享数据列表实体
 */
public class LockPwdShareListEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分享列表
     */
    private List<LockPwdShareData> data;

    /**
     * data has no initializer, so this returns null until setData runs; callers must check before
     * iterating.
     */
    public List<LockPwdShareData> getData() {
        return data;
    }

    public void setData(List<LockPwdShareData> data) {
        this.data = data;
    }

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors. Its simple name matches the item class in LockUserListEntity, but the two are
     * separate types with different fields, so refer to them through their outer class when both
     * are in use.
     */
    public static final class LockPwdShareData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 分享目标ID
         */
        String targetId;
        /**
         * 分享目标名称
         */
        String targetName;
        /**
         * 分享用户密码
         */
        String lockPwd;
        /**
         * 分享用户密码Id
         */
        String lockPwdId;
        /**
         * 密码类型
         */
        String pwdType;
        /**
         * 密码备注
         */
        String remark;
        /**
         * 门锁有效期
         */
        String validPeriod;

        /**
         * 门锁分享串
         */
        String pwdShareStr;

        /**
         * 类型
         */
        String type;

        public final String getTargetId() {
            return targetId;
        }

        public final void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public final String getTargetName() {
            return targetName;
        }

        public final void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        public final String getLockPwd() {
            return lockPwd;
        }

        public final void setLockPwd(String lockPwd) {
            this.lockPwd = lockPwd;
        }

        public final String getLockPwdId() {
            return lockPwdId;
        }

        public final void setLockPwdId(String lockPwdId) {
            this.lockPwdId = lockPwdId;
        }

        public final String getPwdType() {
            return pwdType;
        }

        public final void setPwdType(String pwdType) {
            this.pwdType = pwdType;
        }

        public final String getRemark() {
            return remark;
        }

        public final void setRemark(String remark) {
            this.remark = remark;
        }

        public final String getValidPeriod() {
            return validPeriod;
        }

        public final void setValidPeriod(String validPeriod) {
            this.validPeriod = validPeriod;
        }

        public final String getPwdShareStr() {
            return pwdShareStr;
        }

        public final void setPwdShareStr(String pwdShareStr) {
            this.pwdShareStr = pwdShareStr;
        }

        /**
         * type is distinct from pwdType; each is set and read on its own.
         */
        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

    }

}
