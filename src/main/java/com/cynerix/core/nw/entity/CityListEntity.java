/*
 * Response of the region list calls. data stays an unparsed JsonElement, so any shape of list is
 * passed on to the caller unchanged.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 省市区街道小区列表（10001-10006），原样返回给调用方
 */
public class CityListEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
