package com.cynerix;

import com.cynerix.vise.baseble.ViseBluetooth$5;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * Calls connect with the device and the owner's val$ed and val$ee, unchanged.
 */
public final class DeviceConnectRunnable implements Runnable {
	
	final BluetoothLeDevice device;
	final ViseBluetooth$5 owner;
	
	public DeviceConnectRunnable(ViseBluetooth$5 owner, BluetoothLeDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.this$0.connect(device, owner.val$ed, owner.val$ee);
	}
	
}
