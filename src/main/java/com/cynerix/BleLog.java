package com.cynerix;

/**
 * 蓝牙部分使用的日志名，与LogUtil相同
 */
public class BleLog extends LogUtil {
}
