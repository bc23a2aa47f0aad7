package com.cynerix;

import com.cynerix.vise.baseble.RetryScanConnect;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports ConnectTimeoutException to connectCallback. Nothing happens when connectCallback is null.
 */
public final class RetryConnectFailRunnable implements Runnable {
	
	final RetryScanConnect owner;
	
	public RetryConnectFailRunnable(RetryScanConnect owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.connectCallback != null) {
			owner.connectCallback.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
