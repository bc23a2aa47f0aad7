/*
 * Response of the access service, mapped by Gson from JSON of the form {status, message, data:
 * {sdk: {httpType, ip, port, path}}}. The fields are private and have no setters, so only Gson's
 * reflection fills them. A level missing from the JSON leaves that getter returning null.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 接入服务返回的SDK服务器地址
 */
public class AccessInfo extends CommonEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Declared here, not in CommonEntity, because Gson does not allow the same field name in a
     * parent class and its subclass.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        private Sdk sdk;

        public Sdk getSdk() {
            return sdk;
        }
    }

    public static class Sdk implements Serializable {
        private static final long serialVersionUID = 1L;
        private String httpType;
        private String ip;
        /**
         * The port arrives as a string, not a number.
         */
        private String port;
        private String path;

        public String getHttpType() {
            return httpType;
        }

        public String getIp() {
            return ip;
        }

        public String getPort() {
            return port;
        }

        public String getPath() {
            return path;
        }
    }
}
