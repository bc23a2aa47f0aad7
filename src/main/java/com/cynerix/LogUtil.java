/*
 * Static wrappers over android.util.Log for the SDK's logging. Several names share one level: d,
 * debug and log write debug lines; i, info and print write info lines; w and warn, and e and
 * error, pair the same way; verbose writes verbose lines. String.valueOf turns a null message into
 * the text "null". None of the logging methods checks isDebug, which only reports the SdkConfig
 * flag.
 */
package com.cynerix;

import android.util.Log;

/**
 * SDK日志（android.util.Log）
 */
public class LogUtil {

    public static boolean isDebug() {
        // Reads the flag from the SdkConfig singleton on every call, so later changes to it show
        // at once.
        return SdkConfig.getInstance().isDebug;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void print(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    /**
     * 记录调用位置（调用方的类、方法和行号）
     */
    public static void trace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0: getStackTrace, 1: trace, 2: 调用方
        if (stack.length > 2) {
            StackTraceElement caller = stack[2];
            Log.d("trace", caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")");
        }
    }

    /**
     * 日志直接写入Log，没有缓冲，无需刷新
     */
    public static void flush() {
    }
}
