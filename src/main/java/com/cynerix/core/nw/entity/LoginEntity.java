/*
 * Response of both the password login and the face login, filled by Gson. The flags are strings,
 * so a check is for the text "1", not a boolean. The messages of ErrorCodes 6100010 and 6100011
 * describe the two ways macChange and accountVerified can combine when the phone has changed.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 登录（1001）和刷脸登录（1005）返回
 */
public class LoginEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 应用签名授权信息
         */
        private String pack;
        /**
         * 应用包名授权信息
         */
        private String pgname;
        private String uid;
        /**
         * "1"：手机已更换
         */
        private String macChange;
        /**
         * "1"：已实名认证
         */
        private String accountVerified;

        public String getPack() {
            return pack;
        }

        public String getPgname() {
            return pgname;
        }

        public String getUid() {
            return uid;
        }

        public String getMacChange() {
            return macChange;
        }

        public String getAccountVerified() {
            return accountVerified;
        }
    }
}
