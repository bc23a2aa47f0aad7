/*
 * Runnable that hands the owner service's lockConnection task to a new thread pool, so the
 * connection runs off the calling thread.
 */
package com.cynerix;

import com.cynerix.core.bt.service.BleAdvertiseCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 启动连接任务
 *
 */
public final class StartConnectTask implements Runnable{
	/**
	 * The outer instance whose service supplies the connect task to run.
	 */
	final BleAdvertiseCallback owner;
	
	public StartConnectTask(BleAdvertiseCallback outer) {
		this.owner = outer;
	}
	
	@Override
	public final void run() {
		// A new cached pool is created on each run, and the task runs on one of its threads.
		ExecutorService exec = Executors.newCachedThreadPool();
		LogUtil.debug("BleService", "startConnect exec.execute @onStartFailure");
		exec.execute(this.owner.service.lockConnection);
	}
	
}
