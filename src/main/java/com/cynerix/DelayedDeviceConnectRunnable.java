package com.cynerix;

import com.cynerix.vise.baseble.DelayedScanConnect;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * Calls connect with the device plus the owner's autoConnect and connectCallback.
 */
public final class DelayedDeviceConnectRunnable implements Runnable {
	
	final BluetoothLeDevice device;
	final DelayedScanConnect owner;
	
	public DelayedDeviceConnectRunnable(DelayedScanConnect owner, BluetoothLeDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.viseBluetooth.connect(device, owner.autoConnect, owner.connectCallback);
	}
	
}
