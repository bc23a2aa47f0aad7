/*
 * Handles messages on the main looper, whatever thread creates it, and passes each one to the
 * callback, ignoring the callback's boolean result. Holding the callback weakly lets it be
 * collected while messages are still queued.
 */
package com.cynerix.volley.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler，弱引用持有回调，回调对象被回收后消息直接丢弃
 */
public class WeakRefHandler extends Handler {

    private final WeakReference<Handler.Callback> callbackRef;

    public WeakRefHandler(Handler.Callback callback) {
        super(Looper.getMainLooper());
        this.callbackRef = new WeakReference<Handler.Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
