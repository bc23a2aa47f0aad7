/*
 * Forwards a successful connection to the owner's connect callback, passing the GATT handle and
 * status through unchanged. The callback must be non-null when this runs.
 */
package com.cynerix;

import android.bluetooth.BluetoothGatt;

import com.cynerix.vise.baseble.ViseGattCallback;

public final class ConnectSuccessRunnable implements Runnable {
	
	final BluetoothGatt gatt;
	final int status;
	final ViseGattCallback owner;
	
	public ConnectSuccessRunnable(ViseGattCallback owner, BluetoothGatt gatt, int status) {
		this.owner = owner;
		this.gatt = gatt;
		this.status = status;
	}

	@Override
	public final void run() {
		owner.viseBluetooth.getConnectCallback().onConnectSuccess(gatt, status);
	}
	
}
