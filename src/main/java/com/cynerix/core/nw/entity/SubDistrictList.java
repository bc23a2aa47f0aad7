/*
 * Street list reply; data stays a generic Gson JsonElement with only a getter, so its shape is
 * never checked here.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 区下的街道列表（100009），原样返回给调用方
 */
public class SubDistrictList extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
