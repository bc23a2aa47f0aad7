package com.cynerix;

import com.cynerix.vise.baseble.ScanConnect;
import com.cynerix.vise.baseble.model.BluetoothLeDevice;

/**
 * Calls connect with the device plus the owner's autoConnect and connectCallback.
 */
public final class DelayedDeviceConnectRunnable implements Runnable {
	
	final BluetoothLeDevice device;
	final ScanConnect owner;
	
	public DelayedDeviceConnectRunnable(ScanConnect owner, BluetoothLeDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.viseBluetooth.connect(device, owner.autoConnect, owner.connectCallback);
	}
	
}
