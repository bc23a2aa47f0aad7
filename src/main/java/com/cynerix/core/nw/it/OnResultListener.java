package com.cynerix.core.nw.it;

/**
 * SDK调用结果回调
 */
public interface OnResultListener {

    /**
     * 成功，json为返回给调用方的结果（可为空串）
     */
    void onSuccess(String json);

    /**
     * 失败，code为错误码（见ErrorCodes），message为错误说明
     */
    void onError(String code, String message);
}
