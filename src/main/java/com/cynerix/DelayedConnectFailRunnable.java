package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$6;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports ConnectTimeoutException to val$ee. Nothing happens when val$ee is null.
 */
public final class DelayedConnectFailRunnable implements Runnable {
	
	final ViseBluetooth$6 owner;
	
	public DelayedConnectFailRunnable(ViseBluetooth$6 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.val$ee != null) {
			owner.val$ee.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
