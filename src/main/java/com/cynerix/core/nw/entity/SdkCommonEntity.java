/*
 * Outer reply that keeps data as a plain String; any decryption happens outside this class.
 */
package com.cynerix.core.nw.entity;

/**
 * 服务器返回的外层结构，data为加密后的字符串
 */
public class SdkCommonEntity extends CommonEntity {
    private static final long serialVersionUID = 1L;

    private String data;

    public String getData() {
        return data;
    }
}
