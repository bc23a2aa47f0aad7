/*
 * Converts objects to and from JSON through one shared Gson instance, which Gson allows across
 * threads. Callers pick fromJson when they want to see syntax errors, or parse when null on any
 * failure is enough.
 */
package com.cynerix;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * JSON工具（Gson）
 */
public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * 空串返回null；格式错误时抛出JsonSyntaxException，由调用方处理
     */
    public static <T> T fromJson(String json, Class<T> clazz) throws JsonSyntaxException {
        // Null and "" short-circuit to null before Gson is called.
        if (json == null || json.length() == 0) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }

    /**
     * 同fromJson，但解析失败时返回null
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
