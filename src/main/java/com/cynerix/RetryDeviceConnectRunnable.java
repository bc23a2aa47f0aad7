package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$7;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * Calls connect with the device plus the owner's val$ed and val$ee.
 */
public final class RetryDeviceConnectRunnable implements Runnable {
	
	final BluetoothLeDevice device;
	final ViseBluetooth$7 owner;
	
	public RetryDeviceConnectRunnable(ViseBluetooth$7 owner, BluetoothLeDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.this$0.connect(device, owner.val$ed, owner.val$ee);
	}
	
}
