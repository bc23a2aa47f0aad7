/*
 * Carries a single pause item on top of CommonEntity: a billing-pause status and the pause start
 * time.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

public class LockPauseEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * data数据
     */
    private ParentLockItem data;

    public ParentLockItem getData() {
        return data;
    }

    public void setData(ParentLockItem data) {
        this.data = data;
    }

    /**
     * pauseStatus is a primitive int, so an absent value reads as 0 rather than null, while
     * pauseStartDate stays null when not set; the outer data field is itself null until setData
     * runs.
     */
    public static final class ParentLockItem implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 暂停计费状态
         */
        int pauseStatus;

        /**
         * 开始暂停时间
         */
        String pauseStartDate;

        public final int getPauseStatus() {
            return pauseStatus;
        }

        public final void setPauseStatus(int pauseStatus) {
            this.pauseStatus = pauseStatus;
        }

        public final String getPauseStartDate() {
            return pauseStartDate;
        }

        public final void setPauseStartDate(String pauseStartDate) {
            this.pauseStartDate = pauseStartDate;
        }

    }

}
