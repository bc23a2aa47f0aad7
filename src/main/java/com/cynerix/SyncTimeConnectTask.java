package com.cynerix;

import com.cynerix.core.bt.service.BleServiceM$4;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同步时间任务
 *
 */
public final class SyncTimeConnectTask implements Runnable {
    /**
     * The outer instance whose bleService holds the action, the sync flag and the sync-time task.
     */
    final BleServiceM$4 owner;

    public SyncTimeConnectTask(BleServiceM$4 outer) {
        owner = outer;
    }

    /**
     * Switches the sync task's action to a time sync before running it, only when the current
     * action is lock_open and needSyncTime is set.
     */
    @Override
    public final void run() {
    	if ("lock_open".equalsIgnoreCase(owner.bleService.action) && owner.bleService.needSyncTime) {
    		owner.bleService.syncTimeTask.action = "lock_sync_time";
    	}
        // A new cached pool is created on every run, and the task runs on a thread from it.
        ExecutorService exec = Executors.newCachedThreadPool();
        LogUtil.debug("BleService", "startConnect exec.execute @onStartFailure");
        exec.execute(owner.bleService.syncTimeTask);
    }
}
