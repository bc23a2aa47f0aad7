/*
 * Response of the ID-card lookup by NFC card number. Unlike the other entities, its Data has
 * setters, so code can build or change it as well as read it.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 按NFC卡号查询的身份证信息（15001）
 */
public class IdcardInfoEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        private String dnCode;
        private String name;

        public String getDnCode() {
            return dnCode;
        }

        public void setDnCode(String dnCode) {
            this.dnCode = dnCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
