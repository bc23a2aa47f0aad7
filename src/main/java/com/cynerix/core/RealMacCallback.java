package com.cynerix.core;

import com.cynerix.core.nw.it.OnResultListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers getLockMac: once the scan window is over, the nearest lock's MAC goes to the listener.
 */
public final class RealMacCallback {
    private OnResultListener resultListener;

    public final void setResultListener(OnResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Starts the scan window on its own thread; see NearestLockMacTask.
     */
    public final void onStartTimeoutChecker() {
        // A new executor is made per call, so two calls run two windows against the same service
        // maps.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        // resultListener must be set first. A null listener fails inside the task, and the
        // exception stays in the unread Future.
        exec.submit(new NearestLockMacTask(SDKCoreHelper.getInstance().bleService, resultListener));
        // The thread ends once the window is over.
        exec.shutdown();
    }
}
