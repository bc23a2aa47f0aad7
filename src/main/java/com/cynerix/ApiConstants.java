package com.cynerix;

/**
 * 服务器接口常量
 */
public interface ApiConstants {
    /**
     * 锁服务地址（不带末尾的"/"），默认值；实际使用SdkConfig.getServerUrl()
     */
    String BASE_URL = "https://api.lockservice.example";

    /**
     * 无token会话（type为"0"）时生成会话密钥用的默认key
     */
    String DEFAULT_KEY = "cynerix-lock-sdk-default";
}
