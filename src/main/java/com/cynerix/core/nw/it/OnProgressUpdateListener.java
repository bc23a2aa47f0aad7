package com.cynerix.core.nw.it;

/**
 * 带过程提示的回调（蓝牙开门、同步、授权、升级）
 */
public interface OnProgressUpdateListener extends OnResultListener {

    /**
     * 过程提示文字
     */
    void onProgressUpdate(String msg);
}
