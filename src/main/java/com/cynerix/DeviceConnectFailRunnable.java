package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$5;
import com.cynerix.vise.baseble.exception.ConnectTimeoutException;

/**
 * Reports a ConnectTimeoutException only when val$ee is non-null. Otherwise nothing is reported.
 */
public final class DeviceConnectFailRunnable implements Runnable {
	
	final ViseBluetooth$5 owner;
	
	public DeviceConnectFailRunnable(ViseBluetooth$5 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.val$ee != null) {
			owner.val$ee.onConnectFailure(new ConnectTimeoutException());
		}
	}
	
}
