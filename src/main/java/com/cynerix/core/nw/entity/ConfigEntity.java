/*
 * Response of the system configuration call, filled by Gson. It carries the server time, the
 * card-reader server address, the mid and the number of offline days.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 系统配置（1004）返回
 */
public class ConfigEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 服务器时间（毫秒）
         */
        private long serverTime;
        /**
         * 身份证读卡服务器地址
         */
        private String ysUrl;
        /**
         * The value DeviceInfo.getMid later reads back for the user, once it has been stored.
         */
        private String mid;
        /**
         * 离线可用天数
         */
        private String offlineDays;

        public long getServerTime() {
            return serverTime;
        }

        public String getYsUrl() {
            return ysUrl;
        }

        public String getMid() {
            return mid;
        }

        public String getOfflineDays() {
            return offlineDays;
        }
    }
}
