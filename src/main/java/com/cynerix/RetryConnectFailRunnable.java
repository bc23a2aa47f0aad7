/*
 * Keeps only its ScanConnect owner. It checks connectCallback at run time, so the callback present
 * when the task executes decides whether the timeout is reported.
 */
package com.cynerix;

import com.cynerix.vise.baseble.ScanConnect;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports ConnectTimeoutException to connectCallback. Nothing happens when connectCallback is null.
 */
public final class RetryConnectFailRunnable implements Runnable {
	
	final ScanConnect owner;
	
	public RetryConnectFailRunnable(ScanConnect owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.connectCallback != null) {
			owner.connectCallback.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
