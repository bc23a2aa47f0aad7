package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$7;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports ConnectTimeoutException to val$ee. Nothing happens when val$ee is null.
 */
public final class RetryConnectFailRunnable implements Runnable {
	
	final ViseBluetooth$7 owner;
	
	public RetryConnectFailRunnable(ViseBluetooth$7 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.val$ee != null) {
			owner.val$ee.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
