package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$6;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * Calls connect with the device plus the owner's val$ed and val$ee.
 */
public final class DelayedDeviceConnectRunnable implements Runnable {
	
	final BluetoothLeDevice device;
	final ViseBluetooth$6 owner;
	
	public DelayedDeviceConnectRunnable(ViseBluetooth$6 owner, BluetoothLeDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.this$0.connect(device, owner.val$ed, owner.val$ee);
	}
	
}
