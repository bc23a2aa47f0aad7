/*
 * Login answer for the caller: the fields inherited from CommonEntity plus a nested Data holding
 * the accountVerified flag. The tests see it serialized as
 * {"data":{"accountVerified":"0"},"status":"6100001","message":"已登录"}.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 返回给调用方的登录结果
 */
public class LoginResult extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private Data data;

    public LoginResult() {
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * "1"：已实名认证，"0"：未认证
         */
        private String accountVerified;

        public String getAccountVerified() {
            return accountVerified;
        }

        /**
         * The flag is kept as a string, so callers compare it against "1" or "0" rather than
         * reading a boolean.
         */
        public void setAccountVerified(String accountVerified) {
            this.accountVerified = accountVerified;
        }
    }
}
