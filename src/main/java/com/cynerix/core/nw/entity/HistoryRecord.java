/*
 * One door-opening record from the server. Every field is a string filled by Gson, and there are
 * no setters, so the values are read-only after parsing.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 历史开锁记录
 */
public class HistoryRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private String lockId;
    private String uid;
    private String openType;
    private String openTime;

    public String getLockId() {
        return lockId;
    }

    public String getUid() {
        return uid;
    }

    public String getOpenType() {
        return openType;
    }

    public String getOpenTime() {
        return openTime;
    }
}
