/*
 * Keeps data as a generic Gson JsonElement, so any JSON shape passes through; it has a getter but
 * no setter.
 */
package com.cynerix.core.nw.entity;

import com.google.gson.JsonElement;

/**
 * 长期密码分享（17001）返回，原样返回给调用方
 */
public class LongLockPwdEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
