package com.cynerix;

import com.cynerix.core.bt.service.BleAdvertiseCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同步时间任务
 *
 */
public final class SyncTimeConnectTask implements Runnable {
    /**
     * The outer instance whose service holds the action, the sync flag and the sync-time task.
     */
    final BleAdvertiseCallback owner;

    public SyncTimeConnectTask(BleAdvertiseCallback outer) {
        owner = outer;
    }

    /**
     * Switches the sync task's action to a time sync before running it, only when the current
     * action is lock_open and syncOnOpen is set.
     */
    @Override
    public final void run() {
    	if ("lock_open".equalsIgnoreCase(owner.service.verUpdateType) && owner.service.syncOnOpen) {
    		owner.service.lockConnection.actionType = "lock_sync_time";
    	}
        // A new cached pool is created on every run, and the task runs on a thread from it.
        ExecutorService exec = Executors.newCachedThreadPool();
        LogUtil.debug("BleService", "startConnect exec.execute @onStartFailure");
        exec.execute(owner.service.lockConnection);
    }
}
