/*
 * Carries the data for syncing a lock's password table on top of CommonEntity: the table's version
 * number, total length, CRC and the table content itself as a string.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

public class LockPwdSyncEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * data数据
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * All numeric fields are boxed Integers, so their getters return null when the value was never
     * set, and unboxing such a result into an int throws NullPointerException. Nothing here checks
     * listLen or listCrc against listDetail.
     */
    public static final class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 开锁密码表版本号
         */
        Integer listNo;
        /**
         * 开锁密码表总长度
         */
        Integer listLen;
        /**
         * 开锁密码表CRC
         */
        Integer listCrc;
        /**
         * 密码表
         */
        String listDetail;

        public final Integer getListNo() {
            return listNo;
        }

        public final void setListNo(Integer listNo) {
            this.listNo = listNo;
        }

        public final Integer getListLen() {
            return listLen;
        }

        public final void setListLen(Integer listLen) {
            this.listLen = listLen;
        }

        public final Integer getListCrc() {
            return listCrc;
        }

        public final void setListCrc(Integer listCrc) {
            this.listCrc = listCrc;
        }

        public final String getListDetail() {
            return listDetail;
        }

        public final void setListDetail(String listDetail) {
            this.listDetail = listDetail;
        }

    }

}
