/*
 * Open-record list reply; data stays a generic Gson JsonElement with a getter and no setter,
 * whatever its shape.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 开锁记录列表（3003），原样返回给调用方
 */
public class OpenRecordListEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
