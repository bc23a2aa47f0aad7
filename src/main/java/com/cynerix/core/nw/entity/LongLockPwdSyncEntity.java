/*
 * Reply whose data carries one hex string of long-term password entries. At 32 hex characters per
 * entry, each entry is 16 bytes, so a 96-character string holds three entries.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 长期密码同步信息（17004）
 */
public class LongLockPwdSyncEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 长期密码信息，16进制，每条32个字符
         */
        private String lockPwdInfo;

        public String getLockPwdInfo() {
            return lockPwdInfo;
        }
    }
}
