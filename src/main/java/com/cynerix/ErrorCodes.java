/*
 * Maps the SDK's integer error codes to Chinese messages. The ranges group the messages: 6000xxx
 * network and server, 6100xxx SDK and login state, 6200xxx lock access and 6300001 ID-card data.
 * getCode gives the decimal string callers pass along, and getMessage gives the text, falling back
 * to 未知错误. formatMessage adds a detail to the server-error message.
 */
package com.cynerix;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK错误码及说明
 */
public final class ErrorCodes {

    /**
     * Only the static block writes to this map. After class loading it is only read.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(6000001, "非法请求，服务器证书校验失败");
        MESSAGES.put(6000002, "网络请求超时");
        MESSAGES.put(6000003, "网络连接失败，请检查网络");
        MESSAGES.put(6000004, "服务器或数据错误");
        MESSAGES.put(6000005, "登录已失效，请重新登录");
        MESSAGES.put(6100001, "已登录");
        MESSAGES.put(6100002, "SDK未初始化");
        MESSAGES.put(6100003, "应用环境或签名校验失败");
        MESSAGES.put(6100004, "授权信息Pack为空");
        MESSAGES.put(6100005, "授权信息Pgname为空");
        MESSAGES.put(6100006, "未找到门锁或无操作权限");
        MESSAGES.put(6100007, "蓝牙升级失败");
        MESSAGES.put(6100009, "蓝牙服务未绑定");
        MESSAGES.put(6100010, "手机已更换，账号已实名认证");
        MESSAGES.put(6100011, "手机已更换，账号未实名认证");
        MESSAGES.put(6100012, "蓝牙未打开");
        MESSAGES.put(6100013, "未登录");
        MESSAGES.put(6100014, "已登录其他账号");
        MESSAGES.put(6100015, "应用包名校验失败");
        MESSAGES.put(6200001, "该门锁需要实名认证");
        MESSAGES.put(6200002, "没有开门权限");
        MESSAGES.put(6200003, "授权已过期");
        MESSAGES.put(6200004, "门锁服务已到期");
        MESSAGES.put(6200005, "门锁服务未开通");
        MESSAGES.put(6200006, "门锁已暂停使用");
        MESSAGES.put(6300001, "身份证识别数据不完整");
    }

    private ErrorCodes() {
    }

    public static String getCode(int code) {
        // For example, 6100013 becomes "6100013".
        return String.valueOf(code);
    }

    public static String getMessage(int code) {
        // Any code with no entry, 6100008 for example, gets 未知错误.
        String msg = MESSAGES.get(code);
        return msg == null ? "未知错误" : msg;
    }

    /**
     * 6000004的说明加上具体内容，如 "服务器或数据错误(404)"
     */
    public static String formatMessage(String detail) {
        // A null or empty detail gives the plain message without any parentheses.
        if (detail == null || detail.length() == 0) {
            return getMessage(6000004);
        }
        return getMessage(6000004) + "(" + detail + ")";
    }
}
