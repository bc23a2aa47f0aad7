/*
 * Response of the history address call. data stays an unparsed JsonElement that is handed on
 * unchanged.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 历史地址（100008）
 */
public class HistoryAddrEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
