/*
 * Community list reply; data stays a generic Gson JsonElement, readable through its getter but
 * never set here.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 街道下的小区列表（100010）
 */
public class SubDistrictCommunityInfos extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
