/*
 * Parent of the response entities: the status and message every response carries. Each subclass
 * declares its own data field with its own type.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 服务器返回的公共部分：status和message。data由各子类自己声明（Gson不允许父子类同名字段）
 */
public class CommonEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The status is kept as a string, so it is compared as text, not as a number.
     */
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
