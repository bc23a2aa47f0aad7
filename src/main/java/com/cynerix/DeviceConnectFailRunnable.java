package com.cynerix;

import com.cynerix.vise.baseble.ScanConnect;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports a ConnectTimeoutException only when connectCallback is non-null. Otherwise nothing is reported.
 */
public final class DeviceConnectFailRunnable implements Runnable {
	
	final ScanConnect owner;
	
	public DeviceConnectFailRunnable(ScanConnect owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.connectCallback != null) {
			owner.connectCallback.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
