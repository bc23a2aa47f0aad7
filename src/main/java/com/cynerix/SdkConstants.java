package com.cynerix;

/**
 * SDK常量
 */
public interface SdkConstants extends ApiConstants {
    /**
     * 本地保存门锁密码表时，加密key为 lockId + KEY_SUFFIX
     */
    String KEY_SUFFIX = "_pwdtable";
}
