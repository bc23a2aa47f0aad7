/*
 * Carries the list of users a lock is shared with, each item giving the target user id, a validity
 * period and the operating user's id as strings.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 获取门锁分享列表
 */
public class LockShareListEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No initializer, so getData returns null until setData is called.
     */
    private List<LockShareItem> data;

    public List<LockShareItem> getData() {
        return data;
    }

    public void setData(List<LockShareItem> data) {
        this.data = data;
    }

    /**
     * Serializable bean whose package-private fields can also be set directly by classes in this
     * package; getters return stored values with no defaults.
     */
    public static final class LockShareItem implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 被分享用户ID
         */
        String targetUserId;
        /**
         * 有效期
         */
        String validPeriod;
        /**
         * 操作用户ID
         */
        String operaterId;

        public final String getTargetUserId() {
            return targetUserId;
        }

        public final void setTargetUserId(String targetUserId) {
            this.targetUserId = targetUserId;
        }

        public final String getValidPeriod() {
            return validPeriod;
        }

        public final void setValidPeriod(String validPeriod) {
            this.validPeriod = validPeriod;
        }

        public final String getOperaterId() {
            return operaterId;
        }

        public final void setOperaterId(String operaterId) {
            this.operaterId = operaterId;
        }

    }

}
